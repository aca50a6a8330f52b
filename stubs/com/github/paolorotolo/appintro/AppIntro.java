// Stand-in for AppIntro (com.github.paolorotolo.appintro): the served 4.1.0 is built on the old
// support library, not AndroidX, so it cannot be used here. An activity that pages through the
// slides added with addSlide, above a bar with Skip, a dot per slide, and Next (Done on the last
// slide). Skip and Done call onSkipPressed and onDonePressed with the slide shown.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.telvilix.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> mSlides = new ArrayList<>();
    private ViewPager2 mPager;
    private SlidesAdapter mAdapter;
    private LinearLayout mBar;
    private LinearLayout mDots;
    private Button mSkip;
    private Button mNext;
    private boolean mShowSkip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mPager = new ViewPager2(this);
        mPager.setId(View.generateViewId());
        mAdapter = new SlidesAdapter();
        mPager.setAdapter(mAdapter);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateBar();
            }
        });
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mBar = new LinearLayout(this);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mSkip = barButton(R.string.app_intro_skip_button);
        mSkip.setOnClickListener(v -> onSkipPressed(currentSlide()));
        mDots = new LinearLayout(this);
        mDots.setGravity(Gravity.CENTER);
        mNext = barButton(R.string.app_intro_next_button);
        mNext.setOnClickListener(v -> {
            if (mPager.getCurrentItem() < mSlides.size() - 1) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            } else {
                onDonePressed(currentSlide());
            }
        });
        mBar.addView(mSkip, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.MATCH_PARENT));
        mBar.addView(mDots, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        mBar.addView(mNext, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        setContentView(root);
        updateBar();
    }

    public void addSlide(@NonNull Fragment fragment) {
        mSlides.add(fragment);
        mAdapter.notifyItemInserted(mSlides.size() - 1);

        View dot = new View(this);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        dot.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
        params.setMargins(dp(4), 0, dp(4), 0);
        mDots.addView(dot, params);
        updateBar();
    }

    public void setBarColor(int color) {
        mBar.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        mShowSkip = show;
        updateBar();
    }

    /** Hides the status and navigation bars; a swipe shows them for a while. */
    public void setImmersiveMode(boolean immersive) {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (immersive) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment currentSlide() {
        int position = mPager.getCurrentItem();
        return position < mSlides.size() ? mSlides.get(position) : null;
    }

    private void updateBar() {
        int position = mPager.getCurrentItem();
        boolean last = position >= mSlides.size() - 1;
        mSkip.setVisibility(mShowSkip && !last ? View.VISIBLE : View.INVISIBLE);
        mNext.setText(last ? R.string.app_intro_done_button : R.string.app_intro_next_button);

        // The dot of the slide shown is white, the others faint.
        for (int i = 0; i < mDots.getChildCount(); i++) {
            ((GradientDrawable) mDots.getChildAt(i).getBackground()).setColor(i == position ? Color.WHITE : 0x80FFFFFF);
        }
    }

    private Button barButton(int textId) {
        Button button = new Button(this);
        button.setText(textId);
        button.setTextColor(Color.WHITE);
        button.setBackground(null);
        button.setAllCaps(true);
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class SlidesAdapter extends FragmentStateAdapter {

        SlidesAdapter() {
            super(AppIntro.this);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mSlides.get(position);
        }

        @Override
        public int getItemCount() {
            return mSlides.size();
        }
    }
}
