/*
 * Plays one call recording through a bound player service and shows its details, comment and
 * bookmarks pages in a ViewPager, with an edit mode that exports a selected range as a clip.
 * Intent extras are copied into fields in onCreate and onNewIntent, and createMediaInfo wraps
 * those fields in a PlayItem. onStart binds the player service, and its connection callback calls
 * resumePlayback, which decides whether to start a new playback, resume one, or do nothing. Player
 * callbacks update the seek bar, time labels and play icons through runOnUiThread. When the custom
 * player is configured, an AudioRouteMonitor tracks headset and bluetooth routes and gates the
 * loudness menu item and the loudness dialog shown on volume keys.
 */
package com.solsalia.callrecordercore.player;

import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.audioservice.player.PlayerService;
import com.solsalia.audioservice.player.PlayerServiceConnection;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ClipExporter;
import com.solsalia.callrecordercore.LayoutResolver;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.RecordingEntry;

import app.calls.support.AdLog;
import app.calls.support.DisplayUtils;
import app.device.rules.DeviceInfo;

import ads.AdController;
import ads.AdListener2;
import app.ads.AdFactory;

import ui.ContactDefaults;
import ui.Contacts;
import ui.ShareListener;

import r1.AudioInfo;
import audio.player.AudioPlayer;

import playback.PlaybackController;
import playback.PlaybackInfo;
import playback.PlaybackListener;
import playback.PlayItem;
import playback.PlaybackProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PlaybackListener methods (onPlaybackInfo, onPlayerStateChanged, onSeekRequested) are how the
 * player service reports back. The UI work in them is posted with runOnUiThread so that view
 * updates run on the main thread.
 */
public class AdvancedPlayerActivity extends AppCompatActivity implements ShareListener,
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, PlaybackListener, View.OnTouchListener,
		LoudnessDialog.Listener, AdListener2 {
	private static final String TAG = "AdvancedPlayerActivity";

	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private RecordingEntry callRecording;
	private SeekBar seekBar;
	private AudioSeekBar audioSeekBar;
	private ImageButton primaryPlayButton;
	private ImageButton secondaryPlayButton;
	private ImageButton editButton;
	private ImageButton editForwardButton;
	private ImageButton editReplayButton;

	private TextView durationText;
	private TextView callProgressText;
	private Equalizer equalizer;

	/**
	 * Recreated with CallDatabase.create for the current isClip value in onCreate and onNewIntent.
	 * Every use opens it, runs one or two queries, and closes it again in a finally block.
	 */
	private CallDatabase db = null;
	/**
	 * Cleared when scrolling settles on a page other than 0. AdPageTransformer sets it back to
	 * true.
	 */
	private boolean adAllowed = true;

	private Resources resources = null;
	private int editActionIconRes;
	private int exportActionIconRes;
	private int shareIconRes;
	/**
	 * Current launch intent, replaced in onNewIntent. getDisplayTitle and PlayItem.getSubtitle
	 * read extras from it at call time, so it must always hold the newest intent.
	 */
	private Intent intent = null;
	/**
	 * Database id of the recording; 0 when the "id" extra is missing.
	 */
	private int recordingId = 0;
	/**
	 * Last duration written to the database, in whatever unit the player reports. The value -1
	 * means none is known yet, so the first positive report from onPlaybackInfo is written.
	 */
	private int durationSeconds = -1;
	private String filePath = "";
	private String displayName = "";
	private String phoneNumber = "";
	private AdController adView = null;
	private AudioManager audioManager = null;
	private SharedPreferences prefs = null;
	private Bitmap contactPhoto = null;
	private String contactKey = null;
	/**
	 * Selects the clip database and is passed as 1 or 0 to every bookmark query.
	 */
	private boolean isClip;
	// Set once the keyboard was hidden while scrolling, reset when a page is selected.
	private final Object pageLock = new Object();
	/**
	 * Read and written only inside synchronized blocks on pageLock.
	 */
	private boolean pageChangeHandled = false;
	private PlayerServiceConnection playerConnection = null;
	/**
	 * Rebuilt by createMediaInfo. Its getters read the activity fields when called, so they report
	 * the current recording.
	 */
	private PlayItem mediaInfo = null;
	/**
	 * Created only when the "audio-player-impl" preference is "player-custom" and otherwise stays
	 * null. Every use checks for null.
	 */
	private AudioRouteMonitor audioRouteMonitor;
	/**
	 * Incremented on each onStart. startPlayback starts a new playback on its own only while this
	 * is below 2. Example: the first onStart gives 1, which starts playback; returning to the
	 * activity later gives 2, which does not.
	 */
	private int startCount = 0;

    private int pauseIconRes;
    private int playIconRes;
	/**
	 * Updated from every onPlaybackInfo report and reset to 0 on completion and on state 0. A new
	 * bookmark is placed at this position.
	 */
	private long positionMs = 0; // position in milliseconds
	/**
	 * Post-incremented on each clip save, so successive exports from this activity instance get 0,
	 * 1, 2 and so on.
	 */
	private int clipCount = 0;
	/**
	 * The value -1 means no seek is pending. onSeekRequested sets it while the player is not
	 * playing, and the next onPlaybackInfo applies it and clears it.
	 */
	private int pendingSeekPosition = -1;
    /**
     * Non-null only between the converter service's connect and disconnect callbacks. It is passed
     * as is to ClipExporter.export.
     */
    private ConverterService.LocalBinder converterBinder=null;

	/**
	 * Bound in onResume and unbound in onPause, so the binder is available only while the activity
	 * is in the foreground.
	 */
	private ServiceConnection converterConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			converterBinder = (ConverterService.LocalBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			converterBinder = null;
		}
	};

	/**
	 * Called for each page on every scroll frame. The ad container is looked up once, when the
	 * transformer is built in onCreate after setContentView.
	 */
	public class AdPageTransformer implements ViewPager.PageTransformer {
		private ViewGroup adContainer = (ViewGroup) findViewById(R.id.adMobView);

		@Override
		public void transformPage(View view, float position) {
			// The page moved out of view to the right
			if (!(position < -1) && !(position <= 1) && !adAllowed) {
				// The two negated tests reduce to position > 1, a page lying fully to the right.
				// Because the test also needs adAllowed to be false, the hide happens only once
				// after onPageScrollStateChanged cleared the flag.
				adAllowed = true;
				if (!ServiceUtil.needsIntroScreen(AdvancedPlayerActivity.this)) {
					adContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Watches wired headset and bluetooth audio to decide whether menu item 3 (loudness level) is
	 * shown and whether the loudness dialog may open. It is registered in onResume and
	 * unregistered in onPause.
	 */
	private class AudioRouteMonitor {
		// Receiver
		private class AudioRouteReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A bluetooth disconnect shows the item only if no wired headset is plugged in,
				// and a headset unplug shows it only if bluetooth audio is off. Any connection
				// calls applyLoudnessChange(false), which resets the stage and hides the item.
				String action = intent.getAction();

				if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
					AdLog.logDebug(TAG, "ACTION_CONNECTION_STATE_CHANGED");
					// The default of -1 matches neither case, so a missing extra is ignored. Other
					// states, such as connecting, are ignored too.
					int sticky = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
					switch (sticky) {

						case BluetoothA2dp.STATE_DISCONNECTED:
							if (!isHeadsetPlugged()) {
								showLoudnessItem();
							}
							break;

						case BluetoothA2dp.STATE_CONNECTED:
							applyLoudnessChange(false);
							break;
					}
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					applyLoudnessChange(false);
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					if (!isHeadsetPlugged()) {
						showLoudnessItem();
					}
				} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
					// The "state" extra is 0 for unplugged and 1 for plugged. The default -1 falls
					// through both cases.
					int state = intent.getIntExtra("state", -1);

					switch (state) {
						case 0:
							headsetPlugged = false;
							// Only show if bluetooth is not connected
							if (!isBluetoothAudioOn()) {
								showLoudnessItem();
							}
							break;

						case 1:
							headsetPlugged = true;
							applyLoudnessChange(false);
							break;
					}
				}
			}
		}

		private LoudnessDialog loudnessDialog = null;
		private IntentFilter aclConnectedFilter = null;
		private IntentFilter aclDisconnectedFilter = null;
		private IntentFilter a2dpStateFilter = null;
		private AudioRouteReceiver receiver = null;
		private Menu optionsMenu = null;
		private IntentFilter headsetFilter = null;
		/**
		 * Learned only from the headset broadcast. ACTION_HEADSET_PLUG is a sticky broadcast, so
		 * registering delivers the current state right away.
		 */
		private boolean headsetPlugged = false;
		private AudioManager audioManager = null;
		/**
		 * Keeps at most one LoudnessDialog open. showLoudnessDialog sets it with compareAndSet,
		 * and it is cleared by onDialogResult or by a failed show.
		 */
		private AtomicBoolean dialogShowing = null;
		private AtomicBoolean connectedFlag = null;

		public AudioRouteMonitor() {
			dialogShowing = new AtomicBoolean(false);
			connectedFlag = new AtomicBoolean(false);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			receiver = new AudioRouteReceiver();
			headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			a2dpStateFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		}

		/**
		 * Dismisses only a dialog that is attached to the fragment manager; otherwise it does
		 * nothing.
		 */
		private synchronized void dismissDialog() {
			if ((loudnessDialog != null) && loudnessDialog.isAdded()) {
				loudnessDialog.dismiss();
			}
		}

		private void showLoudnessItem() {
			setLoudnessItemVisible(true);
		}

		private boolean isBluetoothAudioOn() {
			if (audioManager != null) {
				// The non-short-circuit | calls both methods. The result is true if either A2DP or
				// SCO routing is on.
				return audioManager.isBluetoothA2dpOn() | audioManager.isBluetoothScoOn();
			} else {
				return false;
			}
		}

		/**
		 * Returns true when no AudioManager is available, so callers then treat the volume as
		 * already at maximum.
		 */
		private boolean isVolumeMax() {
			if (audioManager != null) {
				int stream = AudioManager.STREAM_MUSIC;
				// Example: a current music volume of 15 with a maximum of 15 gives true, and 14
				// gives false.
				return audioManager.getStreamVolume(stream) >= audioManager.getStreamMaxVolume(stream);
			} else {
				return true;
			}
		}

		private boolean isHeadsetPlugged() {
			return headsetPlugged;
		}

		private void maximizeVolume() {
			if (audioManager != null) {
				int stream = AudioManager.STREAM_MUSIC;
				int maxVolume = audioManager.getStreamMaxVolume(stream);
				// The flags value 0 changes the volume without showing the system volume panel.
				audioManager.setStreamVolume(stream, maxVolume, 0);
			}

		}

		/**
		 * Opens the dialog only when none is visible and audio plays through the speaker. The
		 * returned value tells dispatchKeyEvent whether to consume the volume key.
		 */
		private boolean showLoudnessWarning(boolean isLargeChange) {
			if (!((loudnessDialog != null) && loudnessDialog.isVisible()) && !isHeadsetPlugged() && !isBluetoothAudioOn()) {
				return showLoudnessDialog(isLargeChange);
			}

			return false;
		}

		/**
		 * Finds the item by id 3, the id given to it in addMenuItem. Before the menu exists this
		 * does nothing.
		 */
		private void setLoudnessItemVisible(boolean visible) {
			if (optionsMenu != null) {
				optionsMenu.findItem(3).setVisible(visible);
			}
		}

		private boolean showLoudnessDialog(boolean isLargeChange) {
			boolean show = true;
			if (!isBluetoothAudioOn() && !isHeadsetPlugged()) {
				show = true;
			} else {
				if (ServiceUtil.getBooleanPref(AdvancedPlayerActivity.this, "show_loudness_warning_dialog", true)) {
					show = false;
				} else {
					show = true;
				}
			}
			boolean status = false;
			if (show) {
				// compareAndSet lets only one caller create a dialog. A caller that finds one
				// already showing still gets true, so its key press is consumed without opening a
				// second dialog. If show throws, the guard is released and false is returned so
				// the key passes through.
				if (dialogShowing.compareAndSet(false, true)) {
					try {
						loudnessDialog = new LoudnessDialog();
						// The dialog gets the current stage, whether the change is large, and
						// loudnessListener. Its setVolume calls go to the player as setPosition.
						loudnessDialog = LoudnessDialog.newInstance(ServiceUtil.getSrModelStage(), isLargeChange);
						loudnessDialog.setAudioPlayer(loudnessListener);
						status = true;
						FragmentManager fm = getSupportFragmentManager();
						loudnessDialog.show(fm, "");
					} catch (Exception ex) {
						dialogShowing.set(false);
						status = false;
					}
				} else {
					status = true;
				}
			}

			return status;
		}

		/**
		 * Resets the stored stage to 0, pushes that stage to the player, closes any open dialog,
		 * and sets the item's visibility to the argument. Route callbacks pass false, so
		 * connecting a headset or bluetooth device hides the item.
		 */
		public void applyLoudnessChange(boolean largeChange) {
			ServiceUtil.setSrModelStage(0);
			if (playerConnection != null) {
				playerConnection.getControls().setPosition(ServiceUtil.getSrModelStage());
			}
			dismissDialog();
			setLoudnessItemVisible(largeChange);
			dismissDialog();
			setLoudnessItemVisible(largeChange);
		}

		/**
		 * Stores the chosen stage and releases the one-dialog guard, so a later volume key press
		 * can open the dialog again.
		 */
		public void onDialogResult(int selectedStage) {
			ServiceUtil.setSrModelStage(selectedStage);
			dialogShowing.set(false);
		}

		public void unregister() {
			// One unregisterReceiver call removes this receiver from every filter it was
			// registered with in register.
			unregisterReceiver(receiver);
		}

		public void register() {
			// Receiver to monitor connection/disconnection of bluetooth
			// headsets/speakers
			// If bluetooth audio is connected, loudness menu item is hidden.
			if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.HONEYCOMB) {
				// The same receiver instance is registered for each filter. Below HONEYCOMB the
				// ACL connect and disconnect events are used; newer systems use the A2DP
				// connection-state event instead.
				ContextCompat.registerReceiver(AdvancedPlayerActivity.this, receiver, headsetFilter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
				ContextCompat.registerReceiver(AdvancedPlayerActivity.this, receiver, aclConnectedFilter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
				ContextCompat.registerReceiver(AdvancedPlayerActivity.this, receiver, aclDisconnectedFilter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
			} else {
				ContextCompat.registerReceiver(AdvancedPlayerActivity.this, receiver, headsetFilter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
				ContextCompat.registerReceiver(AdvancedPlayerActivity.this, receiver, a2dpStateFilter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}

		/**
		 * Called from onCreateOptionsMenu each time the menu is rebuilt, so optionsMenu always
		 * points to the newest menu. Id 3 is how setLoudnessItemVisible finds the item.
		 */
		public void addMenuItem(Menu menu) {
			optionsMenu = menu;
			MenuItem loudnessLevelMenu = menu.add(0, 3, 0, resources.getString(R.string.loudness_level));

			MenuItemCompat.setShowAsAction(loudnessLevelMenu, MenuItem.SHOW_AS_ACTION_NEVER);
			
			// Enable/disable menu item according to current audio route.
			if (isHeadsetPlugged() || isBluetoothAudioOn()) {
				setLoudnessItemVisible(false);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event to the view's own handling.
		return false;
	}

	/**
	 * Enables unlimited bookmarks for the current recording.
	 */
	private void saveRecordingState() {
		// Runs as the callback of the progress dialog in onBookmarkClicked.
		db.openWritable();
		try {
			db.setUnlimitedBookmarks(recordingId, isClip ? 1 : 0);
		} finally {
			db.closeDb();
		}
	}

	private void onBookmarkClicked(View view) {
		// Example traces: a count of 0 or 1 adds a bookmark; a count of 2 with unlimited bookmarks
		// off opens a dialog instead; a count of 2 with it on adds one; a count of 30 or more only
		// shows the toast.
		int bookmarkCount = getBookmarkCount();

		boolean unlimitedFlag = false;
		// With the flag set, unlimited bookmarks are assumed.
		if (!CallSettings.hasLegacyFlags(this)) {
			db.openReadable();
			try {
				int nUnlimited = db.getUnlimitedBookmarks(recordingId, isClip ? 1 : 0);

				if (nUnlimited != 0) {
					// Unlimited bookmarks on, just do it.
					unlimitedFlag = true;
				} else {
					// Unlimited bookmarks off'
					unlimitedFlag = false;
				}
			} finally {
				db.closeDb();
			}
		} else {
			unlimitedFlag = true;
		}

		// The limit of 30 applies even when unlimited bookmarks are on.
		if (bookmarkCount >= 30) {
			// Bookmark limit reached.
			Toast toast = Toast.makeText(this,
					this.getResources().getString(R.string.reached_maximum_amount_of_bookmarks), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if ((bookmarkCount == 2) && !unlimitedFlag) {
				if (!CallSettings.hasLegacyFlags(this)) {
					// When licensed or unchecked, the progress dialog's callback turns on
					// unlimited bookmarks through saveRecordingState. Otherwise the action dialog
					// receives the recording id and the clip flag.
					if (CallSettings.isLicensedOrUnchecked()) {
						CallSettings.showProgressDialog(this, R.string.redirect_to_rewarded_ad_bookmarks,
								() -> saveRecordingState());
					} else {

						CallSettings.showActionDialog(this, R.string.redirect_to_rewarded_ad_bookmarks, recordingId,
								isClip ? 1 : 0);
					}
				}
			} else {
				findViewById(R.id.Player);
				// seekToPosition stores a bookmark at positionMs and refreshes the list. The pager
				// then scrolls smoothly to page 2.
				seekToPosition(viewPager.getCurrentItem());
				viewPager.setCurrentItem(2, true);
			}
		}
	}

	private void onReplayClicked(View view) {
		int currentPosition = seekBar.getProgress();
		// Jumps back 10000 ms, clamped at 0. Example: progress 7000 gives 0, and 25000 gives
		// 15000.
		int newPosition = currentPosition < 10000 ? 0 : currentPosition - 10000;
		playerConnection.getControls().seekTo(newPosition);
	}

	private void onForwardClicked(View view) {
		PlaybackController player = playerConnection.getControls();

		int currentPosition = seekBar.getProgress();
		// Jumps forward 10000 ms with no clamp to the seek bar's maximum here. Example: 25000
		// gives 35000.
		int newPosition = currentPosition + 10000;

		player.seekTo(newPosition);
	}

	private void onEditClicked(View view) {
		// Pause player
		pausePlayer();
		// Swaps the playback controls for the edit controls while the player is paused.
		View playbackLayout = findViewById(R.id.playbackLayout);
		View editLayout = findViewById(R.id.editLayout);
		playbackLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		audioSeekBar.applyProgress();
	}

	private void onGotoStartClicked(View view) {
		int startPosition = audioSeekBar.getRangeStart();

		// A range start of -1 or less means no start is marked, so playback goes to the beginning.
		if (startPosition <= -1) {
			startPosition = 0;
		}

		playerConnection.getControls().seekTo(startPosition);
	}

	private void onCloseEditClicked(View view) {
		// Clears the selected range and returns to the playback controls.
		audioSeekBar.reset();
		View playbackLayout = findViewById(R.id.playbackLayout);
		View editLayout = findViewById(R.id.editLayout);
		playbackLayout.setVisibility(View.VISIBLE);
		editLayout.setVisibility(View.GONE);
	}

	private void onCutClicked(View view) {
		pausePlayer();
		audioSeekBar.applyProgress();
	}

	private void onSaveClipClicked(View view) {
		// Exports only when a recording is loaded and at least one range end is marked.
		if ((callRecording != null)
				&& ((audioSeekBar.getRangeStart() > -1) || (audioSeekBar.getRangeEnd() > -1))) {
			ClipExporter exporter = new ClipExporter(this, callRecording);
			exporter.setFilePath(filePath);

			// Range values are multiplied by 1000 before export. Example: a start of 5 and an end
			// of 12 are passed as 5000 and 12000, together with the next clip number and the
			// player's current position.
			exporter.export(converterBinder,audioSeekBar.getRangeStart() * 1000, audioSeekBar.getRangeEnd() * 1000,
					clipCount++, playerConnection
					.getControls().getPosition(), true);
		}
	}

	private void notifyRecordingUpdated() {
		// Pushes the reloaded recording to the bookmarks and contacts fragments, but only to those
		// the adapter has already created.
		PlayerController bookmarksFragment = ((PlayerPagerAdapter) pagerAdapter).bookmarksFragment;
		if (bookmarksFragment != null) {
			bookmarksFragment.setRecording(callRecording, false);
		}

		Contacts contactsFragment;
		contactsFragment = ((PlayerPagerAdapter) pagerAdapter).getContacts();
		if (contactsFragment != null) {
			contactsFragment.showRecording(callRecording);
		}
	}

	@Override
	public void setLoudnessMenuVisible(boolean visible) {
		if (audioRouteMonitor != null) {
			// applyLoudnessChange also resets the stage to 0, not only the item's visibility.
			audioRouteMonitor.applyLoudnessChange(visible);
		}
	}

	private void attachMediaSession() {
		// Used as the play button action. It needs both the service connection and mediaInfo, and
		// it hands the player the current profile and item. onSeekRequested also calls it when the
		// player is idle.
		if ((playerConnection != null) && (mediaInfo != null)) {
			PlaybackController player = playerConnection.getControls();
			player.setProfile(createPlaybackOptions());
			player.setPlayItem(mediaInfo);
		}
	}

	private void pausePlayer() {
		if (playerConnection != null) {
			playerConnection.getControls().pause();
		}
	}

	private void stopPlayer() {
		if (playerConnection != null) {
			playerConnection.getControls().stop();
		}
	}

	private void loadContactImage() {
		// A missing "contactkey" extra becomes an empty string, which leads to the default icon.
		contactKey = (intent != null) && intent.hasExtra("contactkey") ? intent.getExtras()
				.getString("contactkey") : "";

		View playerFragmentLayout = findViewById(R.id.playerContentArea);

		ImageView imageView = (ImageView) findViewById(R.id.imageViewPlayer);
        if (contactKey!=null && !contactKey.isEmpty()) {
            contactPhoto = RecordingEntry.getContactPhotoCached(contactKey, getBaseContext(), 2, false);
        }
        else {
            contactPhoto = null;
        }

		if (contactPhoto != null) {
			// Blur and display background
			Bitmap blurredBitmap = DisplayUtils.blur(contactPhoto, 50);

			DisplayUtils.setBackground(this, playerFragmentLayout, blurredBitmap);

			if (imageView != null) {
				imageView.setImageBitmap(contactPhoto);
			}
		} else {
			// Without a photo the background is cleared to transparent, so a blurred photo from a
			// previous recording does not remain after onNewIntent.
			playerFragmentLayout.setBackgroundResource(android.R.color.transparent);
			if (imageView != null) {
				imageView.setImageResource(ContactDefaults.getDefaultIcon(this));
			}
		}

		// Set the title and icon.
		updateTitleAndIcon();
	}

	private void updateTitleAndIcon() {
		// onCreateOptionsMenu and onPageSelected call this again for page 0, because pages 1 and 2
		// overwrite the title text.
		TextView titleView = (TextView) findViewById((R.id.title));
		titleView.setText(getDisplayTitle());

		AppCompatImageView iconView = findViewById(R.id.icon);
		if ((contactKey != null) && (contactKey.length() > 0)) {
			// Converts 40 dp to pixels. For example, a display density of 2.0 gives 80 px.
			int size = (int) DisplayUtils.dpToPx(this, 40.0F);

			Bitmap circularPhoto = RecordingEntry
					.getRoundedContactPhotoCached(contactKey, getBaseContext(), size, false);

			if (circularPhoto != null) {
				// Set recording photo as an icon
				BitmapDrawable drawable = new BitmapDrawable(circularPhoto);
				iconView.setImageDrawable(drawable);
			} else {
				// Set an icon according to recording type.
				if (callRecording.isSourceThree()) {
					iconView.setImageResource(R.drawable.ic_voice_recording_dark_40dp);
				} else {
					iconView.setImageResource(R.drawable.ic_person_40dp);
				}
			}
		} else {
			// No contact photo, resort to call type icon.
			if (callRecording.isSourceThree()) {
				iconView.setImageResource(R.drawable.ic_voice_recording_dark_40dp);
			} else {
				iconView.setImageResource(R.drawable.ic_person_40dp);
			}
		}
	}

	private void loadAdBanner() {
		// Pan the window instead of resizing it when the keyboard shows
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Callers check that adView is null first, so the banner is created at most once.
		adView = AdFactory.createBannerAd(this, prefs, (ViewGroup) findViewById(R.id.adMobView));
		// Show the banner for the player screen
		adView.load(ServiceUtil.ScreenType.PLAYER_SCREEN);
	}

	private int seekToPosition(int currentItem) {
		// Get bookmark
		boolean bookmarkExists = true;
		int rowId = -1;
		// bookmarkPosition rounds the position down to a whole second. Example: positionMs 1234
		// gives bookmarkPosition 1000. The existence check uses the rounded value, but the insert
		// stores midPosition unrounded.
		int midPosition = (int) positionMs;
		db.openWritable();
		try {

			// Normalize the midPosition and round down to
			// closest second.
			int bookmarkPosition = midPosition / 1000;
			bookmarkPosition *= 1000;

			// The existence check uses the rounded position, so a second tap within the same whole
			// second adds nothing.
			bookmarkExists = db.hasBookmarkAt(recordingId, isClip ? 1 : 0, bookmarkPosition);

			// If a bookmark exists at this position, don't do
			// anything.
			if (!bookmarkExists) {
				rowId = db.insertBookmarkNoComment(recordingId, isClip ? 1 : 0, midPosition);
				// rowId stays -1 when a bookmark already exists or the insert failed. The bookmarks
				// are marked changed only after a row was actually inserted, and onResume clears
				// the mark.
				if (rowId != -1) {
					PlayerPagerAdapter adapter = (PlayerPagerAdapter) pagerAdapter;
					if ((adapter != null) && (adapter.bookmarksFragment != null)) {
						adapter.bookmarksFragment.setBookmarksChanged(true);
					}

				}

			}
		} finally {
			db.closeDb();
		}

		// The list refresh runs after the database is closed and is skipped when a bookmark
		// already existed. refreshBookmarks is told whether a row was actually inserted.
		if (!bookmarkExists) {
			// Update the Bookmarks list
			((PlayerPagerAdapter) pagerAdapter).refreshBookmarks(rowId != -1, currentItem);
		}

		return rowId;
	}

	private int getBookmarkCount() {
		int bookmarkCount;
		// Returns the bookmark count for this recording and clip flag.
		db.openWritable();

		try {
			bookmarkCount = db.countBookmarks(recordingId, isClip ? 1 : 0);
		} finally {
			db.closeDb();
		}

		return bookmarkCount;
	}

	private void createMediaInfo() {
		// Every getter reads activity fields when it is called, so the item rebuilt in onNewIntent
		// reports the values set just before.
		mediaInfo = new PlayItem() {
			@Override
			public String getFilePath() {
				return filePath;
			}

			@Override
			public PendingIntent getContentIntent() {

				// Reopens this activity with the same extras plus "continue", so startPlayback
				// resumes playback instead of restarting it.
				Intent continueIntent = new Intent(AdvancedPlayerActivity.this, AdvancedPlayerActivity.class);
				continueIntent.putExtra("id", recordingId);
				continueIntent.putExtra("contactkey", contactKey);
				continueIntent.putExtra("filepath", filePath);
				continueIntent.putExtra("name", displayName);
				continueIntent.putExtra("duration", durationSeconds);
				continueIntent.putExtra("is_clip", isClip);
				continueIntent.putExtra("continue", true);

				// With the fixed request code 222 and FLAG_UPDATE_CURRENT, each new PendingIntent
				// replaces the extras of the previous one.
				return PendingIntent.getActivity(AdvancedPlayerActivity.this, 222, continueIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}

			@Override
			public String getSubtitle() {
				// Reads the "phoneNumber" extra from the current intent rather than from the
				// phoneNumber field.
				return intent.getStringExtra("phoneNumber");
			}

			@Override
			public Bitmap getIcon() {
				if (contactPhoto != null) {
					return contactPhoto;
				} else {
					return null;
				}
			}

			@Override
			public String getTitle() {
				return getDisplayTitle();
			}
		};
	}

	private PlaybackProfile createPlaybackOptions() {
		// The first profile argument follows isPlayerUnlocked; the second is always true.
		return isPlayerUnlocked() ? new PlaybackProfile(true, true) : new PlaybackProfile(false, true);
	}

	private String getDisplayTitle() {
		if (intent == null) {
			return "";
		}
		String name = intent.getStringExtra("name");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		int callType = intent.getIntExtra("call_type", 0);
		int recordingMode = intent.getIntExtra("recordingmode", 0);

		// Order of choice: the name, unless it is empty or the recording is kind three; then a
		// phone number made only of dial characters; then, for kind three, the contacts title; and
		// finally a generic title from the mode and call type.
		if (name.equals("") || RecordingEntry.isKindThree(recordingMode)) {
			if (isPhoneNumber(phoneNumber)) {
				// Show phone number if available
				return phoneNumber;
			} else {
				String contactPhoneNumber = Contacts.getDisplayTitle();
				if (RecordingEntry.isKindThree(recordingMode) && (contactPhoneNumber != null)
						&& (contactPhoneNumber.length() > 0)) {
					return contactPhoneNumber;
				} else {
					// No name and no number, return finally some general
					// text
					// such as: audio or voice recording.
					return ServiceUtil.getRecordingTitle(this, recordingMode, callType);
				}
			}
		}

		return name;
	}

	private boolean isPhoneNumber(String s) {
		// Check null
		if (s == null) {
			return false;
		}

		// Check characters, wildcards, digits
		return s.matches("[[0-9][#][*][+]]*");
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the static Contacts.editView. The caller is the first scroll
		// frame of a pager swipe.
		inputManager.hideSoftInputFromWindow(Contacts.editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private boolean isPlayerUnlocked() {
		PreferenceManager.getDefaultSharedPreferences(this);
		// The result decides the playback profile in createPlaybackOptions and whether onStart
		// starts a foreground service.
		return CallSettings.hasLegacyFlags(this);
	}

	private void onBackClicked(View view) {
		getOnBackPressedDispatcher().onBackPressed();
	}

	@Override
	public Bitmap getArtwork() {
		// Null when the recording has no contact photo.
		return contactPhoto;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt by invalidateOptionsMenu on every page change. Several items share
		// id 1, so onOptionsItemSelected tells them apart by title text.
		menu.add(0, 1, 0, resources.getString(com.solsalia.callrecorder.R.string.settings));
		menu.add(0, 1, 0, resources.getString(com.solsalia.callrecorder.R.string.share)).setIcon(shareIconRes);

		if (viewPager.getCurrentItem() == 0) {
			updateTitleAndIcon();

			menu.add(0, 2, 0, resources.getString(com.solsalia.callrecorder.R.string.comment))
					.setIcon(editActionIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Open with external player
			menu.add(0, 1, 0, resources.getString(com.solsalia.callrecorder.R.string.external_player))
					.setIcon(exportActionIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			// On page 1 the title becomes the edit-comment text and the external player action
			// stays visible; on page 2 the title becomes the bookmarks text.
			if (viewPager.getCurrentItem() == 1) {
				TextView titleView = (TextView) findViewById((R.id.title));
				titleView.setText(com.solsalia.callrecorder.R.string.edit_comment);

				// Open with external player
				menu.add(0, 1, 0, resources.getString(com.solsalia.callrecorder.R.string.external_player))
						.setIcon(exportActionIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				TextView titleView = (TextView) findViewById((R.id.title));
				titleView.setText(com.solsalia.callrecorder.R.string.bookmarks);
			}
		}

		// Loudness dialog menu
		if (audioRouteMonitor != null) {
			audioRouteMonitor.addMenuItem(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		// Free ads
		if (adView != null) {
			// Releases the banner before the player service is unbound.
			adView.destroy();
		}

		if (playerConnection != null) {
			try {
				unbindService(playerConnection);
			} catch (IllegalArgumentException ex) {
				// unbindService throws IllegalArgumentException when the connection is not
				// currently bound; here that is only logged.
				Log.e(TAG, "Failed to unbind service", ex);
			}
		}

		super.onDestroy();
	}

	@Override
	public void onNativeAdLoaded() {
		if (pagerAdapter != null) {
			// The native ad is shown only if the details fragment has been created.
			if (((PlayerPagerAdapter) pagerAdapter).detailsFragment != null) {
				// Notify the fragment that the native ad was loaded.
				((PlayerPagerAdapter) pagerAdapter).detailsFragment.showNativeAd();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent2) {
		super.onNewIntent(intent2);

		setIntent(intent2);
		// The field must change too, because getDisplayTitle and PlayItem.getSubtitle read extras
		// from it.
		intent = intent2;

		// Reload adapter if recordingID or isClip changed
		int prevRecordingId = recordingId;
		boolean prevIsClip = isClip;

		recordingId = intent2.getIntExtra("id", 0);
		filePath = ServiceUtil.expandSdcardPath(intent2.getStringExtra("filepath"));
		durationSeconds = intent2.getIntExtra("duration", -1);
		displayName = intent2.getStringExtra("name");
		phoneNumber = intent2.getStringExtra("phoneNumber");
		isClip = intent2.getBooleanExtra("is_clip", false);
		createMediaInfo();

		if (audioSeekBar != null) {
			audioSeekBar.reset();
		}

		View playbackLayout = findViewById(R.id.playbackLayout);
		View editLayout = findViewById(R.id.editLayout);
		if ((playbackLayout != null) && (editLayout != null)) {
			playbackLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
		}

		// The database is picked again because the new intent may switch between clip and
		// recording.
		db = CallDatabase.create(this, isClip);

		if ((callRecording == null) || callRecording.getId() != recordingId
				|| callRecording.isRanked() != isClip) {
			// Initialize call recording
			db.openReadable();
			try {
				callRecording = db.getRecording(recordingId);
				// onNewIntent already runs on the main thread, so runOnUiThread runs the update at
				// once, before the database is closed.
				this.runOnUiThread(() -> notifyRecordingUpdated());
			} finally {
				db.closeDb();
			}
		}

		if (editButton != null) {
			if (CallSettings.isAtLeastMarshmallow()
					&& ClipExporter.isExportable(callRecording.getPath()) && !isClip) {
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.GONE);
			}
		}

		// Only a different recording reloads the picture, resets the stage, and forces a new
		// playback. If the service is not bound yet, onServiceConnected starts playback instead.
		if ((prevRecordingId != recordingId) || (prevIsClip != isClip)) {
			// Load contact image (thumbnail)
			loadContactImage();
			ServiceUtil.setSrModelStage(0);
			if (playerConnection != null) {
				startPlayback(true);
			}
		}
	}

	public boolean isShareEnabled() {
		// Always returns true.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The home button pauses playback and then closes the activity.
		if (itemId == android.R.id.home) {
			pausePlayer();
			finish();
		} else if (item.getTitle().equals(resources.getString(com.solsalia.callrecorder.R.string.settings))) {
			Intent intent = ServiceUtil.createPlayerPrefsIntent(this);

			startActivity(intent);
		} else if (item.getTitle().equals(resources.getString(com.solsalia.callrecorder.R.string.comment))) {
			viewPager.setCurrentItem(1, true);
		} else if (item.getTitle().equals(resources.getString(com.solsalia.callrecorder.R.string.external_player))) {
			ServiceUtil.openWithExternalPlayer(this, filePath);
		} else if (item.getTitle().equals(resources.getString(com.solsalia.callrecorder.R.string.share))) {
			// Shares the single recording path together with its extra info and group key.
			List<String> paths = new LinkedList<String>();
			paths.add(callRecording.getPath());
			ServiceUtil.shareRecordings(this, callRecording.getExtraInfo(), callRecording.getGroupKey(), paths);

		} else if ((audioRouteMonitor != null) && item.getTitle().toString().equals((resources
				.getString(com.solsalia.callrecorder.R.string.loudness_level)))) {
			if (!audioRouteMonitor.isVolumeMax()) {
				audioRouteMonitor.maximizeVolume();
			}
			audioRouteMonitor.showLoudnessWarning(false);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Update the play button
		if (editButton != null) {
			primaryPlayButton.setImageResource(R.drawable.ic_big_play);
			secondaryPlayButton.setImageResource(R.drawable.ic_big_play);
		} else {
			primaryPlayButton.setImageResource(playIconRes);
		}

		// Save bookmarks, if any changed
		PlayerPagerAdapter pagerAdapter2 = ((PlayerPagerAdapter) pagerAdapter);
		// Bookmarks are synced only if they changed since the last onResume, which clears the
		// mark.
		if ((pagerAdapter != null) && (pagerAdapter2.bookmarksFragment != null)
				&& pagerAdapter2.bookmarksFragment.isBookmarksChanged()) {
			// Save edited data
			CallSettings.updateAndSync(this, db, recordingId);
		}

		ServiceUtil.ignoreAudioSetting(this, audioManager, true);

		// Neutralize audio routing receiver, so that changes in audio
		// routing don't propagate to this activity.
		if (audioRouteMonitor != null) {
			// Must stay paired with register in onResume.
			audioRouteMonitor.unregister();
		}

		if (playerConnection != null) {
			playerConnection.getControls().pause();
		}

		if (converterConnection != null) {
			unbindService(converterConnection);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ImageButton replayButton = editReplayButton;
		ImageButton forwardButton = editForwardButton;

		// Check whether we are in edit mode
		if ((replayButton != null) && (forwardButton != null)) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Display the replay and forward buttons next to
				// the seek bar
				replayButton.setVisibility(View.VISIBLE);
				forwardButton.setVisibility(View.VISIBLE);

			} else {
				replayButton.setVisibility(View.GONE);
				forwardButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		// Ignore all new call notifications when the call player
		// displays.
		RecordingNotification.getInstance().cancelNewCallNotification(this);
		
		super.onResume();

		PlayerPagerAdapter pagerAdapter2 = ((PlayerPagerAdapter) pagerAdapter);
		if ((pagerAdapter != null) && (pagerAdapter2.bookmarksFragment != null)) {
			// Clears the mark set by seekToPosition after a bookmark insert.
			pagerAdapter2.bookmarksFragment.setBookmarksChanged(false);
		}

		ServiceUtil.ignoreAudioSetting(this, audioManager, true);

		if (audioRouteMonitor != null) {
			// Monitor audio connections(i.e. bluetooth, wired headset)
			audioRouteMonitor.register();
		}

		// Paired with the unbindService call in onPause, so the converter binder exists only while
		// the activity is resumed.
		bindService(new Intent(this, ConverterService.class), converterConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startCount++;

		Intent mPlayIntent = new Intent(this, PlayerService.class);
		// The listener is set before binding, so reports reach this activity as soon as the
		// service connects.
		playerConnection.setListener(this);

		// API levels above O_MR1 mean Android 9 and later. There the service is started in the
		// foreground only when the player is unlocked; it is bound in every case.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) && isPlayerUnlocked()) {
			startForegroundService(mPlayIntent);
		}

		bindService(mPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (playerConnection != null) {
			playerConnection.getControls().seekTo(seekBar.getProgress());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The position and UI are reset on the main thread. The equalizer below is
				// released at once, on the calling thread.
				positionMs = 0;
				seekBar.setProgress(0);
				callProgressText.setText(ServiceUtil.formatDuration(0L));
				if (editButton != null) {
					primaryPlayButton.setImageResource(R.drawable.ic_big_play);
					secondaryPlayButton.setImageResource(R.drawable.ic_big_play);
				} else {
					primaryPlayButton.setImageResource(playIconRes);
				}
			}
		});
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
	}

	@Override
	public void onPlaybackInfo(PlaybackInfo info) {
		// The player reports milliseconds.
		positionMs = info.getPosition();

		int duration = info.getDuration();
		// Example: with durationSeconds at -1, a report of 83000 is written and stored, so later
		// reports of 83000 skip the database. If SQLiteException is thrown, the field keeps its
		// old value and the next report tries again.
		if ((duration != durationSeconds) && (duration > 0)) {
			// A local CallDatabase is opened just for this write.
			CallDatabase db = new CallDatabase(this);
			db.openWritable();
			try {
				db.updateDuration(recordingId, duration);
				durationSeconds = duration;
			} catch (SQLiteException e) {
				AdLog.logError("AdvancedPlayerActivity", "updateRecordingDuration", e);
			} finally {
				db.closeDb();
			}
		}

		// If there is a pending seek request, apply it now.
		if (pendingSeekPosition > -1) {
			if (playerConnection != null) {
				PlaybackController player = playerConnection.getControls();
				if (player != null) {
					player.seekTo(pendingSeekPosition);
				}
			}
			pendingSeekPosition = -1;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int duration = info.getDuration();
				// The seek bar max is in milliseconds. The editor's AudioInfo is rebuilt only when
				// the reported duration changes.
				if (seekBar.getMax() != duration) {
					seekBar.setMax(duration);
					if (audioSeekBar != null) {
						AudioInfo audioInfo = new AudioInfo();
						audioInfo.setDuration(duration);
						audioSeekBar.setAudioInfo(audioInfo);
					}

				}
				seekBar.setProgress(info.getPosition());
				durationText.setText(ServiceUtil.formatDuration(info.getDuration()));
				callProgressText.setText(ServiceUtil.formatDuration(info.getPosition()));
			}
		});
	}

	@Override
	public void onSeekRequested(int position) {
		// While the player is idle the position is kept and the item is handed over; the seek runs
		// on the next info report. While playing, it seeks at once.
		if (playerConnection != null) {
			PlaybackController player = playerConnection.getControls();
			if (player != null) {
				if (!player.isPlaying()) {
					pendingSeekPosition = position;
					attachMediaSession();
				} else {
					player.seekTo(position);
				}
			}
		}
	}

	@Override
	public void onPlayerStateChanged(int state) {
		// State 0 resets the position and shows the play icon; 1 enables the bar and shows pause;
		// 2 enables the bar and shows play. Other values are ignored.
		switch (state) {

			case 0:
				positionMs = 0;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekBar.setProgress(0);
						if (editButton != null) {
							primaryPlayButton.setImageResource(R.drawable.ic_big_play);
							secondaryPlayButton.setImageResource(R.drawable.ic_big_play);
						} else {
							primaryPlayButton.setImageResource(playIconRes);
						}
					}
				});

				break;

			case 1:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekBar.setEnabled(true);
						if (editButton != null) {
							primaryPlayButton.setImageResource(R.drawable.ic_big_pause);
							secondaryPlayButton.setImageResource(R.drawable.ic_big_pause);
						} else {
							primaryPlayButton.setImageResource(pauseIconRes);
						}
					}
				});

				break;

			case 2:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekBar.setEnabled(true);
						if (editButton != null) {
							primaryPlayButton.setImageResource(R.drawable.ic_big_play);
							secondaryPlayButton.setImageResource(R.drawable.ic_big_play);
						} else {
							primaryPlayButton.setImageResource(playIconRes);
						}
						if (CallSettings.isAtLeastMarshmallow()) {
							ClipExporter.isExportable(filePath);
						}
					}
				});
				break;
		}
	}

	@Override
	public boolean isAttached() {
		// Reports attached until the activity is destroyed.
		return !isDestroyed();
	}

	@Override
	public void onLoudnessDialogResult(int result) {
		if (audioRouteMonitor != null) {
			// The monitor stores the chosen stage and releases its one-dialog guard.
			audioRouteMonitor.onDialogResult(result);
		}
	}

	/**
	 * Passed to LoudnessDialog as its player. Only isPlaying and setVolume do work: they ask the
	 * player service whether it is playing and forward the stage as setPosition. Every other
	 * method does nothing or returns a fixed value.
	 */
	private AudioPlayer loudnessListener = new AudioPlayer() {

		@Override
		public void start() {
		}

		@Override
		public void stop() {
		}

		@Override
		public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {

		}

		@Override
		public void setDataSource2(String filepath) {

		}

		@Override
		public void release() {

		}

		@Override
		public void reset() {

		}

		@Override
		public void pause() {

		}

		@Override
		public boolean prepare() {
			return false;
		}

		@Override
		public boolean isCustomDecoder() {
			return true;
		}

		@Override
		public boolean isPlaying() {
			if (playerConnection != null) {
				return playerConnection.getControls().isPlaying();
			}
			return false;
		}

		@Override
		public int getDuration() {
			return 0;
		}

		@Override
		public int getPosition() {
			return 0;
		}

		@Override
		public void seekTo(int pos) {

		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}

		@Override
		public void setVolume(int position) {
			if (playerConnection != null) {
				playerConnection.getControls().setPosition(position);
			}
		}
	};

	boolean startPlayback(boolean canBoost) {
		// Example traces: a first launch without "continue" and startCount 1 starts new playback;
		// a notification intent with "continue" resumes; a later start with startCount 2 and no
		// "continue" does nothing. Only the first path returns true.
		boolean status = false;
		// Start a new playback when forced, or on an early start that doesn't continue a running one.
		if ((
				(intent != null)
						&& !intent.hasExtra("continue") && (startCount < 2)
		) || canBoost
		) {
			PlaybackController controller = playerConnection.getControls();
			controller.setProfile(createPlaybackOptions());
			// Boost is enabled only when no route monitor exists, that is, when the custom player
			// is not configured.
			controller.setBoostEnabled(audioRouteMonitor == null);
			// Ensure playback is stopped
			controller.stop();
			// Ensure we are playing a new file.
			String activeFilePath = controller.getFilePath();
			// The stage resets to 0 only when the player holds a different file; the same file
			// keeps its stage.
			if ((activeFilePath == null) || !activeFilePath.equals(mediaInfo.getFilePath())) {
				ServiceUtil.setSrModelStage(0);
			}
			controller.setPosition(ServiceUtil.getSrModelStage());
			// Start playback
			controller.play(mediaInfo);
			status = true;
		} else if ((intent != null) && intent.hasExtra("continue")) {
			PlaybackController controller = playerConnection.getControls();
			controller.setProfile(createPlaybackOptions());
			controller.resume();
		}
		return status;
	}

	boolean resumePlayback() {
		// Called from the service connection callback, so a reconnect never forces a new playback
		// by itself.
		return startPlayback(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (audioRouteMonitor != null) {
			// Intercept volume up/down events while audio is playing; at max volume
			// present the loudness warning message
			if ((playerConnection != null) && playerConnection.getControls().isPlaying()) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
					// Volume up at maximum opens the warning and consumes the key if it opened.
					// Below maximum, the key passes on and the stage resets to 0.
					if (audioRouteMonitor.isVolumeMax()) {
						// Show loudness warning
						boolean showing = audioRouteMonitor.showLoudnessWarning(true);
						if (showing) {
							return true;
						}
					} else {
						ServiceUtil.setSrModelStage(0);
					}
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
					// Volume down shows the warning only when a stage above 0 is active at maximum
					// volume; otherwise the stage resets to 0.
					if ((ServiceUtil.getSrModelStage() > 0) && audioRouteMonitor.isVolumeMax()) {
						// Show loudness warning
						boolean showing = audioRouteMonitor.showLoudnessWarning(true);
						if (showing) {
							return true;
						}
					} else {
						ServiceUtil.setSrModelStage(0);
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// callRecording must be loaded before PlayerPagerAdapter and loadContactImage run, because
		// both use it.
		super.onCreate(savedInstanceState);

		// Hide software keyboard initially
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		intent = getIntent();

		isClip = intent.getBooleanExtra("is_clip", false);

		this.db = CallDatabase.create(this, isClip);

		// This preference decides, near the end of onCreate, whether the AudioRouteMonitor is
		// created.
		boolean usingCustomPlayer = ServiceUtil.getStringPref(this, "audio-player-impl", "")
				.equals("player-custom");

		// Setup service connection
		playerConnection = new PlayerServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The base class is called first so the controls exist when resumePlayback uses
				// them. Each bind in onStart ends here again, and startCount then limits restarts.
				super.onServiceConnected(name, service);
				resumePlayback();
			}
		};

		// Import theme-dependent settings.
		// Resolve the resources ID to resource value.
		int[] attrsArray = { R.attr.editActionIcon, // 0
				R.attr.exportActionIcon, // 1
				R.attr.playerPauseIcon, // 2
				R.attr.playerPlayIcon, // 3
				R.attr.shareIcon24dp, // 4
		};
		// Attributes are read back by index in the order of attrsArray. A missing attribute gives
		// 0.
		TypedArray ta = this.getTheme().obtainStyledAttributes(attrsArray);
		editActionIconRes = ta.getResourceId(0, 0);
		exportActionIconRes = ta.getResourceId(1, 0);
		pauseIconRes = ta.getResourceId(2, 0);
		playIconRes = ta.getResourceId(3, 0);
		shareIconRes = ta.getResourceId(4, 0);

		setContentView(R.layout.player_wrapped);
		
		// Set up the toolbar
		ServiceUtil.applyToolbarDefault(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ImageButton backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(v -> onBackClicked(v));

		recordingId = intent.getIntExtra("id", 0);
		filePath = intent.getStringExtra("filepath");
		filePath = ServiceUtil.expandSdcardPath(filePath);
		durationSeconds = intent.getIntExtra("duration", -1);
		displayName = intent.getStringExtra("name");
		phoneNumber = intent.getStringExtra("phoneNumber");

		resources = getResources();

		// Retrieve the audio manager.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Get the recording object from the database
		db.openReadable();
		try {
			callRecording = db.getRecording(recordingId);
		} finally {
			db.closeDb();
		}

		pagerAdapter = new PlayerPagerAdapter(
				getSupportFragmentManager(), this, callRecording);
		viewPager = (ViewPager) findViewById(R.id.pagerPlayer);
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one, so none of pages 0 to 2 is
		// destroyed by swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Hide the keyboard when page is scrolled
				synchronized (pageLock) {
					// onPageScrolled fires on every frame. The flag limits the keyboard hide to
					// once per swipe, until onPageSelected clears it for page 0 or 2.
					if (!pageChangeHandled) {
						pageChangeHandled = true;
						hideKeyboard();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int position) {

				// Toggle ad visibility while sliding
				final ViewGroup adContainer = (ViewGroup) findViewById(R.id.adMobView);
				// State 0 is the idle scroll state, reached when a swipe settles.
				if (position == 0) {
					if (viewPager.getCurrentItem() == 0) {
						// On the first page, hide the banner unless the intro screen is still needed.
						if (!ServiceUtil.needsIntroScreen(AdvancedPlayerActivity.this)) {
							adContainer.setVisibility(View.GONE);
						}
					} else {
						// Other pages show the banner.
						adAllowed = false;
						adContainer.setVisibility(View.VISIBLE);
					}

				}

			}

			@Override
			public void onPageSelected(int position) {
				// Refresh adapters content, required for showing the updated
				// bookmarks data.

				((PlayerPagerAdapter) pagerAdapter).refreshPages();

				if (position == 0) {
					// Show the ad
					if ((adView == null) && !CallSettings.proFlag) {
                            if (ServiceUtil.needsIntroScreen(AdvancedPlayerActivity.this)) {
                                loadAdBanner();
                            }
                        }

				} else {
					if ((adView == null) && !CallSettings.proFlag) {
						if (!ServiceUtil.needsIntroScreen(AdvancedPlayerActivity.this)) {
							loadAdBanner();
						}
					}
				}

				// Rebuilds the page-dependent menu and title.
				invalidateOptionsMenu();

				// Details page?
				if (position == 0) {
					updateTitleAndIcon();
					synchronized (pageLock) {
						pageChangeHandled = false;
					}
				} else if (position == 2) { // Bookmarks
					synchronized (pageLock) {
						pageChangeHandled = false;
					}
				}
			}

		});

		// Passing true draws pages in reverse order.
		viewPager.setPageTransformer(true, new AdPageTransformer());

		callProgressText = (TextView) findViewById(R.id.callProgress);
		durationText = (TextView) findViewById(R.id.recordingDuration);

		// Load the contact picture and title
		loadContactImage();

		// Use the audio seek bar if the layout has one
		audioSeekBar = (AudioSeekBar) findViewById(R.id.audioSeekBar);

		// A layout without AudioSeekBar uses a plain bar found by the name "seekBarPlayer"; with
		// AudioSeekBar its inner bar is used. Either way all seeking goes through seekBar.
		if (audioSeekBar == null) {
			seekBar = (SeekBar) findViewById(getResources().getIdentifier("seekBarPlayer", "id",
					getPackageName()));
		} else {
			seekBar = audioSeekBar.getSeekBar();

		}

		seekBar.setOnSeekBarChangeListener(this);

		// Set play/pause listeners on ui buttons
		primaryPlayButton = (ImageButton) findViewById(R.id.btnPlay);
		secondaryPlayButton = (ImageButton) findViewById(R.id.playButton);

		View.OnClickListener playButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachMediaSession();
			}
		};

		primaryPlayButton.setOnClickListener(playButtonListener);

		db.openReadable();
		try {
			if (editButton != null) {
				if (CallSettings.isAtLeastMarshmallow()
						&& ClipExporter.isExportable(callRecording.getPath()) && !isClip) {
					secondaryPlayButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}
			}
		} finally {
			db.closeDb();
		}

		ImageButton bookmarkButton = (ImageButton) findViewById(R.id.bookmarkButton);

		if (bookmarkButton != null) {
			bookmarkButton.setOnClickListener(v -> onBookmarkClicked(v));
		}

		// Set click events for edit/clip mode
		if (CallSettings.isAtLeastMarshmallow()
				&& ClipExporter.isExportable(callRecording.getPath())) {
			secondaryPlayButton.setOnClickListener(playButtonListener);
			// Set click events for replay, forward, edit and the
			// edit mode buttons.
			ImageButton replayButton = (ImageButton) findViewById(R.id.replayButton);
			View.OnClickListener rewindListener = v -> onReplayClicked(v);
			// The same replay and forward listeners serve both the playback buttons and the
			// edit-mode buttons.
			replayButton.setOnClickListener(rewindListener);

			ImageButton forwardButton = (ImageButton) findViewById(R.id.forwardButton);
			View.OnClickListener forwardListener = v -> onForwardClicked(v);
			forwardButton.setOnClickListener(forwardListener);

			editButton = (ImageButton) findViewById(R.id.editButton);
			editButton.setOnClickListener(v -> onEditClicked(v));
			if (!CallSettings.isAtLeastMarshmallow()
					|| !ClipExporter.isExportable(callRecording.getPath())
					|| isClip) {
				editButton.setVisibility(View.GONE);
			}

			editForwardButton = (ImageButton) findViewById(R.id.editForwardButton);
			editForwardButton.setOnClickListener(forwardListener);

			editReplayButton = (ImageButton) findViewById(R.id.ediReplayButton);
			editReplayButton.setOnClickListener(rewindListener);

			ImageButton gotoStartButton = (ImageButton) findViewById(R.id.gotoStartButton);
			gotoStartButton.setOnClickListener(v -> onGotoStartClicked(v));

			ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
			closeButton.setOnClickListener(v -> onCloseEditClicked(v));

			ImageButton cutButton = (ImageButton) findViewById(R.id.cutButton);
			cutButton.setOnClickListener(v -> onCutClicked(v));

			ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
			saveButton.setOnClickListener(v -> onSaveClipClicked(v));
		}

		if (new LayoutResolver(this).isSmallScreen()) {
			// Pan the window instead of resizing it when the keyboard shows
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		// Specifically use the music stream because this is playback mode.
		// This control is used when the volume keys are pressed.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// mediaInfo must exist before the service connects, because startPlayback reads its file
		// path. Binding happens in onStart, after onCreate has finished.
		createMediaInfo();

		// The loudness monitor is only used with the custom player.
		if (usingCustomPlayer) {
			audioRouteMonitor = new AudioRouteMonitor();
		}

		OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// From page 0, back stops playback and closes the activity; from any other page it
				// returns to page 0.
				int currentIndex = viewPager.getCurrentItem();

				if (currentIndex <= 0) {
					// Finish the AdvancedPlayerActivity and return to the activity that started it.
					try {
						stopPlayer();
						AdvancedPlayerActivity.this.finish();
					} catch (IllegalStateException e) {
						Log.e(TAG, "IllegalStateException in handleOnBackPressed",e);
					}

				} else {
					viewPager.setCurrentItem(0, true);
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(backPressedCallback);
	}
}
