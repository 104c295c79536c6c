/*
 * Theme chooser page. The light and classic images and the system-theme switch each store the
 * chosen Theme ordinal, as a string, under "app-theme" and call applyTheme. applyTheme updates the
 * inherited currentTheme, shows the matching selection marker and sets the switch. Below API 29
 * the system option is hidden and light is applied.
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

/**
 * Theme intro page 
 */
public class ThemeIntroPage extends IntroScreen {

	public ThemeIntroPage(AppCompatActivity context, final View rootView,
						  int numPages, int tabColor, int introId) {

		super(context, rootView, CustomViewPager.SwipeDirection.ALL, numPages, tabColor, introId);
		
		ImageView lightImg = (ImageView) rootView
				.findViewById(R.id.theme_light_image);
		if (lightImg != null) {
			lightImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					applyTheme(rootView, Theme.LIGHT);
                    // Stores the enum ordinal, so reordering the Theme constants would change what
                    // stored values mean.
                    ServiceUtil.putStringPref(ThemeIntroPage.this.context, "app-theme", String.valueOf(Theme.LIGHT.ordinal()));
				}
			});
		}
		
		ImageView classicImg = (ImageView) rootView
				.findViewById(R.id.theme_classic_image);
		if (classicImg != null) {
			classicImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					applyTheme(rootView, Theme.CLASSIC);
                    ServiceUtil.putStringPref(ThemeIntroPage.this.context, "app-theme", String.valueOf(Theme.CLASSIC.ordinal()));
				}
			});
		}

		SwitchCompat systemSwitch = (SwitchCompat) rootView.findViewById(R.id.systemThemeSwitch);

        // not supported pre 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            rootView.findViewById(R.id.systemThemeView).setVisibility(View.GONE);
            systemSwitch.setChecked(false);
            // Applies light on screen only; no preference is written on this path.
            applyTheme(rootView, Theme.LIGHT);
        }
        systemSwitch.setOnCheckedChangeListener(systemThemeListener);
	}

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    private CompoundButton.OnCheckedChangeListener systemThemeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking falls back to LIGHT, not CLASSIC.
            if (isChecked) {
                ServiceUtil.putStringPref(context, "app-theme", String.valueOf(Theme.SYSTEM.ordinal()));
                applyTheme(getView(), Theme.SYSTEM);
            }
            else {
                ServiceUtil.putStringPref(context, "app-theme", String.valueOf(Theme.LIGHT.ordinal()));
                applyTheme(getView(), Theme.LIGHT);
            }
        }
    };

	/**
	 * Updates only the view state, never the preference, which the click and switch handlers write
	 * themselves.
	 */
	private void applyTheme(View rootView, IntroScreen.Theme theme) {

		// update current theme
		currentTheme = theme;
			
		ImageView img = (ImageView) rootView
				.findViewById(R.id.ic_selected_light_image);

        SwitchCompat systemSwitch = (SwitchCompat) rootView.findViewById(R.id.systemThemeSwitch);
		if (img != null) {
			if (theme == Theme.LIGHT) {
				img.setVisibility(View.VISIBLE);
                // Detaching around setChecked keeps the programmatic change from firing
                // systemThemeListener, which would write the preference again and call applyTheme
                // again.
                systemSwitch.setOnCheckedChangeListener(null);
				systemSwitch.setChecked(false);
                systemSwitch.setOnCheckedChangeListener(systemThemeListener);
			}
			else
			{
				img.setVisibility(View.GONE);
			}
		}
		ImageView img2 = (ImageView) rootView
				.findViewById(R.id.ic_selected_classic_image);
		if (img2 != null) {
			if (theme == Theme.CLASSIC) {
				img2.setVisibility(View.VISIBLE);
                // For light and classic, the switch is unchecked only when that theme's marker
                // image exists.
                systemSwitch.setOnCheckedChangeListener(null);
				systemSwitch.setChecked(false);
                systemSwitch.setOnCheckedChangeListener(systemThemeListener);
			}
			else
			{
				img2.setVisibility(View.GONE);
			}
		}

        // Any other theme, here SYSTEM, checks the switch with the listener detached in the same
        // way.
        if (theme != Theme.CLASSIC && theme != Theme.LIGHT ) {
            systemSwitch.setOnCheckedChangeListener(null);
            systemSwitch.setChecked(true);
            systemSwitch.setOnCheckedChangeListener(systemThemeListener);
        }
	}
}
