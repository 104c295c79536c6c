/*
 * Plays a single recording named by the launch intent and lets the user bookmark it, cut a range
 * from it and share or save that range. onCreate reads the intent extras, loads the RecordingEntry
 * from CallDatabase, builds a three-page ViewPager and wires the buttons, then calls
 * startPlayback. startPlayback prepares an AudioPlayer and starts a thread that, once a second,
 * copies the playback position into the static currentPosition and posts progressUpdater to the
 * main thread. onPause stops and releases the player, which ends that thread, and the play button
 * builds a new player on the next tap. ConverterService is bound in onResume and unbound in
 * onPause, and its binder is handed to ClipExporter for range exports.
 */
package com.solsalia.callrecordercore.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ClipExporter;
import com.solsalia.callrecordercore.LayoutResolver;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.views.CustomViewPager;

import app.calls.support.AdLog;
import app.calls.support.DisplayUtils;

import ads.AdController;
import ads.AdListener2;
import app.ads.AdFactory;

import app.device.rules.DeviceInfo;

import ui.Contacts;
import ui.ShareListener;

import r1.AudioInfo;

import audio.player.AudioPlayer;
import audio.player.PlayerFactory;

import java.io.IOException;
import java.util.LinkedList;

public class SimplePlayerActivity extends AppCompatActivity implements
		ShareListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
		AdListener2 {

	/**
	 * The settings, share and external-player menu items all use MENU_SETTINGS as their id, so
	 * onOptionsItemSelected tells them apart by title; only the comment item uses MENU_EDIT.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_EDIT = 2;

	/**
	 * Set from the "is_share_mode" extra. When true, the pager is locked, the tabs are hidden,
	 * startPlayback prepares without starting, and every resume shows the edit and share layouts.
	 */
	protected boolean shareMode = false;

	/**
	 * Guarded by pageLock. The first scroll callback of a swipe sets it and hides the keyboard,
	 * and selecting page 0 or 2 clears it again, so the keyboard is hidden once per swipe.
	 */
	private boolean pageSettling = false;

	/**
	 * Static, so it always holds the pager of the most recently created instance.
	 */
	public static CustomViewPager viewPager;
	private RecordingEntry recording;
	private ImageButton playButton, editPlayButton;
	private TextView callProgressView;
	private AudioSeekBar audioSeekBar;
	private AudioInfo audioInfo;
	private ImageButton editButton, editForwardButton, editReplayButton;
	/**
	 * Static fields survive activity recreation within the process and are shared by all
	 * instances, so a recreated activity resumes at the last position. A fresh launch starts at 0.
	 */
	public static int currentPosition;
	/**
	 * Length in milliseconds as reported by the prepared player. It is also used as the seek bar
	 * maximum, so seek bar progress is in milliseconds.
	 */
	private static int duration;
	private SeekBar seekBar;
	private Equalizer equalizer;
	private CallDatabase database = null;
	FragmentPagerAdapter adapter;
	private TextView durationView;
	Resources resources = null;
	Intent intent = null;
	int recordingId = 0;
	String filePath = "";
	/**
	 * Taken from the "duration" extra, with -1 when the extra is absent; startPlayback writes the
	 * measured duration to the database only when it differs from this value.
	 */
	int storedDuration = -1;

	/**
	 * Posted to handler by the progress thread, so the seek bar and time label are only touched on
	 * the main thread.
	 */
	Runnable progressUpdater = null;
	Handler handler = null;
	Thread updateThread = null;

	/**
	 * Holds the drag target when the user releases the seek bar while no player exists; cleared on
	 * completion.
	 */
	private int pendingSeekPosition = 0;

	/**
	 * Set to false when the pager settles on a page other than 0 with the ad shown.
	 * AdPageTransformer hides the ad at most once per such reset and sets this back to true.
	 */
	private boolean adVisible = true;

	protected AudioPlayer audioPlayer;

	private int editIconRes;
	private int pauseIconRes, playIconRes;
	private int exportIconRes;
	private int shareIconRes;
	private AdController adHolder = null;
	/**
	 * From the "is_clip" extra. It selects the database passed to CallDatabase.create and is sent
	 * to every bookmark query as 1 or 0.
	 */
	private boolean isClip = false;
	private Menu optionsMenu = null;
	private AudioManager audioManager = null;
	private SharedPreferences preferences = null;
	private Bitmap contactPhoto = null;

	private String contactKey = null;

	private final Object pageLock = new Object();
	private long lastTimestamp = 0;
	/**
	 * Sequence number passed to ClipExporter; each save or share export uses the current value and
	 * then increments it.
	 */
	private int shareCounter = 0;

	// Handles changes to Converter service
	private ConverterService.LocalBinder converterBinder = null;
	/**
	 * converterBinder stays null until the binding made in onResume connects, and returns to null
	 * if the service disconnects; exports pass along whatever value it holds at click time.
	 */
	private ServiceConnection converterConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			converterBinder = (ConverterService.LocalBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			converterBinder = null;
		}

	};

	
	/**
	 * INVISIBLE keeps the close button's space in the layout, so the controls do not shift when
	 * the seek bar leaves share mode.
	 */
	private void updateCloseButton() {
		View closeButton = findViewById(R.id.closeButton);
		if (audioSeekBar.isShareMode())
			closeButton.setVisibility(View.VISIBLE);
		else
			closeButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Empty hook called at the end of onResume.
	 */
	private void onPlayerResumed() {
	}

	/**
	 * Adding a bookmark.
	 */
	private int addBookmark(boolean unlimitedBookmarks, int currentNumBookmarks, int currentItem) {
		// Uses the shared static position, so the bookmark lands wherever the progress thread or
		// the last seek left playback. Returns the inserted row id, or -1 when nothing was
		// inserted, for example when the limit dialog is shown instead.
		int pos = currentPosition;
		int res = -1;
		boolean exists = false;

		// The duplicate check rounds down to a whole second: at 12345 ms it looks for a bookmark
		// at 12000, so two taps within the same second yield one bookmark.
		database.openWritable();
		try {
			// Look for an existing bookmark within the same second
			exists = database.hasBookmarkAt(recordingId, isClip ? 1 : 0, (pos / 1000) * 1000);

			// With limited bookmarks and exactly two already stored, a new third bookmark is
			// refused and a dialog is shown instead. In the first dialog branch, the completion
			// action lifts the limit through removeBookmark.
			if (!unlimitedBookmarks && currentNumBookmarks == 2 && !exists
					&& !CallSettings.hasLegacyFlags(this)) {
				if (!ServiceUtil.canUseCallRecording(this)) {
					CallSettings.showProgressDialog(this, R.string.redirect_to_rewarded_ad_bookmarks, () -> {
						removeBookmark();
					});
				} else
					CallSettings.showActionDialog(this, R.string.redirect_to_rewarded_ad_bookmarks, recordingId, isClip ? 1 : 0);
			} else if (!exists) {
				res = database
						.insertBookmarkNoComment(recordingId, isClip ? 1 : 0, pos);
				// Flagging the fragment makes onPause push the bookmark change through
				// CallSettings.updateAndSync.
				if (res != -1 && adapter != null) {
					PlayerPagerAdapter playerAdapter = (PlayerPagerAdapter) adapter;
					if (playerAdapter.bookmarksFragment != null)
						playerAdapter.bookmarksFragment.setBookmarksChanged(true);
				}
			}
		} finally {
			database.closeDb();
		}
		// Runs for both inserted and refused bookmarks. res != -1 tells the adapter whether a row
		// was added, and currentItem is the page shown before onBookmarkClicked switches to the
		// bookmarks page.
		if (!exists) {
			((PlayerPagerAdapter) adapter).refreshBookmarks((res != -1), currentItem);
			
		}
		
		return res;
	}

	private void showPlaybackLayout() {
		audioSeekBar.reset();
		
		// In share mode the edit and share layouts stay on screen; only the close button is
		// refreshed.
		if (!shareMode) {
			View playbackLayout = findViewById(R.id.playbackLayout);
			View editLayout = findViewById(R.id.editLayout);
			View shareLayout = findViewById(R.id.shareLayout);
			playbackLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			shareLayout.setVisibility(View.GONE);
		}
		
		updateCloseButton();
	}

	/**
	 * Counts the bookmarks stored for this recording, keyed by id and clip flag, for the limits
	 * applied in onBookmarkClicked and addBookmark.
	 */
	private int getBookmarkCount() {
		int result = 0;

		database.openWritable();
		try {
			result = database.countBookmarks(recordingId, isClip ? 1 : 0);
		} finally {
			database.closeDb();
		}

		return result;
	}

	private int getProgressScale() {
		// Multiplier for seek bar range values.
		return 1000;
	}

	private boolean isPhoneNumber(String value) {

		// The character class accepts digits, '#', '*' and '+', so "+123#" matches, while
		// "030-123" or a contact name does not.
		return value != null && value.matches("[[0-9][#][*][+]]*");
	}

	private void hideKeyboard() {
		// Hides the keyboard opened for the static Contacts.editView; it runs on the first scroll
		// callback of a page swipe.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(Contacts.editView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Removing all limit from bookmarks.
	 */
	private void removeBookmark() {
		// Writes the per-recording unlimited flag rather than deleting anything; onBookmarkClicked
		// reads this flag on the next tap.
		try {
			database.openWritable();
			database.setUnlimitedBookmarks(recordingId, isClip ? 1 : 0);
		} finally {
			database.closeDb();
		}
	}
	
	private void onBackClicked(View v) {
		// Goes through the dispatcher, so the callback registered in onCreate decides between
		// returning to page 0 and finishing.
		getOnBackPressedDispatcher().onBackPressed();
	}
	

	private void onReplayClicked(View v) {
		int position;

		if (audioPlayer == null)
			return;

		// Steps back 10 seconds, clamped at the start: 25000 ms becomes 15000, and 7000 ms becomes
		// 0.
		if (currentPosition < 1000 * 10)
			position = 0;
		else
			position = currentPosition - 1000 * 10;

		try {
			audioPlayer.seekTo(position);
			currentPosition = position;
			seekBar.setProgress(position);
			// While playing, the progress thread refreshes the label within a second, so the label
			// is only set here for a paused player.
			if (!audioPlayer.isPlaying())
				callProgressView.setText(ServiceUtil
						.formatDuration(currentPosition));

		} catch (IllegalStateException e) {
			Log.d("PlayerActivity", "Failed to seek", e);
		}
	}
	
	private void onForwardClicked(View v) {
		// Targets 10 seconds past the shared position, so 5000 ms becomes 15000. The value is only
		// used once a player exists.
		int position = currentPosition + 1000 * 10;

		if (audioPlayer == null)
			return;

		try {
			audioPlayer.seekTo(position);
			currentPosition = position;
			seekBar.setProgress(position);
			if (!audioPlayer.isPlaying())
				callProgressView.setText(ServiceUtil
						.formatDuration(currentPosition));
		} catch (IllegalStateException e) {
			Log.d("PlayerActivity", "Failed to seek", e);
		}
	}
	
	
	private void onBookmarkClicked(View v) {
		boolean unlimitedBookmarks;

		// The hard cap of 30 applies even with the unlimited flag; the flag only lifts the
		// two-bookmark limit checked in addBookmark.
		int currentNumBookmarks = getBookmarkCount();
		unlimitedBookmarks = CallSettings.hasLegacyFlags(this);

		// Legacy flags grant unlimited bookmarks outright; otherwise the per-recording flag
		// written by removeBookmark decides.
		if (!unlimitedBookmarks) {
			database.openReadable();
			try {
				unlimitedBookmarks = database
						.getUnlimitedBookmarks(recordingId, isClip ? 1 : 0) != 0;
			} finally {
				database.closeDb();
			}
		}

		if (currentNumBookmarks >= 30)
			Toast
					.makeText(
							this,
							getResources()
									.getString(
											R.string.reached_maximum_amount_of_bookmarks),
							Toast.LENGTH_LONG).show();
		else {
			findViewById(R.id.Player);
			
			// After the attempt, the pager moves to page 2, which onCreateOptionsMenu titles as
			// the bookmarks page.
			addBookmark(unlimitedBookmarks, currentNumBookmarks, viewPager.getCurrentItem());
			viewPager.setCurrentItem(2, true);
		}
		
	}
	
	private void onEditClicked(View v) {
		// Screen-on is dropped because playback is paused before the edit layout replaces the
		// playback controls.
		findViewById(R.id.viewPlayer).setKeepScreenOn(false);

		// Stop playback if currently playing.
		if ((audioPlayer != null) && audioPlayer.isPlaying())
			pausePlayback();

		audioSeekBar.applyProgress();
		showEditLayout();
	}

	private void onGotoStartClicked(View v) {
		if (audioPlayer == null)
			return;

		// Jumps to the start of the selected range. A negative start, as when no range is set,
		// becomes 0, and nothing happens when the position already equals the range start.
		if ((audioSeekBar != null)
				&& (audioSeekBar.getRangeStart() != currentPosition)) {
			int position = audioSeekBar.getRangeStart();

			if (position < 0)
				position = 0;

			try {
				audioPlayer.seekTo(position);
				currentPosition = position;
				seekBar.setProgress(position);
				if (!audioPlayer.isPlaying())
					callProgressView.setText(ServiceUtil
							.formatDuration(currentPosition));
			} catch (IllegalStateException e) {
				Log.d("PlayerActivity", "Failed to seek", e);
			}
		}
	}
	
	private void onCloseClicked(View v) {
		showPlaybackLayout();
		
	}

	private void onCutClicked(View v) {
		// Stop playback if currently playing.
		if ((audioPlayer != null) && audioPlayer.isPlaying())
			pausePlayback();

		// Same steps as onEditClicked, except that it stays in the current layout and only
		// refreshes the close button.
		audioSeekBar.applyProgress();
		updateCloseButton();
		
	}

	private void onSaveClicked(View v) {
		if (recording == null)
			return;

		// Outside share mode, an unset range (both ends negative) means there is nothing to
		// export. In share mode, the same state shares the whole recording file without
		// conversion.
		if (!shareMode && (audioSeekBar.getRangeStart() < 0)
				&& (audioSeekBar.getRangeEnd() < 0))
			return;

		// Share unchanged original clip
		if (shareMode && (audioSeekBar.getRangeStart() < 0)
				&& (audioSeekBar.getRangeEnd() < 0)) {
			LinkedList<String> list = new LinkedList<>();

			list.add(recording.getPath());
			ServiceUtil.shareRecordings(this, recording.getExtraInfo(),
					recording.getGroupKey(), list);

			return;
		}

		// Export clip
		ClipExporter clipExporter = new ClipExporter(this, recording);

		// The export reads from the expanded path taken from the intent, which is the same file
		// the player opened.
		clipExporter.setFilePath(filePath);

		// Save file to external storage
		int scale = getProgressScale();
		// Range values are multiplied by getProgressScale. A range start of 12 becomes 12000.
		// shareCounter++ passes the current count and
		// then increments it, so successive exports get 0, 1, 2 and so on.
		clipExporter.export(converterBinder,
				audioSeekBar.getRangeStart() * scale,
				audioSeekBar.getRangeEnd() * scale, shareCounter++,
				ServiceUtil.getSrModelStage(), true);
	}
	

	/**
	 * Same flow as onSaveClicked; the two differ only in the final export argument, which is false
	 * here and true when saving.
	 */
	private void onShareClicked(View v) {
		if (recording == null)
			return;

		if (!shareMode && (audioSeekBar.getRangeStart() < 0)
				&& (audioSeekBar.getRangeEnd() < 0))
			return;

		if (shareMode && (audioSeekBar.getRangeStart() < 0)
				&& (audioSeekBar.getRangeEnd() < 0)) {
			LinkedList<String> list = new LinkedList<>();

			list.add(recording.getPath());
			ServiceUtil.shareRecordings(this, recording.getExtraInfo(),
					recording.getGroupKey(), list);

			return;
		}

		ClipExporter clipExporter = new ClipExporter(this, recording);

		clipExporter.setFilePath(filePath);

		int scale = getProgressScale();
		clipExporter.export(converterBinder,
				audioSeekBar.getRangeStart() * scale,
				audioSeekBar.getRangeEnd() * scale, shareCounter++,
				ServiceUtil.getSrModelStage(), false);
	}


	private void pausePlayback() {
		// editButton is assigned only inside the Marshmallow block of onCreate, so its presence
		// selects the large play icon on both play buttons; otherwise the themed play icon is
		// used.
		if (editButton != null) {
			playButton.setImageResource(R.drawable.ic_big_play);
			editPlayButton.setImageResource(R.drawable.ic_big_play);
		} else
			playButton.setImageResource(playIconRes);

		findViewById(R.id.viewPlayer).setKeepScreenOn(false);

		try {
			audioPlayer.pause();
		} catch (IllegalStateException e) {
			// A pause in an invalid player state is logged, and the icon stays switched to play.
			Log.d("PlayerActivity", "Pause Failed", e);
		}
	}

	private void updateContactInfo() {
		// Reads the launch extras each time, so the header is rebuilt from the same intent
		// whenever page 0 or the menu refreshes it.
		String name = intent.getStringExtra("name");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		Bitmap bitmap;
		int callType = intent.getIntExtra("call_type", 0);
		int recordingMode = intent.getIntExtra("recordingmode", 0);
		AppCompatImageView imageView = findViewById(R.id.icon);
		TextView titleView = findViewById(R.id.title);

		if (contactKey != null && contactKey.length() > 0) {

			// The rounded photo is requested at 40 dp converted to pixels for the current display
			// density.
			bitmap = RecordingEntry.getRoundedContactPhotoCached(contactKey,
					getBaseContext(), (int) DisplayUtils.dpToPx(this, 40.0F),
					false);
		} else
			bitmap = null;

		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			imageView.setImageDrawable(drawable);
		} else {
			// Without a photo, source-three recordings get the voice-recording icon and all others
			// get the person icon.
			if (recording.isSourceThree()) {
				imageView
						.setImageResource(R.drawable.ic_voice_recording_dark_40dp);
			} else {
				imageView.setImageResource(R.drawable.ic_person_40dp);
			}
		}

		// Title precedence: the contact name (skipped for source-three recordings), then a value
		// that passes isPhoneNumber, then the display title for source-three recordings, then a
		// title built from the recording mode and call type.
		if (!name.equals("") && !recording.isSourceThree()) {
			titleView.setText(name);
		} else if (isPhoneNumber(phoneNumber)) {
			titleView.setText(phoneNumber);
		} else {
			String title = Contacts.getDisplayTitle();

			if (recording.isSourceThree() && title != null && title.length() > 0)
				titleView.setText(title);
			else {
				titleView.setText(ServiceUtil.getRecordingTitle(this,
						recordingMode, callType));
			}
		}

		// Share mode replaces whichever title was chosen above.
		if (shareMode)
			titleView.setText(R.string.cut_and_share);

	}

	private void applyEditModeTheme() {
		// Colors the toolbar with the theme's edit_mode_color. It is called from showEditLayout
		// and again after configuration changes, so the color is reapplied whenever either runs.
		if (shareMode) {
			// Apply theme colors only in edit mode
			Resources.Theme theme = getTheme();
			TypedValue editModeColorAttr = new TypedValue();
			theme.resolveAttribute(R.attr.edit_mode_color, editModeColorAttr, true);
			int actionBarBackground = editModeColorAttr.resourceId;
			Toolbar toolbar = findViewById(R.id.toolbar);
			
			toolbar.setBackgroundResource(actionBarBackground);
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TypedArray theme;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The attribute order fixes the indices read below: 0 edit, 1 export, 2 pause, 3 play, 4
		// share. An attribute missing from the theme yields resource id 0.
		theme = getTheme().obtainStyledAttributes(
				new int[] { R.attr.editActionIcon, R.attr.exportActionIcon,
						R.attr.playerPauseIcon, R.attr.playerPlayIcon,
						R.attr.shareIcon24dp });
		
		editIconRes = theme.getResourceId(0, 0);
		exportIconRes = theme.getResourceId(1, 0);
		pauseIconRes = theme.getResourceId(2, 0);
		playIconRes = theme.getResourceId(3, 0);
		shareIconRes = theme.getResourceId(4, 0);

		setContentView(R.layout.player_wrapped);

		ServiceUtil.applyToolbarDefault(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		intent = getIntent();
		recordingId = intent.getIntExtra("id", 0);
		// Only a fresh launch resets the static position; a recreated activity keeps it, and
		// startPlayback seeks there.
		if (savedInstanceState == null)
			currentPosition = 0;
		filePath = intent.getStringExtra("filepath");
		filePath = ServiceUtil.expandSdcardPath(filePath);
		storedDuration = intent.getIntExtra("duration", -1);

		isClip = intent.getBooleanExtra("is_clip", false);
		shareMode = intent.getBooleanExtra("is_share_mode", false);
		// The recording must be loaded before the adapter is built, because the adapter receives
		// it.
		database = CallDatabase.create(this, isClip);

		if (isClip)
			ServiceUtil.setSrModelStage(0);

		resources = getResources();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		database.openReadable();
		try {
			recording = database.getRecording(recordingId);
		} finally {
			database.closeDb();
		}

		adapter = new PlayerPagerAdapter(getSupportFragmentManager(), this, recording);

		handler = new Handler();
		viewPager = findViewById(R.id.pagerPlayer);
		viewPager.setAdapter(adapter);
		// Pages within three positions of the current one stay attached instead of being recreated
		// on each swipe.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionPixelOffset) {
				synchronized (pageLock) {
					if (!pageSettling) {
						pageSettling = true;
						hideKeyboard();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Ad loading needs no controller yet and no pro flag. Page 0 starts ads only while
				// the intro screen is still needed; any other page starts them only when it is
				// not.
				if (position == 0) {

					if (adHolder == null && !CallSettings.proFlag
							&& ServiceUtil.needsIntroScreen(SimplePlayerActivity.this))
						initAds();

				} else if (adHolder == null && !CallSettings.proFlag
						&& !ServiceUtil.needsIntroScreen(SimplePlayerActivity.this)) {
					initAds();
				}

				// The menu is rebuilt because onCreateOptionsMenu chooses its items by the current
				// page.
				invalidateOptionsMenu();
				((PlayerPagerAdapter) adapter).refreshPages();

				// Show the title in the action bar
				if (position == 0) {
					updateContactInfo();

					synchronized (pageLock) {
						pageSettling = false;
					}
				} else if (position == 2) {

					synchronized (pageLock) {
						pageSettling = false;
					}
				}
			};

			@Override
			public void onPageScrollStateChanged(int position) {
				View adView = findViewById(R.id.adMobView);

				// State 0 is the pager's idle state. On page 0 the ad view is hidden unless the
				// intro screen is needed; on other pages it is shown and adVisible is cleared, so
				// AdPageTransformer can hide it later.
				if (position == 0)
					if (viewPager.getCurrentItem() == 0) {
						if (!ServiceUtil.needsIntroScreen(SimplePlayerActivity.this))
							adView.setVisibility(View.GONE);
					} else {
						adVisible = false;
						adView.setVisibility(View.VISIBLE);
					}

			};
		});

		// Passing true draws the pages in reverse order while they are transformed.
		viewPager.setPageTransformer(true, new AdPageTransformer());

		// Show the edit controls only for supported files
		database.openReadable();

		try {
			if (editButton != null) {
				if (CallSettings.isAtLeastMarshmallow()
						&& ClipExporter.isExportable(recording.getPath()) && !isClip) {
					editPlayButton.setVisibility(View.VISIBLE);
				} else
					editButton.setVisibility(View.GONE);
			}
		} finally {
			database.closeDb();
		}

		((ImageButton) findViewById(R.id.backButton))
				.setOnClickListener(v -> onBackClicked(v));

		callProgressView = findViewById(R.id.callProgress);
		durationView = findViewById(R.id.recordingDuration);
		// contactKey keys both the cached photo lookups below and the header photo in
		// updateContactInfo.
		contactKey = intent == null ? "" : intent.getExtras().getString(
				"contactkey");

		ImageView contactImage = findViewById(R.id.contactImage);
		View contentView = findViewById(R.id.playerContentArea);

		if (contactKey != null && !contactKey.isEmpty()) {
			contactPhoto = RecordingEntry.getContactPhotoCached(contactKey,
					getBaseContext(), 2, false);

			RecordingEntry.getContactPhoto(contactKey, getBaseContext(), 1);
		}

		if (contactPhoto != null) {
			// The contact photo, blurred with radius 50, becomes the background of the player
			// content area.
			DisplayUtils.setBackground(this, contentView, DisplayUtils.blur(contactPhoto, 50));
		}

		audioSeekBar = findViewById(R.id.audioSeekBar);
		// Layouts without an AudioSeekBar supply a plain seek bar, which is looked up by its
		// resource name.
		if (audioSeekBar == null) {
			seekBar = findViewById(getResources().getIdentifier(
					"seekBarPlayer", "id", getPackageName()));
		} else {
			seekBar = audioSeekBar.getSeekBar();
		}

		// Only onStopTrackingTouch acts on these callbacks, so seeking happens when the thumb is
		// released.
		seekBar.setOnSeekBarChangeListener(this);

		playButton = (ImageButton) findViewById(R.id.btnPlay);
		View.OnClickListener playListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both the playback and the edit play buttons, toggling the
				// same player.
				if ((audioPlayer != null) && audioPlayer.isPlaying()) {
					pausePlayback();
				} else {
					if (editButton != null) {
						playButton.setImageResource(R.drawable.ic_big_pause);
						editPlayButton.setImageResource(R.drawable.ic_big_pause);
					} else
						playButton.setImageResource(pauseIconRes);

					findViewById(R.id.viewPlayer).setKeepScreenOn(true);

					if (audioPlayer != null) {
						try {
							// Seeking to the shared position first resumes where the progress
							// thread or the last seek left off.
							audioPlayer.seekTo(currentPosition);
							audioPlayer.start();
						} catch (IllegalStateException e) {
							// A player in an invalid state is discarded, and a fresh one is
							// prepared and started through startPlayback.
							audioPlayer.release();
							audioPlayer = null;

							// Now restart playback
							startPlayback();
						}
					} else {
						// Now start playback
						startPlayback();

					}
				}
			}
		};

		playButton.setOnClickListener(playListener);

		// Add additional buttons if enabled
		if (CallSettings.isAtLeastMarshmallow()) {

			// Replay button
			ImageButton replayButton = (ImageButton) findViewById(R.id.replayButton);
			View.OnClickListener replayListener = v -> onReplayClicked(v);
			
			replayButton.setOnClickListener(replayListener);

			// Forward button
			ImageButton forwardButton = (ImageButton) findViewById(R.id.forwardButton);
			View.OnClickListener forwardListener = v -> onForwardClicked(v);
			
			forwardButton.setOnClickListener(forwardListener);

			// Bookmark button
			ImageButton bookmarkButton = (ImageButton) findViewById(R.id.bookmarkButton);

			bookmarkButton.setOnClickListener(v -> onBookmarkClicked(v));

			// Edit button
			editButton = (ImageButton) findViewById(R.id.editButton);
			
			editButton.setOnClickListener(v -> onEditClicked(v));
			
			
			// Edit mode replay button
			View.OnClickListener editReplayListener = replayListener;
			editForwardButton = (ImageButton) findViewById(R.id.editForwardButton);
			editForwardButton
					.setOnClickListener(forwardListener);
			editReplayButton = (ImageButton) findViewById(R.id.ediReplayButton);
			editReplayButton.setOnClickListener(editReplayListener);
		
			// Goto start button
			ImageButton gotoStartButton = (ImageButton) findViewById(R.id.gotoStartButton);
			View.OnClickListener gotoStartListener = v -> onGotoStartClicked(v);
			
			gotoStartButton.setOnClickListener(gotoStartListener);

			// Hide the "edit" button for unsupported file formats
			if (!CallSettings.isAtLeastMarshmallow()
					|| !ClipExporter.isExportable(recording.getPath()) || (isClip))
				editButton.setVisibility(View.GONE);

			// Close button
			ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
			View.OnClickListener closeListener = v -> onCloseClicked(v);
			
			closeButton.setOnClickListener(closeListener);
		
			// Edit cut button
			ImageButton cutButton = (ImageButton) findViewById(R.id.cutButton);
			View.OnClickListener cutListener = v -> onCutClicked(v);
			
			cutButton.setOnClickListener(cutListener);
			
			// Save button
			ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
			View.OnClickListener saveListener = v -> onSaveClicked(v);
			
			saveButton.setOnClickListener(saveListener);
			
			// Share button
			if (shareMode) {
				// In share mode the share button takes the save button's place.
				saveButton.setVisibility(View.GONE);

				ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
				View.OnClickListener shareListener = v -> onShareClicked(v);
				
				shareButton.setOnClickListener(shareListener);
			}

			// Set edit button listener
			editPlayButton = (ImageButton) findViewById(R.id.playButton);
			editPlayButton.setOnClickListener(playListener);
		}

		// Initialize progress updater
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(currentPosition);
				callProgressView.setText(ServiceUtil
						.formatDuration(currentPosition));
			}
		};

		// The screen stays on during playback; in share mode startPlayback prepares the player
		// without starting it.
		findViewById(R.id.viewPlayer).setKeepScreenOn(true);
		startPlayback();

		LayoutResolver layoutResolver = new LayoutResolver(this);

		// On small screens the window resizes for the keyboard so the inputs stay visible.
		if (layoutResolver.isSmallScreen())
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		getOnBackPressedDispatcher()
		.addCallback(this, new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						// Go back to the first page or finish the activity
						if (viewPager.getCurrentItem() > 0)
							viewPager.setCurrentItem(0, true);
						else
							try {
								finish();
							} catch (IllegalStateException e) {
								Log.e("PlayerActivity", "IllegalStateException in handleOnBackPressed", e);
							}
					}
				});

		// Share mode pins the user to the first page with the cut controls: tabs hidden and
		// swiping disabled.
		if (shareMode) {
			// Hide pager pages
			View tabs = findViewById(R.id.tab_layout);

			tabs.setVisibility(View.GONE);
			
			viewPager.setPagingEnabled(false);
			
			audioSeekBar.setShareMode(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In share mode the menu stays empty, and only the header title is refreshed.
		if (shareMode) {
			updateContactInfo();
			return super.onCreateOptionsMenu(menu);
		}

		// The settings and share items are added on every page outside share mode, ahead of the
		// page-specific items.
		menu.add(Menu.NONE, MENU_SETTINGS, 0, resources.getString(R.string.settings));

		// Always add share option
		menu.add(Menu.NONE, MENU_SETTINGS, 0,
				resources.getString(R.string.share)).setIcon(shareIconRes);

		optionsMenu = menu;

		// Page 0 gets the comment and external-player actions, page 1 only the external player,
		// and any other page just the bookmarks title.
		if (viewPager.getCurrentItem() == 0) {
			updateContactInfo();
			menu.add(Menu.NONE, MENU_EDIT, 0,
					resources.getString(R.string.comment)).setIcon(
					editIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, MENU_SETTINGS, 0,
					resources.getString(R.string.external_player)).setIcon(
					exportIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			if (adHolder == null && !CallSettings.proFlag
					&& ServiceUtil.needsIntroScreen(SimplePlayerActivity.this))
				initAds();

		} else if (viewPager.getCurrentItem() == 1) {
			TextView titleView = findViewById(R.id.title);
			titleView.setText(R.string.edit_comment);

			menu.add(
					Menu.NONE,
					MENU_SETTINGS,
					0,
					resources.getString(R.string.external_player))
					.setIcon(exportIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		} else {
			TextView titleView = findViewById(R.id.title);
			titleView.setText(R.string.bookmarks);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		// The banner controller exists only if initAds ran.
		if (adHolder != null)
			adHolder.destroy();
		super.onDestroy();

	}

	@Override
	public void onNativeAdLoaded() {
		if (adapter != null) {
			PlayerPagerAdapter playerAdapter = (PlayerPagerAdapter) adapter;
			// The ad is forwarded only when the details fragment exists.
			if (playerAdapter.detailsFragment != null)
				((PlayerPagerAdapter) adapter).detailsFragment.showNativeAd();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title rather than id, because settings, share and external player
		// share MENU_SETTINGS.
		if (item.getItemId() == android.R.id.home)
			finish();
		else if (item.getTitle().equals(
				resources.getString(R.string.settings)))
			startActivity(ServiceUtil.createPlayerPrefsIntent(this));
		else if (item.getTitle().equals(
				resources.getString(R.string.comment))) {
			// View comment page
			viewPager.setCurrentItem(1, true);
		} else if (item.getTitle().equals(
				resources.getString(R.string.external_player))) {
			ServiceUtil.openWithExternalPlayer(this, filePath);
		} else if (item.getTitle()
				.equals(resources.getString(R.string.share))) {
			LinkedList<String> list = new LinkedList<>();

			list.add(recording.getPath());
			ServiceUtil.shareRecordings(this, recording.getExtraInfo(),
					recording.getGroupKey(), list);
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {

		// A negative range start means no cut is pending, so the normal playback controls are
		// restored.
		if ((audioSeekBar != null) && (audioSeekBar.getRangeStart() < 0))
			showPlaybackLayout();
		
		if (shareMode)
			showEditLayout();
			
		RecordingNotification.getInstance().cancelNewCallNotification(this);

		super.onResume();

		if (adapter != null) {
			PlayerPagerAdapter playerAdapter = (PlayerPagerAdapter) adapter;
			if (playerAdapter.bookmarksFragment != null)
				playerAdapter.bookmarksFragment.setBookmarksChanged(false);
		}
	
		ServiceUtil.ignoreAudioSetting(this, audioManager,
				true);

		onPlayerResumed();

		Intent intent = new Intent(SimplePlayerActivity.this,
				ConverterService.class);

		// Bound on each resume and unbound in onPause, so converterBinder is only available while
		// the activity is in the foreground.
		bindService(intent, converterConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (editButton != null) {
			playButton.setImageResource(R.drawable.ic_big_play);
			editPlayButton.setImageResource(R.drawable.ic_big_play);
		} else
			playButton.setImageResource(playIconRes);

		// Bookmark edits flagged during this session are synced before the activity leaves the
		// foreground.
		if ((adapter != null) && (((PlayerPagerAdapter) adapter).bookmarksFragment != null)) {
			if (((PlayerPagerAdapter) adapter).bookmarksFragment.isBookmarksChanged())
				CallSettings.updateAndSync(this, database,
						recordingId);
		}

		// Release the audio player
		if (audioPlayer != null) {
			// Setting audioPlayer to null below ends the progress loop on its next tick; clearing
			// updateThread only drops the reference.
			updateThread = null;
			// The label is frozen at the last known position before the player goes away.
			callProgressView
					.setText(ServiceUtil.formatDuration(currentPosition));
			audioPlayer.stop();

			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
			findViewById(R.id.viewPlayer).setKeepScreenOn(false);

		}

		ServiceUtil.ignoreAudioSetting(this, audioManager,
				true);

		if (converterConnection != null)
			unbindService(converterConnection);
	}

	private void initAds() {
		// Resize the window for the soft keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Create the ad controller
		adHolder = AdFactory.createBannerAd(this, preferences,
				(ViewGroup) findViewById(R.id.adMobView));
		// The banner is created in the adMobView container and loaded for the player screen type.
		adHolder.load(ServiceUtil.ScreenType.PLAYER_SCREEN);
	}

	private void showEditLayout() {
		View playbackLayout = findViewById(R.id.playbackLayout);
		View editLayout = findViewById(R.id.editLayout);

		playbackLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		
		if (shareMode) {
			View shareLayout = findViewById(R.id.shareLayout);
		
			shareLayout.setVisibility(View.VISIBLE);

			applyEditModeTheme();
		}

		// Both play buttons show the play icon whenever the edit layout appears.
		playButton.setImageResource(R.drawable.ic_big_play);
		editPlayButton.setImageResource(R.drawable.ic_big_play);
		
		updateCloseButton();
	}

	public void onShowAddress(boolean showAddress) {

	}

	void initEqualizer() {
		// Create Equalizer effect for SDK >= 9
		int maxLevel;

		try {
			// Priority 0, attached to the player's audio session. If construction fails, equalizer
			// stays null and the boost is skipped.
			equalizer = new Equalizer(0, audioPlayer.getAudioSessionId());
		} catch (Exception e) {
			equalizer = null;
			return;
		}

		equalizer.setEnabled(true);

		// Set max volume for all equalizer bands
		short bands = equalizer.getNumberOfBands();

		// Each band is raised to the top of its allowed range, which is in millibels. A band that
		// rejects the level is logged and the loop continues.
		for (short i = 0; i < bands; i++) {
			maxLevel = equalizer.getBandLevelRange()[1];

			try {
				equalizer.setBandLevel(i, (short) maxLevel);
			} catch (Exception e) {
				Log.e("PlayerActivity", "Failed to set band level");
			}
		}
	}

	@Override
	public Bitmap getArtwork() {
		// Returns the unblurred photo loaded in onCreate, or null when there was no contact key.
		return contactPhoto;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resetting the shared position makes the next tap on play start from the beginning; the
		// UI changes go through runOnUiThread.
		currentPosition = 0;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(currentPosition);
				callProgressView.setText(ServiceUtil
						.formatDuration(currentPosition));
				if (editButton != null) {
					playButton.setImageResource(R.drawable.ic_big_play);
					editPlayButton.setImageResource(R.drawable.ic_big_play);
				} else
					playButton.setImageResource(playIconRes);
				findViewById(R.id.viewPlayer).setKeepScreenOn(false);
			}
		});

		pendingSeekPosition = 0;
		// The equalizer is released here; the next startPlayback creates a fresh one for its new
		// player.
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {

		super.onConfigurationChanged(configuration);

		int orientation = configuration.orientation;

		// The edit replay and forward buttons show only in landscape.
		if (editReplayButton != null && editForwardButton != null) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				editReplayButton.setVisibility(View.VISIBLE);
				editForwardButton.setVisibility(View.VISIBLE);
			} else {
				editReplayButton.setVisibility(View.GONE);
				editForwardButton.setVisibility(View.GONE);
			}
		}
		
		applyEditModeTheme();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seek bar progress is in milliseconds because its maximum is the duration, so the value
		// feeds seekTo directly.
		int pos = seekBar.getProgress();

		currentPosition = pos;

		if (audioPlayer != null) {
			try {
				audioPlayer.seekTo(pos);
				if (!audioPlayer.isPlaying()) {
					callProgressView.setText(ServiceUtil
							.formatDuration(currentPosition));
				}

			} catch (IllegalStateException e) {
				Log.d("PlayerActivity", "Failed to seek", e);
			}
		} else {
			// With no player alive, the shared position is already updated, so the next
			// startPlayback seeks to it; the label shows the target right away.
			pendingSeekPosition = pos;
			callProgressView.setText(ServiceUtil.formatDuration(pos));
		}
	}

	void startPlayback() {

		// Each call builds a new player, so it is only called when the previous one is released or
		// nulled.
		audioPlayer = new PlayerFactory(this).createPlayer();
		
		onPlayerReady();

		// The equalizer is only created on SDK 9 and later.
		if (DeviceInfo.getSdkInt() >= 9)
			initEqualizer();

		// The thread is created before preparation and started after the try block even when
		// preparation failed. It ends once audioPlayer becomes null.
		updateThread = new Thread(new Runnable() {
			@Override
			public void run() {

				runProgressLoop();
			}

		});

		try {
			audioPlayer.setOnCompletionListener(this);
			audioPlayer.setDataSource2(filePath);
			audioPlayer.prepare();

			// Get and store recording duration
			duration = audioPlayer.getDuration();
			// Example: with stored -1 and a measured 93000 ms, the database is updated and
			// storedDuration becomes 93000, so later restarts skip the write. A zero or negative
			// duration is never stored.
			if (duration != storedDuration && duration > 0) {
				database.openWritable();
				try {
					database.updateDuration(recordingId, duration);
					storedDuration = duration;
				} catch (SQLiteException e) {
					AdLog.e("PlayerActivity", "updateRecordingDuration", e);
				} finally {
					database.closeDb();
				}
			}

			durationView.setText(ServiceUtil.formatDuration(duration));

			seekBar.setMax(duration);
			// AudioInfo is created once per activity instance, so later restarts keep the seek
			// bar's audio info.
			if (audioSeekBar != null && audioInfo == null) {
				audioInfo = new AudioInfo();

				audioInfo.setDuration(duration);
				audioSeekBar.setAudioInfo(audioInfo);
			}

			// A non-zero shared position, left by recreation, pause or a drag, is restored before
			// starting.
			if (currentPosition != 0) {
				try {
					audioPlayer.seekTo(currentPosition);
				} catch (IllegalStateException e) {
					Log.d("PlayerActivity", "Failed to seek", e);
				}
			}

			// Share mode leaves the prepared player paused until the user presses play.
			if (!shareMode)
				audioPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateThread.start();

	}

	/**
	 * Polls once a second rather than listening to the player, so the UI lags real playback by up
	 * to a second.
	 */
	void runProgressLoop() {
		boolean mediaPlaying;
		AudioPlayer player;

		while (true) {

			try {
				// An interrupt only skips the rest of the sleep; the loop itself continues.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A local copy is used so the null check and the calls below act on one player even if
			// onPause clears the field meanwhile.
			player = audioPlayer;
			if (player == null)
				return;
			try {
				mediaPlaying = player.isPlaying();
			} catch (IllegalStateException e) {
				// A player that is not yet started counts as not playing, so no update is posted.
				mediaPlaying = false;
				Log.e("PlayerActivity", "Not yet started?", e);
			}

			if (mediaPlaying) {
				try {
					currentPosition = player.getPosition();
				} catch (Exception e) {
					currentPosition = 0;
				}

				// progressUpdater runs on the main thread's handler, because views must not be
				// touched from this thread.
				handler.post(progressUpdater);
			}
		}
	}

	protected void onPlayerReady() {
	}

	public class AdPageTransformer implements ViewPager.PageTransformer {

		/**
		 * Looked up when the transformer is constructed, which happens in onCreate after
		 * setContentView.
		 */
		private ViewGroup adContainer = (ViewGroup) findViewById(R.id.adMobView);

		@Override
		public void transformPage(View page, float position) {

			// The condition holds only for positions above 1, meaning pages fully off to the
			// right; it fires once per reset of adVisible.
			if (!(position < -1) && !(position <= 1) && !adVisible) {
				// Hide the view
				adVisible = true;

				if (!ServiceUtil.needsIntroScreen(SimplePlayerActivity.this))
					adContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSeekRequested(int posMillis) {
		if (audioPlayer == null)
			return;

		try {
			audioPlayer.seekTo(posMillis);

			currentPosition = posMillis;
			seekBar.setProgress(posMillis);
			if (!audioPlayer.isPlaying()) {
				callProgressView.setText(ServiceUtil
						.formatDuration(currentPosition));
			}

		} catch (IllegalStateException e) {
			Log.d("PlayerActivity", "Failed to seek", e);
		}
		
	}


}
