/*
 * Shows onboarding slides with the AppIntro library. The show_ha flag chooses the first slide's
 * text and whether a third slide appears. Skip and Done both mark onboarding as shown, then open
 * the main screen for a signed-in user with a refreshable token and the login screen otherwise.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

public class WelcomeActivity extends AppIntro {
    /**
     * Caps the font scale at 1.0 so a large system font does not enlarge the slides. A scale of
     * 1.3 becomes 1.0, which sets scaledDensity equal to density; scales of 1.0 or below are left
     * alone.
     */
    private void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    private void letThemIn() {
        // Saved before navigating, so the slides are recorded as shown whichever screen opens
        // next.
        Persistence.saveOnBoardingShown(true);

        Token token = SharedHttpClient.getInstance().getToken();
        Intent intent;
        // Both a stored API user id and a refreshable token are needed to skip login; otherwise
        // login opens with auto_login set.
        if (!TextUtils.isEmpty(AccountUser.getSelf().getApiUserId()) &&
                token.isRefreshable()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("auto_login", true);
        }

        startActivity(intent);
        // Removes this screen from the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before any slide is built, so the slides are laid out with the capped scale.
        adjustFontScale(getResources().getConfiguration());

        boolean showHa = getResources().getBoolean(R.bool.show_ha);

        String firstSlideDescription;
        if (showHa) {
            firstSlideDescription = getString(R.string.welcome_1_description_ha,
                    getString(R.string.app_name));
        } else {
            firstSlideDescription = getString(R.string.welcome_1_description_no_ha,
                    getString(R.string.app_name));
        }

        int backgroundColor = ContextCompat.getColor(this, R.color.background_color);
        int titleColor = ContextCompat.getColor(this, R.color.primary_text);
        // Descriptions use the same colour as titles.
        int descriptionColor = titleColor;

        addSlide(AppIntroFragment.newInstance(
                getString(R.string.welcome_1_title),
                "bold",
                firstSlideDescription,
                "default",
                R.drawable.welcome_1,
                backgroundColor,
                titleColor, descriptionColor));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.welcome_2_title),
                "bold",
                getString(R.string.welcome_2_description),
                "default",
                R.drawable.welcome_2,
                backgroundColor,
                titleColor, descriptionColor));
        // The third slide exists only when show_ha is set.
        if (showHa) {
            addSlide(AppIntroFragment.newInstance(
                    getString(R.string.welcome_3_title),
                    "bold",
                    getString(R.string.welcome_3_description),
                    "default",
                    R.drawable.welcome_3,
                    backgroundColor,
                    titleColor, descriptionColor));
        }

        setBarColor(Branding.getInstance().getPrimaryColor());
        showSkipButton(true);
        setImmersiveMode(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The base handling runs first; then navigation continues.
        super.onSkipPressed(currentFragment);

        letThemIn();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done leads to the same path as Skip.
        super.onDonePressed(currentFragment);

        letThemIn();
    }
}
