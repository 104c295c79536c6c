/*
 * Intro pager page for picking the app theme. Tapping the light or classic image, or toggling the
 * system-default switch, stores that theme's ordinal as a string under "app-theme" and calls
 * applyTheme. applyTheme records the choice in the static IntroScreen.currentTheme and syncs the
 * selection marks and the switch. Below API 29 (Q), the system option is hidden and light is
 * applied without writing the preference.
 */
package com.solsalia.callrecordercore.introscreen;

import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

public class ThemeScreen extends IntroScreen {
    /**
     * Checked means system default and unchecked means light; each branch saves the preference
     * before updating the marks.
     */
    private CompoundButton.OnCheckedChangeListener themeSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                // Update the theme if it is set to System Default

                ServiceUtil.putStringPref(context,"app-theme", String.valueOf(Theme.SYSTEM.ordinal()));
                applyTheme(getView(), Theme.SYSTEM);
            } else {
                ServiceUtil.putStringPref(context,"app-theme", String.valueOf(Theme.LIGHT.ordinal()));
                applyTheme(getView(), Theme.LIGHT);
            }
        }
    };

    public ThemeScreen(AppCompatActivity activity,
                       View view, int numScreens, int screenNumber, int mode) {
        super(activity, view, CustomViewPager.SwipeDirection.ALL, numScreens, screenNumber, mode);

        ImageView lightImage = view.findViewById(R.id.theme_light_image);
        if (lightImage != null) {
            lightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks are updated before the preference is written, the reverse of the
                    // switch listener's order; both end in the same state.
                    applyTheme(view, Theme.LIGHT);
                    ServiceUtil.putStringPref(context,"app-theme", String.valueOf(Theme.LIGHT.ordinal()));

                }
            });
        }

        ImageView classicImage = view.findViewById(R.id.theme_classic_image);
        if (classicImage != null) {
            classicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyTheme(view, Theme.CLASSIC);
                    ServiceUtil.putStringPref(context,"app-theme", String.valueOf(Theme.CLASSIC.ordinal()));
                }
            });
        }

        // Used below without a null check, so the layout must contain this switch.
        SwitchCompat switchVwe = (SwitchCompat)view.findViewById(R.id.systemThemeSwitch);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            view.findViewById(R.id.systemThemeView).setVisibility(View.GONE);
            // The listener is not attached yet, so this change writes no preference.
            switchVwe.setChecked(false);
            // Updates only the marks, the switch and IntroScreen.currentTheme; the stored
            // "app-theme" value is left as it was.
            applyTheme(view, Theme.LIGHT);
        }
        switchVwe.setOnCheckedChangeListener(themeSwitchListener);
    }

    /**
     * Each programmatic switch change is made with the listener detached and then reattached, so
     * syncing the UI never re-enters the listener or writes a preference. Example: CLASSIC shows
     * the classic mark, hides the light mark and silently turns the switch off. SYSTEM, or any
     * theme other than LIGHT or CLASSIC, hides both marks and turns the switch on.
     */
    private void applyTheme(View view, Theme currentTheme) {
        // A static field, so the selection is visible through IntroScreen beyond this page.
        IntroScreen.currentTheme = currentTheme;

        ImageView lightImage = view.findViewById(R.id.ic_selected_light_image);
        SwitchCompat switchVwe = (SwitchCompat)view.findViewById(R.id.systemThemeSwitch);
        // Apply Icon
        if (lightImage != null) {
            if(currentTheme == Theme.LIGHT ) {
                lightImage.setVisibility(View.VISIBLE);
                switchVwe.setOnCheckedChangeListener(null);
                switchVwe.setChecked(false);
                switchVwe.setOnCheckedChangeListener(themeSwitchListener);
            } else {
                lightImage.setVisibility(View.GONE);
            }
        }
        ImageView classicImage = view.findViewById(R.id.ic_selected_classic_image);
        if (classicImage != null) {
            if(currentTheme == Theme.CLASSIC) {
                classicImage.setVisibility(View.VISIBLE);
                switchVwe.setOnCheckedChangeListener(null);
                switchVwe.setChecked(false);
                switchVwe.setOnCheckedChangeListener(themeSwitchListener);
            } else {
                classicImage.setVisibility(View.GONE);
            }
        }
        if(currentTheme != Theme.CLASSIC && currentTheme != Theme.LIGHT) {
            switchVwe.setOnCheckedChangeListener(null);
            switchVwe.setChecked(true);
            switchVwe.setOnCheckedChangeListener(themeSwitchListener);
        }
    }
}
