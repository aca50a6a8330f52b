/*
 * Holds one shared set of brand colors and restyles Android, AppCompat and Material widgets with
 * them. The colors start from app color resources. load() can replace them with a hex color from
 * Persistence or, when the remote config flag allows, from the first BrandingTable row, and it
 * derives primary, dark, light and snackbar colors from it. Each applyBranding overload builds
 * ColorStateLists, tinted drawables or animated state lists from those fields and installs them on
 * the given view; composite widgets such as dialogs, pickers and navigation views send their parts
 * back through the simpler overloads. Where a widget keeps its parts in private members,
 * reflection reaches them and caught exceptions leave the widget unbranded. Colors are read at the
 * moment of each call, so load() or a setter must run before branding for new values to show.
 */
package com.telvilix.branding;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.materialchips.util.ColorUtil;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.SubstituteMenuAdapter;
import com.telvilix.adapters.WrappedYearAdapter;
import com.telvilix.content.BrandingTable;
import com.telvilix.util.Persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Lazily created singleton whose six int color fields are its only state. Every overload builds
 * fresh lists and drawables from those fields on each call instead of caching them, so two views
 * branded at different times can differ if the colors changed in between.
 */
@SuppressWarnings("unused")
public class Branding {
    private static final String TAG = "Branding";
    /**
     * Assigned only inside getInstance() under the Branding.class lock, and never cleared
     * afterward.
     */
    private static Branding sInstance;
    /**
     * Starts as R.color.accent. load() and setPrimaryColorLight overwrite it with the light
     * primary, so after either one it equals mPrimaryColorLight.
     */
    private int mAccentColor;
    /**
     * Used for bar backgrounds (tabs, action bar, toolbar) and, with its alpha replaced by 0x33,
     * for every edge-glow color.
     */
    private int mPrimaryColor;
    /**
     * Read only by the Window overload, which puts it on the status bar, and by its getter.
     */
    private int mPrimaryColorDark;
    /**
     * The main tint for almost every control: check marks, radios, switches, seek bars, text field
     * lines, cursors, picker headers and selectors.
     */
    private int mPrimaryColorLight;
    /**
     * Kept equal to the light primary by load() and setPrimaryColorLight;
     * setSnackbarBackgroundColor can set it on its own.
     */
    private int mSnackbarBackgroundColor;
    /**
     * Chosen by determineSnackbarTextColor for contrast with mSnackbarBackgroundColor, or taken
     * from resources by loadColorsFromStyle.
     */
    private int mSnackbarTextColor;

    /**
     * The whole check-and-create runs under the class monitor, so concurrent first calls build
     * exactly one instance. Every call takes the lock, even after the instance exists.
     */
    public static Branding getInstance() {
        synchronized (Branding.class) {
            if (sInstance == null) {
                sInstance = new Branding();
            }

            return sInstance;
        }
    }

    /**
     * Seeds colors from resources only; stored or remote brand colors appear only after load() is
     * called. App.getInstance() must already return the application here, because
     * loadColorsFromStyle reads resources through it.
     */
    private Branding() {
        loadColorsFromStyle();
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(SwipeRefreshLayout swipeRefreshLayout) {
        // A single color is passed, so the refresh spinner stays the light primary rather than
        // cycling through several colors.
        swipeRefreshLayout.setColorSchemeColors(mPrimaryColorLight);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(FloatingActionButton floatingActionButton) {
        // A one-entry ColorStateList gives the same background tint in every state, including
        // pressed and disabled.
        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(mPrimaryColorLight));
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(BottomNavigationView bottomNavigationView) {
        // One ColorDrawable instance is passed to both setters below, so the bar and its item
        // backgrounds share the same object.
        ColorDrawable backgroundColor = new ColorDrawable(mPrimaryColorLight);

        bottomNavigationView.setBackground(backgroundColor);
        bottomNavigationView.setItemBackground(backgroundColor);

        // Checked items get opaque white, and all others get white with alpha 0xC0 (192 of 255,
        // about 75%). The empty state set must stay last because the first matching entry wins.
        ColorStateList listColor = new ColorStateList(
            new int[][]{
                {android.R.attr.state_checked},
                {}
            },
            new int[]{
                Color.WHITE,
                0xC0FFFFFF
            }
        );

        // The same list drives icons and labels, so they always switch color together.
        bottomNavigationView.setItemIconTintList(listColor);
        bottomNavigationView.setItemTextColor(listColor);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ProgressBar progressBar) {
        // Determinate bars are left as they are; only the indeterminate drawable is tinted.
        if (progressBar.isIndeterminate()) {
            // wrap plus mutate gives this bar its own drawable state, so the tint does not reach
            // other views that load the same resource.
            Drawable drawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable()).mutate();

            DrawableCompat.setTint(drawable, mPrimaryColorLight);

            progressBar.setIndeterminateDrawable(drawable);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Button button) {
        // Defaults to the unfilled style, whose label uses the light primary.
        applyBranding(button, false);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Button button, boolean filledBackground) {
        // Disabled text is black at alpha 0x11 (17 of 255) and is listed first so it wins over the
        // catch-all. Enabled text is R.color.background_color on a filled button, to contrast with
        // the fill, and the light primary otherwise.
        ColorStateList textColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
            },
            new int[]{
                // disabled color
                0x11000000,

                // normal color
                filledBackground ? ContextCompat.getColor(App.getInstance(), R.color.background_color) : mPrimaryColorLight
            }
        );

        button.setTextColor(textColor);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(CheckBox checkBox) {
        // The CheckedTextView and RadioButton overloads use the same three colors. With integer
        // math, 255 * 54 / 100 = 13770 / 100 = 137, so unchecked artwork is black at alpha 137.
        int disabledColor = 0x11000000;
        int selectedColor = mPrimaryColorLight;
        int normalColor = Color.argb(255 * 54 / 100, 0, 0, 0);

        // Entries are tried in order: disabled wins even when the box is checked, then checked,
        // then the empty catch-all.
        ColorStateList drawableColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                selectedColor,
                normalColor
            }
        );

        // New ids on every call give each state a unique key inside this
        // AnimatedStateListDrawable; the addTransition calls below link states through these same
        // ids.
        int uncheckedId = View.generateViewId();
        int checkedId = View.generateViewId();

        // A new drawable per call, so each CheckBox owns its drawable and its current animation
        // state.
        AnimatedStateListDrawable buttonDrawable = new AnimatedStateListDrawable();
        // The checked and unchecked pictures both carry the full state list, so a disabled box
        // shows the disabled color whether or not it is checked.
        Drawable checkedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_checked_mtrl);

        checkedDrawable.setTintList(drawableColor);
        buttonDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable, checkedId);

        Drawable uncheckedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_unchecked_mtrl);

        uncheckedDrawable.setTintList(drawableColor);
        buttonDrawable.addState(new int[0], uncheckedDrawable, uncheckedId);

        // Animated vectors play when the state moves between the two ids. The final false makes
        // each transition one-way, which is why each direction is registered separately.
        AnimatedVectorDrawable checkedToUnchecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_unchecked_to_checked_mtrl_animation);

        checkedToUnchecked.setTintList(drawableColor);
        buttonDrawable.addTransition(uncheckedId, checkedId, checkedToUnchecked, false);

        AnimatedVectorDrawable uncheckedToChecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_checked_to_unchecked_mtrl_animation);

        uncheckedToChecked.setTintList(drawableColor);
        buttonDrawable.addTransition(checkedId, uncheckedId, uncheckedToChecked, false);

        checkBox.setButtonDrawable(buttonDrawable);

        // The ripple is the light primary at alpha round(0.26 × 255) = 66 while enabled and
        // checked, otherwise black at alpha 0x1F. With null content and mask the ripple is
        // unbounded, and it replaces whatever background the box had.
        checkBox.setBackground(
            new RippleDrawable(
                new ColorStateList(
                    new int[][]{
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[0]
                    },
                    new int[]{
                        // selected color
                        ColorUtils.setAlphaComponent(mPrimaryColorLight, Math.round(0.26f * 255)),

                        // normal color
                        0x1F000000
                    }
                ),

                null,
                null
            )
        );
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(CheckedTextView checkedTextView) {
        // Defaults to checkbox artwork with a ripple background.
        applyBranding(checkedTextView, false, true);
    }

    /**
     * radio selects radio-button artwork instead of checkbox artwork for all four drawables, and
     * showRipple chooses between an unbounded ripple and no background at all. The color rules and
     * the state and transition wiring are the same as in the CheckBox overload.
     */
    public void applyBranding(CheckedTextView checkedTextView, boolean radio, boolean showRipple) {
        int disabledColor = 0x11000000;
        int selectedColor = mPrimaryColorLight;
        int normalColor = Color.argb(255 * 54 / 100, 0, 0, 0);

        ColorStateList drawableColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                selectedColor,
                normalColor
            }
        );

        int uncheckedId = View.generateViewId();
        int checkedId = View.generateViewId();

        AnimatedStateListDrawable checkMarkDrawable = new AnimatedStateListDrawable();

        Drawable checkedDrawable;
        if (radio) {
            checkedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_on_mtrl);
        } else {
            checkedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_checked_mtrl);
        }

        checkedDrawable.setTintList(drawableColor);

        // checkedId links this entry to the transitions added below; the unchecked entry that
        // follows uses the empty set, so it is the fallback.
        checkMarkDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable, checkedId);

        Drawable uncheckedDrawable;
        if (radio) {
            uncheckedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_off_mtrl);
        } else {
            uncheckedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_unchecked_mtrl);
        }

        uncheckedDrawable.setTintList(drawableColor);

        checkMarkDrawable.addState(new int[0], uncheckedDrawable, uncheckedId);

        AnimatedVectorDrawable checkedToUnchecked;
        if (radio) {
            checkedToUnchecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_off_to_on_mtrl_animation);
        } else {
            checkedToUnchecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_unchecked_to_checked_mtrl_animation);
        }

        checkedToUnchecked.setTintList(drawableColor);

        // Registered from the unchecked id to the checked id; it plays only in that direction.
        checkMarkDrawable.addTransition(uncheckedId, checkedId, checkedToUnchecked, false);

        AnimatedVectorDrawable uncheckedToChecked;
        if (radio) {
            uncheckedToChecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_on_to_off_mtrl_animation);
        } else {
            uncheckedToChecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_checkbox_checked_to_unchecked_mtrl_animation);
        }

        uncheckedToChecked.setTintList(drawableColor);

        // The opposite direction needs its own entry because neither transition is reversible.
        checkMarkDrawable.addTransition(checkedId, uncheckedId, uncheckedToChecked, false);

        // Replaces any check mark drawable set from XML or by the theme.
        checkedTextView.setCheckMarkDrawable(checkMarkDrawable);

        // With showRipple the ripple follows the CheckBox rule: light primary at alpha 66 while
        // enabled and checked, black at 0x1F otherwise.
        if (showRipple) {
            checkedTextView.setBackground(
                new RippleDrawable(
                    new ColorStateList(
                        new int[][]{
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                            new int[0]
                        },
                        new int[]{
                            // selected color
                            ColorUtils.setAlphaComponent(mPrimaryColorLight, Math.round(0.26f * 255)),

                            // normal color
                            0x1F000000
                        }
                    ),

                    null,
                    null
                )
            );
        } else {
            // A null background removes the previous background entirely, so nothing is drawn
            // behind the row until another background is set.
            checkedTextView.setBackground(null);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(RadioButton radioButton) {
        // Same disabled, checked and default colors as the CheckBox overload; only the radio
        // artwork differs.
        int disabledColor = 0x11000000;
        int selectedColor = mPrimaryColorLight;
        int normalColor = Color.argb(255 * 54 / 100, 0, 0, 0);

        ColorStateList drawableColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                selectedColor,
                normalColor
            }
        );

        int uncheckedId = View.generateViewId();
        int checkedId = View.generateViewId();

        AnimatedStateListDrawable buttonDrawable = new AnimatedStateListDrawable();

        Drawable checkedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_on_mtrl);

        checkedDrawable.setTintList(drawableColor);

        buttonDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable, checkedId);

        Drawable uncheckedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_off_mtrl);

        uncheckedDrawable.setTintList(drawableColor);

        buttonDrawable.addState(new int[0], uncheckedDrawable, uncheckedId);

        AnimatedVectorDrawable checkedToUnchecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_on_to_off_mtrl_animation);

        checkedToUnchecked.setTintList(drawableColor);

        // Each direction is a separate, non-reversible transition between the two generated ids.
        buttonDrawable.addTransition(checkedId, uncheckedId, checkedToUnchecked, false);

        AnimatedVectorDrawable uncheckedToChecked = (AnimatedVectorDrawable) ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_radio_off_to_on_mtrl_animation);

        uncheckedToChecked.setTintList(drawableColor);

        buttonDrawable.addTransition(uncheckedId, checkedId, uncheckedToChecked, false);

        radioButton.setButtonDrawable(buttonDrawable);

        // Same ripple rule as the CheckBox overload: the tinted light primary only while enabled
        // and checked, faint black otherwise.
        radioButton.setBackground(
            new RippleDrawable(
                new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[0]},
                    new int[]{ColorUtils.setAlphaComponent(mPrimaryColorLight, Math.round(0.26f * 255)), 0x1F000000}
                ),

                null,
                null
            )
        );
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(SeekBar seekBar) {
        // One list covers the thumb, progress and secondary progress. Disabled is black at alpha
        // 0x11 and every other state is the light primary, so the filled and buffered parts of the
        // track look the same.
        ColorStateList seekBarColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
            },
            new int[]{
                0x11000000,
                mPrimaryColorLight
            }
        );

        seekBar.setThumbTintList(seekBarColor);
        seekBar.setProgressTintList(seekBarColor);
        seekBar.setSecondaryProgressTintList(seekBarColor);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(TextInputLayout textInputLayout) {
        // The existing hint colors are read first so the pressed and default entries keep the
        // theme's values.
        ColorStateList hintTextColor = textInputLayout.getHintTextColor();
        int defaultColor = hintTextColor.getDefaultColor();
        // getColorForState returns defaultColor when no entry in the current list matches a
        // pressed-only state.
        int pressedColor = hintTextColor.getColorForState(new int[]{android.R.attr.state_pressed}, defaultColor);

        // The first matching entry wins, so every enabled layout shows its hint in the light
        // primary; pressedColor and defaultColor apply only to states without state_enabled.
        ColorStateList textInputColor = new ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[0]
            },
            new int[]{
                // enabled color
                mPrimaryColorLight,

                // pressed color
                pressedColor,

                // default color
                defaultColor
            }
        );

        textInputLayout.setHintTextColor(textInputColor);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(EditText editText) {
        // The selection highlight is the light primary at alpha round(0.4 × 255) = 102, about 40%
        // opacity.
        editText.setHighlightColor(ColorUtils.setAlphaComponent(mPrimaryColorLight, Math.round(0.4f * 255)));

        // Text select handles
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The handle getters exist only from API 29 (Q), which is why this block is guarded.
            applyBranding(editText.getTextSelectHandle());
            applyBranding(editText.getTextSelectHandleLeft());
            applyBranding(editText.getTextSelectHandleRight());
        }

        Resources resources = App.getInstance().getResources();

        // Cursor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The cursor color comes only from this one-entry tint list, which overrides the white
            // paint set below.
            ColorStateList highlightColor = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{mPrimaryColorLight}
            );

            int dpSize = 2;
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Converts 2 dp to pixels; at density 2.625 that gives round(5.25) = 5 px.
            int pxSize = Math.round(displayMetrics.density * dpSize);

            RectShape rectShape = new RectShape();
            ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape);

            shapeDrawable.getPaint().setColor(Color.WHITE);
            shapeDrawable.setIntrinsicHeight(pxSize);
            shapeDrawable.setIntrinsicWidth(pxSize);
            shapeDrawable.setTintList(highlightColor);

            // A 2 dp inset on every side; at density 3, a 6 px square with 6 px insets gives an 18
            // px-wide intrinsic drawable.
            int insetSize = Math.round(displayMetrics.density * 2);

            editText.setTextCursorDrawable(new InsetDrawable(shapeDrawable, insetSize, insetSize, insetSize, insetSize));
        }

        // Background
        Drawable focusedDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.textfield_default_mtrl_alpha);

        focusedDrawable = DrawableCompat.wrap(focusedDrawable).mutate();

        // Black at alpha 0x89 (137 of 255).
        int focusedColor = 0x89000000;

        DrawableCompat.setTint(focusedDrawable, focusedColor);

        Drawable disabledDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.textfield_default_mtrl_alpha);

        disabledDrawable = DrawableCompat.wrap(disabledDrawable).mutate();

        // Integer math: 255 * 26 / 100 = 66 alpha.
        int disabledColor = Color.argb(255 * 26 / 100, 0, 0, 0);

        DrawableCompat.setTint(disabledDrawable, disabledColor);

        Drawable normalDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.textfield_default_mtrl_alpha);

        normalDrawable = DrawableCompat.wrap(normalDrawable).mutate();

        DrawableCompat.setTint(normalDrawable, mPrimaryColorLight);

        // The first matching entry wins: disabled fields get the alpha-66 line, enabled fields
        // that are neither pressed nor focused get the 0x89 black line, and pressed or focused
        // fields fall through to the light primary line.
        StateListDrawable background = new StateListDrawable();

        background.addState(
            new int[]{-android.R.attr.state_enabled},
            disabledDrawable
        );

        background.addState(
            new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
            focusedDrawable
        );

        background.addState(
            new int[0],
            normalDrawable
        );

        // The underline is wrapped in the Material edit-text insets from dimension resources; left
        // and right share the horizontal dimension, and top and bottom have their own.
        editText.setBackground(
            new InsetDrawable(
                background,
                resources.getDimensionPixelSize(R.dimen.edit_text_inset_horizontal_material),
                resources.getDimensionPixelSize(R.dimen.edit_text_inset_top_material),
                resources.getDimensionPixelSize(R.dimen.edit_text_inset_horizontal_material),
                resources.getDimensionPixelSize(R.dimen.edit_text_inset_bottom_material)
            )
        );
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Switch aSwitch) {
        // Thumb colors are fixed grey when disabled, the light primary when checked and near-white
        // otherwise.
        int disabledColor = Color.parseColor("#BDBDBD");
        int onColor = mPrimaryColorLight;
        int offColor = Color.parseColor("#F1F1F1");

        ColorStateList drawableColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                onColor,
                offColor
            }
        );

        // Two ids name the resting states that the transitions connect.
        int uncheckedId = View.generateViewId();
        int checkedId = View.generateViewId();

        AnimatedStateListDrawable thumbDrawable = new AnimatedStateListDrawable();

        // Frame 1 of the twelve-frame sequence is the resting off thumb. It is registered for both
        // the disabled and default entries under the same id, so either counts as unchecked for
        // the transitions.
        Drawable offDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        offDrawable.setTintList(drawableColor);
        // MULTIPLY multiplies the artwork by the tint and keeps its shading, whereas the default
        // SRC_IN would fill it with a flat color.
        offDrawable.setTintMode(PorterDuff.Mode.MULTIPLY);

        thumbDrawable.addState(new int[]{-android.R.attr.state_enabled}, offDrawable, uncheckedId);

        thumbDrawable.addState(new int[0], offDrawable, uncheckedId);

        // Frame 12 is the resting on thumb, tinted with the fixed light primary rather than the
        // state list.
        Drawable onDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        onDrawable.setTint(mPrimaryColorLight);
        onDrawable.setTintMode(PorterDuff.Mode.MULTIPLY);

        thumbDrawable.addState(new int[]{android.R.attr.state_checked}, onDrawable, checkedId);

        // Off-to-on animation: twelve frames of 15 ms each, 180 ms in total. Frames 1–6 take their
        // tint from the state list, which resolves to the light primary once the switch is
        // checked, and frames 7–12 are fixed to the light primary.
        AnimationDrawable offToOn = new AnimationDrawable();
        Drawable offToOnFrame;

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00002);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00003);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00004);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00005);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00006);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00007);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00008);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00009);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00010);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00011);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        // One-way transition from the unchecked id to the checked id.
        thumbDrawable.addTransition(uncheckedId, checkedId, offToOn, false);

        // On-to-off animation: frames 1 through 12 again at 15 ms each, with the tint split
        // reversed. Frames 1–6 are fixed to the light primary and frames 7–12 use the state list,
        // so they take the off or disabled color once the switch reports that state.
        AnimationDrawable onToOff = new AnimationDrawable();
        Drawable onToOffFrame;

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00002);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00003);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00004);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00005);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00006);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00007);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00008);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00009);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00010);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00011);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        thumbDrawable.addTransition(checkedId, uncheckedId, onToOff, false);

        // Replaces the switch's thumb; the track follows.
        aSwitch.setThumbDrawable(thumbDrawable);

        Resources resources = App.getInstance().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // A 7 dp radius, half of the 14 dp track height, rounds both ends fully. The eight radii
        // are x/y pairs for the four corners.
        float radius = 7 * displayMetrics.density;
        float[] radii = new float[8];

        Arrays.fill(radii, radius);

        // Track: black at alpha 0x42 when disabled, the light primary when checked, opaque black
        // otherwise.
        ColorStateList trackColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                0x42000000,
                mPrimaryColorLight,
                Color.BLACK
            }
        );

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));

        // With the default SRC_IN tint mode, the tint replaces this paint's color, but its alpha
        // 0x42 scales the tint's alpha. The opaque black default therefore draws at about 26%, and
        // the disabled 0x42 black at about 17 of 255.
        shapeDrawable.getPaint().setColor(0x42FFFFFF);
        // Only the height is fixed at 14 dp; the width follows the bounds the switch gives the
        // track.
        shapeDrawable.setIntrinsicHeight(Math.round(14 * displayMetrics.density));
        shapeDrawable.setTintList(trackColor);

        LayerDrawable trackDrawable = new LayerDrawable(
            new Drawable[]{
                shapeDrawable
            }
        );

        // Layer gravity and the relative start/end insets are API 23 (M) methods. On older
        // versions the shape fills the track bounds without the 4 dp side insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            trackDrawable.setLayerGravity(0, 23);
            trackDrawable.setLayerInsetStart(0, Math.round(4 * displayMetrics.density));
            trackDrawable.setLayerInsetEnd(0, Math.round(4 * displayMetrics.density));
        }

        aSwitch.setTrackDrawable(trackDrawable);
    }

    /**
     * Builds the same thumb and track as the Switch overload, with the same colors, frames and
     * timings, and installs them through SwitchCompat's setters.
     */
    @SuppressWarnings({"WeakerAccess", "DuplicatedCode"})
    public void applyBranding(SwitchCompat switchCompat) {
        int disabledColor = Color.parseColor("#BDBDBD");
        int onColor = mPrimaryColorLight;
        int offColor = Color.parseColor("#F1F1F1");

        ColorStateList drawableColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                onColor,
                offColor
            }
        );

        int uncheckedId = View.generateViewId();
        int checkedId = View.generateViewId();

        AnimatedStateListDrawable thumbDrawable = new AnimatedStateListDrawable();

        Drawable offDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        offDrawable.setTintList(drawableColor);
        offDrawable.setTintMode(PorterDuff.Mode.MULTIPLY);

        // Disabled and default share the off picture and uncheckedId, as in the Switch overload.
        thumbDrawable.addState(new int[]{-android.R.attr.state_enabled}, offDrawable, uncheckedId);

        thumbDrawable.addState(new int[0], offDrawable, uncheckedId);

        Drawable onDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        onDrawable.setTint(mPrimaryColorLight);
        onDrawable.setTintMode(PorterDuff.Mode.MULTIPLY);

        thumbDrawable.addState(new int[]{android.R.attr.state_checked}, onDrawable, checkedId);

        AnimationDrawable offToOn = new AnimationDrawable();
        Drawable offToOnFrame;

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00002);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00003);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00004);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00005);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00006);

        offToOnFrame.setTintList(drawableColor);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00007);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00008);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00009);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00010);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00011);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        offToOnFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        offToOnFrame.setTint(mPrimaryColorLight);
        offToOnFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        offToOn.addFrame(offToOnFrame, 15);

        // Off-to-on: frames 1–6 use the state list and frames 7–12 the fixed light primary, 15 ms
        // each.
        thumbDrawable.addTransition(uncheckedId, checkedId, offToOn, false);

        AnimationDrawable onToOff = new AnimationDrawable();
        Drawable onToOffFrame;

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00001);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00002);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00003);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00004);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00005);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00006);

        onToOffFrame.setTint(mPrimaryColorLight);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00007);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00008);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00009);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00010);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00011);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        onToOffFrame = ContextCompat.getDrawable(App.getInstance(), R.drawable.btn_switch_to_on_mtrl_00012);

        onToOffFrame.setTintList(drawableColor);
        onToOffFrame.setTintMode(PorterDuff.Mode.MULTIPLY);
        onToOff.addFrame(onToOffFrame, 15);

        // On-to-off: the tint split is reversed, with frames 1–6 fixed and frames 7–12 from the
        // state list.
        thumbDrawable.addTransition(checkedId, uncheckedId, onToOff, false);

        switchCompat.setThumbDrawable(thumbDrawable);

        Resources resources = App.getInstance().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float radius = 7 * displayMetrics.density;
        float[] radii = new float[8];

        Arrays.fill(radii, radius);

        ColorStateList trackColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                0x42000000,
                mPrimaryColorLight,
                Color.BLACK
            }
        );

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));

        shapeDrawable.getPaint().setColor(0x42FFFFFF);
        shapeDrawable.setIntrinsicHeight(Math.round(14 * displayMetrics.density));
        shapeDrawable.setTintList(trackColor);

        LayerDrawable trackDrawable = new LayerDrawable(
            new Drawable[]{
                shapeDrawable
            }
        );

        // The layer gravity and 4 dp insets apply only on API 23 and later, as in the Switch
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            trackDrawable.setLayerGravity(0, 23);
            trackDrawable.setLayerInsetStart(0, Math.round(4 * displayMetrics.density));
            trackDrawable.setLayerInsetEnd(0, Math.round(4 * displayMetrics.density));
        }

        switchCompat.setTrackDrawable(trackDrawable);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ImageView imageView) {
        // Replaces the image tint: black at alpha 0x11 when disabled, the light primary otherwise.
        ColorStateList tintColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
            },
            new int[]{
                0x11000000,
                mPrimaryColorLight
            }
        );

        imageView.setImageTintList(tintColor);
    }

    /**
     * The action and the message share mSnackbarTextColor, which load() chose for contrast against
     * the background set here.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Snackbar snackbar) {
        snackbar.setActionTextColor(mSnackbarTextColor);
        snackbar.setBackgroundTint(mSnackbarBackgroundColor);
        snackbar.setTextColor(mSnackbarTextColor);
    }

    /**
     * Filled style: primary background, light grey unselected labels, and white for the selected
     * label and indicator. applyBrandingInverted is the counterpart for a light background.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(TabLayout tabLayout) {
        tabLayout.setBackgroundColor(mPrimaryColor);
        tabLayout.setTabTextColors(Color.LTGRAY, Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
    }

    /**
     * Rebuilds the item icon and text lists, keeping the theme's normal and disabled colors but
     * showing checked items in the light primary. It then reaches the internal menu RecyclerView
     * to color its overscroll glow.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(NavigationView navigationView) {
        int disabledColor;
        int enabledColor;
        int normalColor;

        ColorStateList iconTintList = navigationView.getItemIconTintList();

        normalColor = iconTintList.getDefaultColor();
        // getColorForState returns normalColor when the existing list has no disabled entry, so
        // such items keep the default color when disabled.
        disabledColor = iconTintList.getColorForState(new int[]{-android.R.attr.state_enabled}, normalColor);
        enabledColor = mPrimaryColorLight;

        // Order matters: disabled first, so a disabled checked item is not shown in the brand
        // color.
        iconTintList = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                enabledColor,
                normalColor
            }
        );

        navigationView.setItemIconTintList(iconTintList);

        ColorStateList textColor = navigationView.getItemTextColor();

        normalColor = textColor.getDefaultColor();
        disabledColor = textColor.getColorForState(new int[]{-android.R.attr.state_enabled}, normalColor);
        enabledColor = mPrimaryColorLight;

        textColor = new ColorStateList(
            new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]
            },
            new int[]{
                disabledColor,
                enabledColor,
                normalColor
            }
        );

        navigationView.setItemTextColor(textColor);

        // presenter and menuView are private members of the Material library. If a lookup, access
        // or the RecyclerView cast fails, the exception is caught here and the menu keeps its
        // default glow.
        try {
            Field presenterField = NavigationView.class.getDeclaredField("presenter");

            presenterField.setAccessible(true);

            Class<?> navigationMenuPresenterClass = Class.forName("com.google.android.material.internal.NavigationMenuPresenter");
            Object presenter = navigationMenuPresenterClass.cast(presenterField.get(navigationView));
            Field menuViewField = navigationMenuPresenterClass.getDeclaredField("menuView");

            menuViewField.setAccessible(true);

            Object menuView = menuViewField.get(presenter);

            applyBranding((RecyclerView) menuView);
        } catch (Exception ex) {
            // Internal menu view not reachable; leave it unbranded
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(DatePicker datePicker) {
        // Defaults to showing every part of the picker.
        applyBranding(datePicker, false, false);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(DatePicker datePicker, boolean hideMonth, boolean hideYear) {
        Resources resources = App.getInstance().getResources();
        String packageName = "android";

        // getIdentifier resolves the framework id name at runtime and returns 0 when the name does
        // not exist. The calendar layout is recognized by its header view being found.
        boolean isCalendarMode = datePicker.findViewById(resources.getIdentifier("date_picker_header", "id", packageName)) != null;

        if (isCalendarMode) {
            brandDateCalendarView(datePicker, hideMonth, hideYear);
        } else {
            // Without the calendar header the picker is switched to spinner mode, with the old
            // calendar view hidden, before its NumberPickers are branded.
            datePicker.setCalendarViewShown(false);
            datePicker.setSpinnersShown(true);

            brandDateNumberPickers(datePicker, hideMonth, hideYear);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(DatePickerDialog datePickerDialog) {
        // getButton returns null for buttons the dialog does not have, so each button is checked
        // before branding.
        Button neutralButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (neutralButton != null) {
            applyBranding(neutralButton);
        }

        Button negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (negativeButton != null) {
            applyBranding(negativeButton);
        }

        Button positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (positiveButton != null) {
            applyBranding(positiveButton);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(RecyclerView recyclerView) {
        // RecyclerView asks the factory for a new EdgeEffect per direction. Each one is colored by
        // the EdgeEffect overload, so the glow uses mPrimaryColor as it is when the effect is
        // created, not when this method runs.
        RecyclerView.EdgeEffectFactory factory = new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView recyclerView, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(recyclerView.getContext());

                applyBranding(edgeEffect);

                return edgeEffect;
            }
        };

        recyclerView.setEdgeEffectFactory(factory);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ViewPager viewPager) {
        // mLeftEdge and mRightEdge are private fields of the AndroidX ViewPager. Any reflection
        // failure is printed and the pager keeps its default glow.
        try {
            Field leftEdgeField = ViewPager.class.getDeclaredField("mLeftEdge");

            leftEdgeField.setAccessible(true);

            EdgeEffect leftEdgeEffect = (EdgeEffect) leftEdgeField.get(viewPager);

            applyBranding(leftEdgeEffect);

            Field rightEdgeField = ViewPager.class.getDeclaredField("mRightEdge");

            rightEdgeField.setAccessible(true);

            EdgeEffect rightEdgeEffect = (EdgeEffect) rightEdgeField.get(viewPager);

            applyBranding(rightEdgeEffect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ViewPager2 viewPager) {
        // Relies on child 0 of the ViewPager2 being its RecyclerView; any other child type makes
        // this cast throw ClassCastException, which is not caught here.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);

        applyBranding(recyclerView);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(AlertDialog alertDialog) {
        // A null dialog is ignored.
        if (alertDialog == null) {
            return;
        }

        // getListView is non-null only for list and choice dialogs. Each button is branded only if
        // the dialog defines it.
        ListView listView = alertDialog.getListView();

        if (listView != null) {
            applyBranding(listView);
        }

        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (neutralButton != null) {
            applyBranding(neutralButton);
        }

        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (negativeButton != null) {
            applyBranding(negativeButton);
        }

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (positiveButton != null) {
            applyBranding(positiveButton);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(PopupMenu popupMenu) {
        try {
            // getMenuListView is a private method of AppCompat's PopupMenu. Any failure in this
            // block, from the lookup to the adapter swap, is caught and leaves the popup
            // unbranded.
            Method getMenuListViewMethod = PopupMenu.class.getDeclaredMethod("getMenuListView");

            getMenuListViewMethod.setAccessible(true);

            ListView listView = (ListView) getMenuListViewMethod.invoke(popupMenu);
            // Polling interval: 50 ms above API 25 (N_MR1), 100 ms on N_MR1 and below.
            long timeout = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ? 50L : 100L;

            // Wait until the popup has created its list view
            while (listView == null) {
                // Each pass blocks the calling thread for one interval before asking the popup
                // again.
                SystemClock.sleep(timeout);

                listView = (ListView) getMenuListViewMethod.invoke(popupMenu);
            }

            applyBranding(listView);

            // One more interval passes after the glow is branded and before the adapter is read
            // and replaced.
            SystemClock.sleep(timeout);

            // The cast requires AppCompat's MenuAdapter; any other adapter throws
            // ClassCastException, which the catch below absorbs.
            MenuAdapter menuAdapter = (MenuAdapter) listView.getAdapter();
            LayoutInflater inflater = LayoutInflater.from(listView.getContext());

            // Replace the adapter with one using the popup's private item layout
            Class<?> standardMenuPopup = Class.forName("androidx.appcompat.view.menu.StandardMenuPopup");
            Field itemLayoutField = standardMenuPopup.getDeclaredField("ITEM_LAYOUT");

            itemLayoutField.setAccessible(true);

            // ITEM_LAYOUT is a static field, so getInt takes null as its target.
            int itemLayoutResource = itemLayoutField.getInt(null);

            // The replacement adapter is built from the popup's own menu, the list's inflater and
            // that layout id, so the same items are shown through SubstituteMenuAdapter.
            listView.setAdapter(new SubstituteMenuAdapter(menuAdapter.getAdapterMenu(), inflater, itemLayoutResource));
        } catch (Exception ex) {
            // Popup internals not reachable; leave it unbranded
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the RGB of mPrimaryColor and forces the alpha to 0x33 (51 of 255); for
            // example, 0xFF3F51B5 becomes 0x333F51B5. setEdgeEffectColor is the public route on
            // API 29 and later.
            listView.setEdgeEffectColor((mPrimaryColor & 0x00FFFFFF) | 0x33000000); // 20% alpha
        } else {
            try {
                // Before API 29 the top and bottom glows are private AbsListView fields.
                // Reflection failures are printed and the list keeps its default glow.
                Field topGlowField = AbsListView.class.getDeclaredField("mEdgeGlowTop");

                topGlowField.setAccessible(true);

                EdgeEffect topGlowEffect = (EdgeEffect) topGlowField.get(listView);

                applyBranding(topGlowEffect);

                Field bottomGlowField = AbsListView.class.getDeclaredField("mEdgeGlowBottom");

                bottomGlowField.setAccessible(true);

                EdgeEffect bottomGlowEffect = (EdgeEffect) bottomGlowField.get(listView);

                applyBranding(bottomGlowEffect);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ScrollView scrollView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Same alpha rule as the ListView overload, using the public setter on API 29 and
            // later.
            scrollView.setEdgeEffectColor((mPrimaryColor & 0x00FFFFFF) | 0x33000000); // 20% alpha
        } else {
            try {
                // Before API 29 the top and bottom glows are private ScrollView fields; failures
                // are printed and ignored.
                Field topGlowField = ScrollView.class.getDeclaredField("mEdgeGlowTop");

                topGlowField.setAccessible(true);

                EdgeEffect topGlowEffect = (EdgeEffect) topGlowField.get(scrollView);

                applyBranding(topGlowEffect);

                Field bottomGlowField = ScrollView.class.getDeclaredField("mEdgeGlowBottom");

                bottomGlowField.setAccessible(true);

                EdgeEffect bottomGlowEffect = (EdgeEffect) bottomGlowField.get(scrollView);

                applyBranding(bottomGlowEffect);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(HorizontalScrollView horizontalScrollView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Same alpha rule; a horizontal view has left and right glows instead of top and
            // bottom.
            horizontalScrollView.setEdgeEffectColor((mPrimaryColor & 0x00FFFFFF) | 0x33000000); // 20% alpha
        } else {
            try {
                // Before API 29 the left and right glows are private HorizontalScrollView fields;
                // failures are printed and ignored.
                Field leftGlowField = HorizontalScrollView.class.getDeclaredField("mEdgeGlowLeft");

                leftGlowField.setAccessible(true);

                EdgeEffect leftGlowEffect = (EdgeEffect) leftGlowField.get(horizontalScrollView);

                applyBranding(leftGlowEffect);

                Field rightGlowField = HorizontalScrollView.class.getDeclaredField("mEdgeGlowRight");

                rightGlowField.setAccessible(true);

                EdgeEffect rightGlowEffect = (EdgeEffect) rightGlowField.get(horizontalScrollView);

                applyBranding(rightGlowEffect);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Every edge-glow path ends here or uses the same expression, so all glows share one color
     * derived from mPrimaryColor, not from the light variant.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(EdgeEffect edgeEffect) {
        edgeEffect.setColor((mPrimaryColor & 0x00FFFFFF) | 0x33000000); // 20% alpha
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(MenuItem menuItem) {
        // Items without an icon are skipped.
        Drawable drawable = menuItem.getIcon();

        if (drawable != null) {
            applyBranding(drawable);
        }
    }

    /**
     * Tints with the light primary and returns the result, which can be a different object from
     * the argument. Callers that keep or install the drawable should use the returned value.
     */
    @SuppressWarnings("UnusedReturnValue")
    public Drawable applyBranding(Drawable drawable) {
        return applyBranding(drawable, mPrimaryColorLight);
    }

    /**
     * wrap lets DrawableCompat tint on every API level, and mutate detaches the drawable's state
     * so other users of the same resource keep their colors.
     */
    public Drawable applyBranding(Drawable drawable, int colorTint) {
        drawable = DrawableCompat.wrap(drawable).mutate();

        DrawableCompat.setTint(drawable, colorTint);

        return drawable;
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(TimePicker timePicker) {
        Resources resources = App.getInstance().getResources();
        String packageName = "android";
        // Clock mode is recognized by the framework time_header view; if it is missing, the
        // spinner pickers are branded instead.
        boolean isClockMode = timePicker.findViewById(resources.getIdentifier("time_header", "id", packageName)) != null;

        if (isClockMode) {
            brandTimeClockView(timePicker);
        } else {
            brandTimeNumberPickers(timePicker);
        }
    }

    /**
     * setStatusBarColor takes effect only when the window draws the system bar backgrounds.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Window window) {
        window.setStatusBarColor(mPrimaryColorDark);
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(ActionBar actionBar) {
        // The action bar takes a drawable, so the primary color is wrapped in a ColorDrawable.
        actionBar.setBackgroundDrawable(new ColorDrawable(mPrimaryColor));
    }

    @SuppressWarnings("WeakerAccess")
    public void applyBranding(Toolbar toolbar) {
        toolbar.setBackgroundColor(mPrimaryColor);
    }

    /**
     * mInputText is the NumberPicker's private text field. It receives the full EditText branding,
     * and any reflection failure leaves the picker as it was.
     */
    @SuppressWarnings("WeakerAccess")
    public void applyBranding(NumberPicker numberPicker) {
        try {
            Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");

            inputTextField.setAccessible(true);

            applyBranding((EditText) inputTextField.get(numberPicker));
        } catch (Exception ex) {
            // Input field not reachable; leave it unbranded
        }
    }

    /**
     * Light counterpart of the TabLayout overload: the app background color behind the tabs, light
     * primary unselected labels, and primary for the selected label and indicator.
     */
    public void applyBrandingInverted(TabLayout tabLayout) {
        tabLayout.setBackgroundColor(ContextCompat.getColor(App.getInstance(), R.color.background_color));
        tabLayout.setTabTextColors(mPrimaryColorLight, mPrimaryColor);
        tabLayout.setSelectedTabIndicatorColor(mPrimaryColor);
    }

    /**
     * Assumes the picker's first child is a LinearLayout whose second child is the scrolling
     * content. A different layout makes the cast or getChildAt fail outside any try block.
     */
    private void brandDateCalendarView(DatePicker datePicker, boolean hideMonth, boolean hideYear) {
        LinearLayout root = (LinearLayout) datePicker.getChildAt(0);
        View mainView = root.getChildAt(1);

        // The second child is branded only when it is a ScrollView; any other view is left alone.
        if (mainView instanceof ScrollView) {
            applyBranding((ScrollView) mainView);
        }

        Resources resources = App.getInstance().getResources();
        String packageName = "android";

        // Found by the same id used for mode detection, so it is present on this path.
        LinearLayout header = datePicker.findViewById(resources.getIdentifier("date_picker_header", "id", packageName));
        LinearLayout.LayoutParams layoutParams;

        header.setBackgroundColor(mPrimaryColorLight);

        // Both flags hide the whole header, and hideYear alone hides only the year text. hideMonth
        // alone keeps the header and instead shifts the picker with the negative margin below.
        if (hideYear && hideMonth) {
            header.setVisibility(View.GONE);
        } else if (hideYear) {
            View headerYear = header.findViewById(resources.getIdentifier("date_picker_header_year", "id", packageName));

            headerYear.setVisibility(View.GONE);
        }

        if (hideMonth) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            layoutParams = (LinearLayout.LayoutParams) datePicker.getLayoutParams();
            // -65 dp at density 2 is round(-130.0) = -130 px. The cast requires the picker to sit
            // in a LinearLayout so that its params have this type.
            layoutParams.topMargin = Math.round(-65 * displayMetrics.density);

            datePicker.setLayoutParams(layoutParams);
        }

        View datePickerDay = datePicker.findViewById(resources.getIdentifier("date_picker_day_picker", "id", packageName));

        try {
            // DayPickerView, DayPickerPagerAdapter and the internal ViewPager are
            // framework-private classes. This try block stops at the first failure, so the steps
            // after the failing one, such as the day selector color, are skipped.
            Class<?> dayPickerViewClass = Class.forName("android.widget.DayPickerView");
            Object datePickerView = dayPickerViewClass.cast(datePickerDay);
            Field viewPagerField = dayPickerViewClass.getDeclaredField("mViewPager");

            viewPagerField.setAccessible(true);

            Object viewPager = viewPagerField.get(datePickerView);
            Class<?> viewPagerClass = Class.forName("com.android.internal.widget.ViewPager");
            viewPager = viewPagerClass.cast(viewPager);
            Field leftEdgeField = viewPagerClass.getDeclaredField("mLeftEdge");

            leftEdgeField.setAccessible(true);

            EdgeEffect leftEdgeEffect = (EdgeEffect) leftEdgeField.get(viewPager);

            applyBranding(leftEdgeEffect);

            Field rightEdgeField = viewPagerClass.getDeclaredField("mRightEdge");

            rightEdgeField.setAccessible(true);

            EdgeEffect rightEdgeEffect = (EdgeEffect) rightEdgeField.get(viewPager);

            applyBranding(rightEdgeEffect);

            Field mAdapterField = dayPickerViewClass.getDeclaredField("mAdapter");

            mAdapterField.setAccessible(true);

            Object adapter = mAdapterField.get(datePickerView);
            Class<?> dayPickerPagerAdapterClass = Class.forName("android.widget.DayPickerPagerAdapter");

            adapter = dayPickerPagerAdapterClass.cast(adapter);

            // setDaySelectorColor receives a single-entry list, so the selected-day circle is the
            // light primary in every state.
            Method daySelectorColor = dayPickerPagerAdapterClass.getDeclaredMethod("setDaySelectorColor", ColorStateList.class);
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                    new int[0]
                },
                new int[]{
                    // day selected circle color
                    mPrimaryColorLight
                }
            );

            daySelectorColor.setAccessible(true);

            daySelectorColor.invoke(adapter, colorStateList);
        } catch (Exception ex) {
            // Day picker internals not reachable; leave it unbranded
        }

        // The year list is taken over: its adapter is wrapped in WrappedYearAdapter, and its click
        // listener is captured before being replaced, so the new listener can call the old one
        // without calling itself.
        ListView yearListView = datePicker.findViewById(resources.getIdentifier("date_picker_year_picker", "id", packageName));
        WrappedYearAdapter yearAdapter = new WrappedYearAdapter(yearListView, (BaseAdapter) yearListView.getAdapter());
        AdapterView.OnItemClickListener onItemClickListener = yearListView.getOnItemClickListener();

        yearListView.setOnItemClickListener(
            (parent, view, position, id) -> {
                // The original listener runs before notifyDataSetChanged, so the wrapped rows
                // redraw after the picker has handled the chosen year.
                onItemClickListener.onItemClick(parent, view, position, id);

                yearAdapter.notifyDataSetChanged();
            }
        );

        // The wrapper is set last; it holds the list and the original adapter it was built from.
        yearListView.setAdapter(yearAdapter);
    }

    /**
     * month, day and year are framework id names. A hidden spinner is set GONE without being
     * branded, and the day spinner is always branded.
     */
    private void brandDateNumberPickers(DatePicker datePicker, boolean hideMonth, boolean hideYear) {
        String packageName = "android";
        Resources resources = App.getInstance().getResources();
        NumberPicker numberPicker = datePicker.findViewById(resources.getIdentifier("month", "id", packageName));

        if (hideMonth) {
            numberPicker.setVisibility(View.GONE);
        } else {
            applyBranding(numberPicker);
        }

        numberPicker = datePicker.findViewById(resources.getIdentifier("day", "id", packageName));

        applyBranding(numberPicker);

        numberPicker = datePicker.findViewById(resources.getIdentifier("year", "id", packageName));

        if (hideYear) {
            numberPicker.setVisibility(View.GONE);
        } else {
            applyBranding(numberPicker);
        }
    }

    private void brandTimeClockView(TimePicker timePicker) {
        Resources resources = App.getInstance().getResources();
        String packageName = "android";
        View timePickerView = timePicker.findViewById(resources.getIdentifier("time_header", "id", packageName));

        // time_header exists on this path because its presence chose clock mode.
        timePickerView.setBackgroundColor(mPrimaryColorLight);
        // input_header and the hour and minute inputs may be absent, hence the null checks.
        timePickerView = timePicker.findViewById(resources.getIdentifier("input_header", "id", packageName));

        if (timePickerView != null) {
            timePickerView.setBackgroundColor(mPrimaryColorLight);
        }

        timePickerView = timePicker.findViewById(resources.getIdentifier("input_hour", "id", packageName));

        if (timePickerView != null) {
            applyBranding((EditText) timePickerView);
        }

        timePickerView = timePicker.findViewById(resources.getIdentifier("input_minute", "id", packageName));

        if (timePickerView != null) {
            applyBranding((EditText) timePickerView);
        }

        // radial_picker is looked up without a null check; a missing or different view makes the
        // cast below fail, and that failure is caught.
        timePickerView = timePicker.findViewById(resources.getIdentifier("radial_picker", "id", packageName));

        try {
            // RadialTimePickerView is framework-private. The selector and dot color fields are
            // overwritten and the center Paint is recolored; a failure at any step skips the
            // remaining steps.
            Class<?> cls = Class.forName("android.widget.RadialTimePickerView");
            Object radialTimePickerView = cls.cast(timePickerView);
            Field selectorColorField = cls.getDeclaredField("mSelectorColor");

            selectorColorField.setAccessible(true);
            selectorColorField.set(radialTimePickerView, mPrimaryColorLight);

            Field selectorDotColorField = cls.getDeclaredField("mSelectorDotColor");

            selectorDotColorField.setAccessible(true);

            selectorDotColorField.set(radialTimePickerView, mPrimaryColorLight);

            Field selectorCenter = cls.getDeclaredField("mPaintCenter");

            selectorCenter.setAccessible(true);

            // The Paint object is changed in place, so the view draws with the new color the next
            // time it draws.
            Paint paint = (Paint) selectorCenter.get(radialTimePickerView);

            paint.setColor(mPrimaryColorLight);
        } catch (Exception ex) {
            // Radial picker internals not reachable; leave it unbranded
        }
    }

    private void brandTimeNumberPickers(TimePicker timePicker) {
        Resources resources = App.getInstance().getResources();
        String packageName = "android";
        // hour and minute are branded without a null check; a missing picker reaches the
        // NumberPicker overload, whose catch absorbs the reflection failure.
        NumberPicker hourNumberPicker = timePicker.findViewById(resources.getIdentifier("hour", "id", packageName));

        applyBranding(hourNumberPicker);

        NumberPicker minuteNumberPicker = timePicker.findViewById(resources.getIdentifier("minute", "id", packageName));

        applyBranding(minuteNumberPicker);

        View ampmView = timePicker.findViewById(resources.getIdentifier("amPm", "id", packageName));

        // amPm is a NumberPicker in some layouts and a Button in others; any other type, or null,
        // is left alone.
        if (ampmView instanceof NumberPicker) {
            applyBranding((NumberPicker) ampmView);
        } else if (ampmView instanceof Button) {
            applyBranding((Button) ampmView);
        }
    }

    /**
     * Sets mSnackbarTextColor from mSnackbarBackgroundColor, so the background must be assigned
     * before this runs.
     */
    private void determineSnackbarTextColor() {
        int textColor;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 (N), Color.luminance is unavailable, so ColorUtil.isColorDark chooses
            // between the framework text color for dark backgrounds and the one for light
            // backgrounds.
            textColor = ColorUtil.isColorDark(mSnackbarBackgroundColor) ? android.R.color.primary_text_dark : android.R.color.primary_text_light;

            mSnackbarTextColor = ContextCompat.getColor(App.getInstance(), textColor);
        } else {
            // Contrast ratio of white text against the background
            float backgroundLuminance = Color.luminance(mSnackbarBackgroundColor);
            // Color.luminance(WHITE) is 1, so the ratio is 1.05 / (L + 0.05), and it drops below
            // 4.5 once L passes about 0.183. For example, L = 0.3 gives 3.0 and selects the
            // light-background text color, while L = 0.05 gives 10.5 and keeps the dark-background
            // one.
            float contrastStandard = (Color.luminance(Color.WHITE) + .05f) / (backgroundLuminance + .05f);

            textColor = contrastStandard < 4.5f ? android.R.color.primary_text_light : android.R.color.primary_text_dark;

            mSnackbarTextColor = ContextCompat.getColor(App.getInstance(), textColor);
        }
    }

    /**
     * The getters return the live values, which change after load() or any setter.
     */
    @SuppressWarnings("WeakerAccess")
    public int getAccentColor() {
        return mAccentColor;
    }

    @SuppressWarnings("WeakerAccess")
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    @SuppressWarnings("WeakerAccess")
    public int getPrimaryColorDark() {
        return mPrimaryColorDark;
    }

    @SuppressWarnings("WeakerAccess")
    public int getPrimaryColorLight() {
        return mPrimaryColorLight;
    }

    public int getSnackbarBackgroundColor() {
        return mSnackbarBackgroundColor;
    }

    public int getSnackbarTextColor() {
        return mSnackbarTextColor;
    }

    public void load() {
        // All fields are reset to the resource colors first, so a call that finds no stored color
        // leaves the resource colors in place rather than an earlier brand.
        loadColorsFromStyle();

        String colorToLoad = Persistence.getUserPrimaryColor();

        // The content provider is consulted only when the user has no stored color and the remote
        // flag dynamic_branding is true; getBoolean returns false for a key it does not know.
        if (TextUtils.isEmpty(colorToLoad) && FirebaseRemoteConfig.getInstance().getBoolean("dynamic_branding")) {
            String[] columns = new String[]{"primary_color"};

            // The sort argument carries the LIMIT clause, so at most the row with the lowest
            // dealer_id is returned.
            Cursor cursor = App.getInstance().getContentResolver().query(BrandingTable.CONTENT_URI, columns, null, null, "dealer_id LIMIT 1");

            if (cursor != null) {
                // An empty cursor leaves colorToLoad unchanged; the cursor is closed after the
                // read in either case.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("primary_color");

                    colorToLoad = cursor.getString(columnIndex);
                }

                cursor.close();
            }
        }

        // Null or empty means there is no brand color, and the resource colors from the first step
        // remain.
        if (TextUtils.isEmpty(colorToLoad)) {
            return;
        }

        // The string must be bare hex digits. Integer.parseInt with radix 16 throws
        // NumberFormatException on a leading '#', on any non-hex character, or on a value above
        // 7FFFFFFF, and nothing here catches it.
        int lightColor = Integer.parseInt(colorToLoad, 16);
        // Channel extraction; for example, "3F51B5" gives r = 63, g = 81, b = 181.
        int r = (lightColor >>> 16) & 0xFF;
        int g = (lightColor >>> 8) & 0xFF;
        int b = (lightColor >>> 0) & 0xFF;

        // Near-black colors are used as given, with a black dark variant
        if (r < 33 && g < 33 && b < 33) {
            // Each channel must be below 33: "202020" (32, 32, 32) takes this path, but "212121"
            // (33 each) does not. On this path the input itself, with '#' added, becomes the
            // primary color.
            mPrimaryColor = Color.parseColor('#' + colorToLoad);
            mPrimaryColorDark = Color.BLACK;
            // The light variant is the palette's TINT_900 for this input, and the dark variant is
            // plain black.
            mPrimaryColorLight = MaterialDesignColorPalette.getInstance().getTint(colorToLoad, MaterialDesignColorPalette.TINT_NAME.TINT_900);
        } else {
            // For all other colors, the primary, dark and light variants are the palette's
            // TINT_500, TINT_700 and TINT_200 for the input.
            mPrimaryColor = MaterialDesignColorPalette.getInstance().getTint(colorToLoad, MaterialDesignColorPalette.TINT_NAME.TINT_500);
            mPrimaryColorDark = MaterialDesignColorPalette.getInstance().getTint(colorToLoad, MaterialDesignColorPalette.TINT_NAME.TINT_700);
            mPrimaryColorLight = MaterialDesignColorPalette.getInstance().getTint(colorToLoad, MaterialDesignColorPalette.TINT_NAME.TINT_200);
        }

        // The snackbar background follows the light primary and must be set before
        // determineSnackbarTextColor, which reads it to pick a contrasting text color.
        mSnackbarBackgroundColor = mPrimaryColorLight;

        determineSnackbarTextColor();

        mAccentColor = mPrimaryColorLight;
    }

    /**
     * Reads all six colors from app resources, overwriting any brand values. The constructor and
     * the start of load() both call it.
     */
    private void loadColorsFromStyle() {
        mAccentColor = ContextCompat.getColor(App.getInstance(), R.color.accent);
        mPrimaryColor = ContextCompat.getColor(App.getInstance(), R.color.primary);
        mPrimaryColorDark = ContextCompat.getColor(App.getInstance(), R.color.primary_dark);
        mPrimaryColorLight = ContextCompat.getColor(App.getInstance(), R.color.primary_light);
        mSnackbarBackgroundColor = ContextCompat.getColor(App.getInstance(), R.color.snackbar_background_color);
        mSnackbarTextColor = ContextCompat.getColor(App.getInstance(), R.color.snackbar_text_color);
    }

    @SuppressWarnings("unused")
    public void setAccentColor(int accentColor) {
        this.mAccentColor = accentColor;
    }

    @SuppressWarnings("unused")
    public void setPrimaryColor(int primaryColor) {
        this.mPrimaryColor = primaryColor;
    }

    @SuppressWarnings("unused")
    public void setPrimaryColorDark(int primaryColorDark) {
        this.mPrimaryColorDark = primaryColorDark;
    }

    /**
     * Also moves the snackbar background and the accent to the same color, as load() does, but
     * leaves mSnackbarTextColor as it was.
     */
    @SuppressWarnings("WeakerAccess")
    public void setPrimaryColorLight(int primaryColorLight) {
        this.mPrimaryColorLight = primaryColorLight;

        mSnackbarBackgroundColor = primaryColorLight;
        mAccentColor = primaryColorLight;
    }

    /**
     * Sets only the background; the snackbar text color is not recomputed.
     */
    @SuppressWarnings("unused")
    public void setSnackbarBackgroundColor(int snackbarBackgroundColor) {
        mSnackbarBackgroundColor = snackbarBackgroundColor;
    }

    @SuppressWarnings("unused")
    public void setSnackbarTextColor(int snackbarTextColor) {
        mSnackbarTextColor = snackbarTextColor;
    }
}
