/*
 * Plays one recording, named by the intent's file path, through an in-app MediaPlayer, with a
 * two-page pager, a seek bar, a play button, progress and duration labels and an ad container.
 * onCreate wires the views and starts playback at once. A background thread polls the player
 * position once a second and posts a runnable to the UI handler. Completion, pause and play
 * failure each release the player and equalizer and reset the controls. The player and main views
 * are static fields, shared with the listener and runnable helper classes. The options menu
 * switches to the comments page or hands the file to another app.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ads.AdsManager;

import java.io.File;
import java.io.IOException;

/* This activity handles the player feature while browsing recordings */

public class PlayerActivity extends SherlockFragmentActivity implements
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Static so the play button listener, progress runnable and seek bar thread can reach it; null
	 * whenever nothing is playing, which the polling loop and onStopTrackingTouch test for.
	 */
	static MediaPlayer mMediaPlayer;
	// Media related vars
	static int mediaCurrentPositon = 0;
	/**
	 * Length in milliseconds read after prepare(); also used as the seek bar maximum, so bar
	 * progress and player position share one unit.
	 */
	private static int mediaDuration;
	/**
	 * True from the start of PlayFileInternalPlayer until onCompletion; the polling loop exits
	 * once it turns false.
	 */
	private static boolean playNotCompleted = false;
	Resources appRes = null;
	static ImageButton imageButton;
	Intent intent = null;

	int Id = 0;
	private int editIconResourceId;
	private int exportIconResourceId;
	int playerPlayResourceId;
	int playerPauseResourceId;

	String filepath = "";
	public static ViewPager mPager;
	FragmentPagerAdapter mAdapter;

	EditText CommentSubject = null;
	EditText CommentBody = null;
	DatabaseHelper recordingsManager = null;

	static TextView tvCallProgress;
	private static TextView tvCallDuration;

	Runnable updateRunnable = null;
	Handler myHandler = null;
	static SeekBar seekBar;
	Thread seekBarThread = null;
	/**
	 * Position in milliseconds to seek to on the next start; set when the user drags the seek bar
	 * while no player exists, cleared by onCompletion.
	 */
	private int mediaStartPosition = 0;
	/**
	 * Created only on Gingerbread or later by boostVolume; released and nulled together with the
	 * player.
	 */
	private Equalizer mEqualizer;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.support.v4.a.a.loadTheme(this); // Load the activity theme
		super.onCreate(savedInstanceState);
		// Get the drawables from the theme
		TypedArray resDrawables = getTheme().obtainStyledAttributes(
				new int[] { R.attr.editActionIcon, R.attr.exportActionIcon,
						R.attr.playerPauseIcon, R.attr.playerPlayIcon });
		// Indexes match the order of the attribute array above; a missing attribute yields 0.
		editIconResourceId = resDrawables.getResourceId(0, 0);
		exportIconResourceId = resDrawables.getResourceId(1, 0);
		playerPauseResourceId = resDrawables.getResourceId(2, 0);
		playerPlayResourceId = resDrawables.getResourceId(3, 0);

		setContentView(R.layout.player); // Set the activity layout
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		intent = getIntent(); // Get the activity Intent
		Id = intent.getIntExtra("id", 0);
		filepath = intent.getStringExtra("filepath"); // File location
		appRes = getResources();
		// Initialize the activity page controller
		mAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
		myHandler = new Handler();
		// Page 0 is the detail page and page 1 the comments page, the numbering that
		// onCreateOptionsMenu and onOptionsItemSelected rely on.
		mPager = (ViewPager) findViewById(R.id.pagerPlayer); // Init the view pager component
		mPager.setAdapter(mAdapter); // Set the view pager fragment list
		mPager.setOnPageChangeListener(new PagePlayerChangeListener(this));
		tvCallProgress = (TextView) findViewById(R.id.callProgress);
		tvCallDuration = (TextView) findViewById(R.id.callDuration);
		seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
		seekBar.setOnSeekBarChangeListener(this);
		imageButton = (ImageButton) findViewById(R.id.btnPlay);
		// Play button on click listener
		imageButton.setOnClickListener(new PlayButtonClickListener(this));
		// Initialize the progress bar updater
		updateRunnable = new ProgressUpdateRunnable(this);
		// Keep the screen on while the player is active
		findViewById(R.id.viewPlayer).setKeepScreenOn(true);
		// Start playing the file
		PlayFileInternalPlayer();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainerPlayer);
		// onResume, onPause and onDestroy all call into this object, so it must be created here
		// before those callbacks run.
		adsManager = new AdsManager(this, sharedPrefs, adContainer);
		adsManager.load();
	}

	private AdsManager adsManager = null;

	@Override
	protected void onDestroy() {
		adsManager.destroy();		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		adsManager.pause();
		super.onPause();

		// Pausing ends playback rather than suspending it: the player is stopped, reset and
		// released and the position zeroed, so a later play starts from mediaStartPosition.
		imageButton.setImageResource(playerPlayResourceId);
		imageButton.setTag("player_play");
		if (mMediaPlayer != null) {
			// Dropping the reference does not stop the thread; it leaves its loop on its own once
			// it sees mMediaPlayer as null.
			seekBarThread = null;
			mediaCurrentPositon = 0;
			seekBar.setProgress(mediaCurrentPositon);
			tvCallProgress.setText(AppUtils.formatTime(mediaCurrentPositon));
			mMediaPlayer.stop(); // Stop the media playback
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			// Don't keep the screen on anymore after pause
			findViewById(R.id.viewPlayer).setKeepScreenOn(false);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clearing this flag makes the polling loop break on its next wake-up, within about one
		// second.
		playNotCompleted = false; // Play has completed
		mediaCurrentPositon = 0;
		seekBar.setProgress(mediaCurrentPositon);
		tvCallProgress.setText(AppUtils.formatTime(mediaCurrentPositon));
		imageButton.setImageResource(playerPlayResourceId);
		imageButton.setTag("player_play");
		// Don't keep the screen on anymore after playback completes
		findViewById(R.id.viewPlayer).setKeepScreenOn(false);
		seekBarThread = null;
		// The completion listener is set only on mMediaPlayer, so releasing mp and nulling the
		// field leaves the activity ready for a fresh PlayFileInternalPlayer call.
		mp.release();
		mMediaPlayer = null;
		// Resetting the start position means the next play begins at 0 unless the user drags the
		// seek bar again.
		mediaStartPosition = 0;
		if (mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
	}

	/** Start playing the media file */
	void PlayFileInternalPlayer() {
		playNotCompleted = true; // When play started
		mMediaPlayer = new MediaPlayer();
		// The Equalizer needs the player's audio session id, so boosting runs after the player
		// exists but before a data source is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			boostVolume(); // Try to boost volume if supported
		}
		seekBarThread = new Thread(new SeekBarThreadRunnable(this));
		try {
			mMediaPlayer.setOnCompletionListener(this); // Set the player completion handler
			mMediaPlayer.setDataSource(filepath); // Set the player data source
			// prepare() is synchronous, so the duration is valid right after it; a missing or
			// unreadable file raises one of the exceptions caught below.
			mMediaPlayer.prepare();
			mediaDuration = mMediaPlayer.getDuration();
			tvCallDuration.setText(AppUtils.formatTime(mediaDuration));
			seekBar.setMax(mediaDuration);
			// Example: if the user dragged the bar to 30000 while stopped, playback starts 30
			// seconds into the file.
			if (mediaStartPosition != 0) {
				mMediaPlayer.seekTo(mediaStartPosition); // Seek to the start
															// position
			}
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (SecurityException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onPlayFailed();
		} catch (IOException e) {
			e.printStackTrace();
			onPlayFailed();
		}
		// Started after the try block, so it also runs when playback failed; it then finds
		// mMediaPlayer null and exits after its first one-second sleep.
		seekBarThread.start();
	}

	/**
	 * Releases the equalizer before the player whose session it uses, nulls both, and shows a long
	 * failure toast.
	 */
	private void onPlayFailed() {
		if (mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		Toast.makeText(this, appRes.getString(R.string.failed_to_play), Toast.LENGTH_LONG).show();
	}

	/** Runs in a separate thread to update the seekbar */
	void seekBarUpdater() {
		// Runs on seekBarThread, not the UI thread, so it only reads the position and posts
		// updateRunnable to myHandler for the view updates; the loop ends only through the break
		// below.
		boolean wait = true;
		while (wait) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Stop running if there is no media player active or play has
			// completed
			if (mMediaPlayer == null || playNotCompleted == false) {
				break;
			}
			try {
				// An exception here, for example from a player released on the UI thread between
				// the check and this call, reports position 0 instead of ending the loop.
				mediaCurrentPositon = mMediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				mediaCurrentPositon = 0;
			}
			myHandler.post(updateRunnable);
		}
	}

	void boostVolume() {
		try {
			// Priority 0, attached to this player's session; if construction throws, playback
			// continues without the boost.
			mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
		} catch (Exception e) {
			mEqualizer = null;
			return;
		}
		mEqualizer.setEnabled(true);
		short numberOfBands = mEqualizer.getNumberOfBands();

		// Every band is set to the top of the range; for a range of -1500..1500 millibels each
		// band goes to +1500.
		for (short i = 0; i < numberOfBands; i++) {
			short maxBand = mEqualizer.getBandLevelRange()[1];
			mEqualizer.setBandLevel(i, maxBand);
		}
	}

	/** Start playing file using external player */
	void PlayFileExternalPlayer() {
		// The path is wrapped in a Uri so the extension is taken from its encoded form.
		String extension = android.webkit.MimeTypeMap
				.getFileExtensionFromUrl(encodePath(filepath).getEncodedPath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(filepath);
		// Unknown extensions fall back to video/3gpp; the checks use contains on the lowercased
		// extension, so WAV maps to audio/wav.
		String type = "video/3gpp";
		if (extension.toLowerCase().contains("3gp")) {
			type = "video/3gpp";
		} else if (extension.toLowerCase().contains("amr")) {
			type = "audio/amr";
		} else if (extension.toLowerCase().contains("wav")) {
			type = "audio/wav";
		}
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			startActivity(intent); // Start the activity using a standard
									// intent
		} catch (Exception e) {
			String exceptionString = appRes
					.getString(R.string.failed_to_play)
					+ "!\n"
					+ appRes.getString(R.string.please_use_external_player);
			Toast.makeText(getBaseContext(), exceptionString, Toast.LENGTH_LONG)
					.show();
		}
	}

	Uri encodePath(String path) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path(path);
		return uriBuilder.build();
	}

	/** Get the call recorder database manager object of singleton */
	private synchronized DatabaseHelper getRecordingsManager() {
		if (recordingsManager == null) {
			recordingsManager = new DatabaseHelper(this);
		}
		return recordingsManager;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title text rather than id, so the titles added in
		// onCreateOptionsMenu and these string resources must stay identical.
		if (item.getTitle().equals(appRes.getString(R.string.comment))) {// Add/Edit
																			// comment
			mPager.setCurrentItem(1, true);
		} else if (item.getTitle().equals(
				appRes.getString(R.string.external_player))) {
			PlayFileExternalPlayer();
		} else if (item.getItemId() == android.R.id.home) {
			finish(); // Finish the activity on Home button
		}
		return super.onOptionsItemSelected(item);
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the comments fragment's static subject field; flag 2 is
		// InputMethodManager.HIDE_NOT_ALWAYS.
		imm.hideSoftInputFromWindow(CommentsFragment.myCommentSubject.getWindowToken(), 2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items depend on the current page, so the menu must be rebuilt after a page change
		// for the title and items to switch; both branches give the external player item id 1.
		if (mPager.getCurrentItem() == 0) {// User is on the Detail page
			getSupportActionBar().setTitle(intent.getStringExtra("name"));
			menu.add(Menu.NONE, 1, Menu.NONE,
					appRes.getString(R.string.external_player)).setIcon(exportIconResourceId)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 2, Menu.NONE, appRes.getString(R.string.comment)).setIcon(editIconResourceId)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {// The user is on the Comments page
			getSupportActionBar().setTitle(R.string.edit_comment);
			menu.add(Menu.NONE, 1, Menu.NONE,
					appRes.getString(R.string.external_player))
					.setIcon(exportIconResourceId).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		adsManager.resume();
		super.onResume();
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
		// Seeks only when the finger lifts; while stopped, the position is kept for the next start
		// and shown in the progress label.
		mediaCurrentPositon = seekBar.getProgress();
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(mediaCurrentPositon);
		} else {
			mediaStartPosition = mediaCurrentPositon;
			tvCallProgress.setText(AppUtils.formatTime(mediaCurrentPositon));
		}
	}
}
