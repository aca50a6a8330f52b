// Stand-in for AppIntro (com.github.paolorotolo.appintro): the served 4.1.0 is built on the old
// support library, not AndroidX, so it cannot be used here. One slide: a title, a picture and a
// description on a coloured background. A typeface is "bold", "default" or a font family name.
package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_TYPEFACE = "title_typeface";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DESCRIPTION_TYPEFACE = "description_typeface";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";
    private static final String ARG_TITLE_COLOR = "title_color";
    private static final String ARG_DESCRIPTION_COLOR = "description_color";

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface,
                                               CharSequence description, String descriptionTypeface,
                                               int imageDrawable, int bgColor, int titleColor,
                                               int descriptionColor) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putString(ARG_TITLE_TYPEFACE, titleTypeface);
        args.putCharSequence(ARG_DESCRIPTION, description);
        args.putString(ARG_DESCRIPTION_TYPEFACE, descriptionTypeface);
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        args.putInt(ARG_DESCRIPTION_COLOR, descriptionColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        int pad = dp(32);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(requireContext());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setTextColor(args.getInt(ARG_TITLE_COLOR));
        title.setTypeface(typeface(args.getString(ARG_TITLE_TYPEFACE)));
        title.setText(args.getCharSequence(ARG_TITLE));
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(requireContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (args.getInt(ARG_DRAWABLE) != 0) {
            image.setImageResource(args.getInt(ARG_DRAWABLE));
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        imageParams.topMargin = pad;
        imageParams.bottomMargin = pad;
        layout.addView(image, imageParams);

        TextView description = new TextView(requireContext());
        description.setGravity(Gravity.CENTER);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setTextColor(args.getInt(ARG_DESCRIPTION_COLOR));
        description.setTypeface(typeface(args.getString(ARG_DESCRIPTION_TYPEFACE)));
        description.setText(args.getCharSequence(ARG_DESCRIPTION));
        layout.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * A name other than "bold" or "default" goes to Typeface.create as a font family name, unlike
     * AppIntro, which loads a typeface string as the path of a font file in the app's assets, so a
     * path given here falls back to a system font.
     */
    private static Typeface typeface(String name) {
        if (name == null || name.isEmpty() || "default".equals(name)) {
            return Typeface.DEFAULT;
        }
        if ("bold".equals(name)) {
            return Typeface.DEFAULT_BOLD;
        }
        return Typeface.create(name, Typeface.NORMAL);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
