/*
 * Hosts the settings screens in one fragment container, with a toolbar and a banner ad. The main
 * menu fragment is added on first creation. Choosing a sub-screen calls onPreferenceStartScreen,
 * which maps the screen key to a fragment created lazily and then reused, roots it at that key and
 * pushes it on the back stack under the same name. An optional action extra opens the running or
 * player screen directly as the root instead. The back callback pops one entry, or finishes when
 * the stack is empty, and the ad controller follows the activity's pause, resume and destroy.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdController;
import app.ads.AdFactory;

public class MainPreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	// Preference screen keys, also used as fragment tags.
	private static final String PREF_RECORDING = "recording_screen";
	private static final String PREF_MORE_OPTIONS = "more_options_screen";
	private static final String PREF_VIEW = "view_screen";
	private static final String PREF_NOTIFICATIONS = "notifications_screen";
	private static final String PREF_ACCESSIBILITY = "accessibility_screen";
	private static final String PREF_STORAGE = "storage_screen";

	/**
	 * Each fragment below is created on first use and reused on later visits.
	 */
	private RecordingPreferenceFragment recordingFragment = null;
	private MoreOptionsPreferenceFragment moreOptionsFragment = null;
	private GeneralSettingsFragment viewFragment = null;
	private NotificationPreferenceFragment notificationsFragment = null;
	private AccessibilityPreferenceFragment accessibilityFragment = null;
	public InboxSettingsFragment storageFragment = null;
	private PlaceholderPreferences voiceRecorderFragment = null;
	private RunningPreferenceFragment runningFragment = null;
	private PlayerPreferenceFragment playerFragment = null;
	private ContactFilterPreferenceFragment contactFilterFragment = null;
	/**
	 * The fragment being opened, chosen by the switch in onPreferenceStartScreen.
	 */
	private BasePreferenceFragment currentFragment = null;

	private AdController adManager = null;

	/**
	 * Set in onCreate and cleared in onDestroy so finishIfActive can close the screen from static
	 * code; with no live activity it does nothing.
	 */
	protected static MainPreferencesActivity instance;

	public static void finishIfActive() {
		if (instance != null) {
			instance.finish();
		}
	}

	/**
	 * Known keys return true after the transaction is committed, and unknown keys return false to
	 * report the screen as not handled. Example: storage_screen creates InboxSettingsFragment
	 * once, roots it at storage_screen, sets the storage title and replaces the container with it.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		String screenKey = pref.getKey();

		switch (screenKey) {
			case PREF_MORE_OPTIONS:
				if (moreOptionsFragment == null)
					moreOptionsFragment = new MoreOptionsPreferenceFragment();
				currentFragment = moreOptionsFragment;
				setTitle(R.string.more_options);
				break;
			case PREF_VIEW:
				if (viewFragment == null)
					viewFragment = new GeneralSettingsFragment();
				currentFragment = viewFragment;
				setTitle(R.string.SettingsView);
				break;
			case PREF_NOTIFICATIONS:
				if (notificationsFragment == null)
					notificationsFragment = new NotificationPreferenceFragment();
				currentFragment = notificationsFragment;
				setTitle(R.string.notifications);
				break;
			case PREF_ACCESSIBILITY:
				if (accessibilityFragment == null)
					accessibilityFragment = new AccessibilityPreferenceFragment();
				currentFragment = accessibilityFragment;
				setTitle(R.string.accessibility);
				break;
			case PREF_STORAGE:
				if (storageFragment == null) {
					storageFragment = new InboxSettingsFragment();
				}
				currentFragment = storageFragment;
				setTitle(R.string.storage);
				break;
			case PREF_RECORDING:
				if (recordingFragment == null)
					recordingFragment = new RecordingPreferenceFragment();
				currentFragment = recordingFragment;
				setTitle(R.string.recording_section_name);
				break;
			case "voice_recorder_screen":
				if (voiceRecorderFragment == null) {
					voiceRecorderFragment = new PlaceholderPreferences();
				}
				currentFragment = voiceRecorderFragment;
				setTitle(R.string.voice_recorder);
				break;
			case "running_screen":
				if (runningFragment == null) {
					runningFragment = new RunningPreferenceFragment();
				}
				currentFragment = runningFragment;
				setTitle(R.string.running);
				break;
			case "player_screen":
				if (playerFragment == null) {
					playerFragment = new PlayerPreferenceFragment();
				}
				currentFragment = playerFragment;
				setTitle(R.string.player);
				break;
			case "contact_filter_screen":
				if (contactFilterFragment == null) {
					contactFilterFragment = new ContactFilterPreferenceFragment();
				}
				currentFragment = contactFilterFragment;
				setTitle(R.string.alerts);
				break;
			default:
				return false;
		}
		// ARG_PREFERENCE_ROOT makes the fragment show only the subtree under this key.
		Bundle args = new Bundle();
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
		currentFragment.setArguments(args);

		ft.replace(R.id.fragmentContainer, currentFragment, pref.getKey());
		// The entry is named by the key, so Back returns to the screen below.
		ft.addToBackStack(pref.getKey());
		ft.commit();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		instance = this;

		setContentView(R.layout.prefs_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.settings);

		ServiceUtil.applyToolbarDefault(this);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Fragment rootFragment;

		// Only on first creation; after recreation the fragment manager restores the fragments it
		// already has.
		if (savedInstanceState == null) {
			rootFragment = getSupportFragmentManager().findFragmentByTag("main-preference-fragment");

			if (rootFragment == null) {
				rootFragment = new MainPreferenceFragment();
			}

			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.replace(R.id.fragmentContainer, rootFragment, "main-preference-fragment");
			tx.commit();
		}

		// If a fragment should be shown as a first screen rather than the main selection menu,
		// attach it here.
		String action = savedInstanceState == null ? getIntent().getStringExtra("action") : null;
		// These screens replace the root without a back stack entry, so Back from them finishes
		// the activity.
		if (action != null && action.equals("running")) {
			rootFragment = new RunningPreferenceFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Bundle args = new Bundle();
			args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "running_screen");
			rootFragment.setArguments(args);

			ft.replace(R.id.fragmentContainer, rootFragment, "running_screen");
			ft.commit();
			setTitle(R.string.running);
		} else if (action != null && action.equals("player_prefs")) {
			rootFragment = new PlayerPreferenceFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Bundle args = new Bundle();
			args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "player_screen");
			rootFragment.setArguments(args);

			ft.replace(R.id.fragmentContainer, rootFragment, "player_screen");
			ft.commit();
			setTitle(R.string.player_settings);
		}

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Example: with one sub-screen open the count is 1 and Back pops it; at 0 the
				// activity finishes. The title is reset to the settings title in both cases.
				if (getSupportFragmentManager().getBackStackEntryCount() < 1)
					MainPreferencesActivity.finishIfActive();
				else
					getSupportFragmentManager().popBackStack();

				// Switch back to the main screen title.
				setTitle(R.string.settings);
			}
		});

		// Needs the adContainer view from prefs_activity; the controller is then paused, resumed
		// and destroyed along with the activity.
		adManager = AdFactory.createBannerAd(this, sharedPreferences, (ViewGroup) findViewById(R.id.adContainer));
		adManager.load();
	}

	@Override
	protected void onDestroy() {
		adManager.destroy();
		// Clears the static reference so finishIfActive does not act on a destroyed activity.
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Toolbar Up goes through the same back callback as the system Back; every item is
		// reported as handled.
		if (id == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();
		}

		return true;
	}

	@Override
	protected void onPause() {
		adManager.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the recording notification each time the settings screen comes to the front.
		RecordingNotification.getInstance().update(this);
		adManager.resume();
	}
}
