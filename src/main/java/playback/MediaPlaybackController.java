/*
 * Wraps one AudioPlayer at a time and tracks whether it is playing, paused or stopped. play builds
 * a fresh player from PlayerFactory in the current mode, applies the stored level, prepares the
 * item's file and starts it; pause, start, seekTo and stop act only while isActive holds. Every
 * method shares mediaPlayer and playbackState, and a completed or stopped player is released and
 * cleared, so currentItem is what resume replays.
 */
package playback;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import audio.player.AudioPlayer;
import audio.player.PlayerFactory;

// Single-player (single AudioPlayer instance)
public final class MediaPlaybackController {
    /**
     * Values held in playbackState; STATE_STOPPED is also the initial value, since int fields
     * start at zero.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 0;

    private final Context context;
    private PlayItem currentItem;
    /**
     * Null whenever no prepared player exists; each play builds a new one instead of reusing it.
     */
    private AudioPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Key passed to PlayerFactory.createPlayerForImpl; a change through setSimpleMode takes effect
     * only at the next play.
     */
    private String playerType = "player-custom";

    private int startPosition;

    private int playbackState;

    public final boolean isPaused() {
        return mediaPlayer != null && playbackState == STATE_PAUSED;
    }

    public final int getPlaybackState() {
        return playbackState;
    }

    public final int getStartPosition() {
        return startPosition;
    }

    public MediaPlaybackController(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.context = ctx;
    }

    // Separate completion listener for AudioPlayer
    private static final void handleCompletion(MediaPlaybackController controller, AudioPlayer audioPlayer, MediaPlayer player) {
        // The state is set and the listener runs before release, so the callback still sees
        // mediaPlayer set but a stopped state.
        controller.playbackState = STATE_STOPPED;
        if (controller.completionListener != null) {
            controller.completionListener.onCompletion(player);
        }

        audioPlayer.release();
        controller.mediaPlayer = null;
    }

    public final String getItemKey() {
        if (this.currentItem == null) return null;
        return this.currentItem.getFilePath();
    }

    public final Bitmap getIcon() {
        if (this.currentItem == null) return null;
        return this.currentItem.getIcon();
    }

    public final PlaybackInfo getProgress() {
        if (this.mediaPlayer == null) {
            // Thrown when there is no player, e.g. after completion or stop.
            throw new IllegalStateException();
        }
        int duration = this.mediaPlayer.getDuration();
        int position = this.mediaPlayer.getPosition();
        return new PlaybackInfo(duration, position);
    }

    public final PendingIntent getContentIntent() {
        return (this.currentItem != null) ? this.currentItem.getContentIntent() : null;
    }

    public final String getSubtitle() {
        if (this.currentItem == null) return null;
        return this.currentItem.getSubtitle();
    }

    public final String getTitle() {
        if (this.currentItem == null) return null;
        return this.currentItem.getTitle();
    }

    public final boolean isPlaying() {
        return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
    }

    public final boolean isActive() {
        if (mediaPlayer == null) return false;
        if (mediaPlayer.isPlaying()) return true;
        // After completion or stop mediaPlayer is null, so this is false even though playbackState
        // was last set by a play.
        return playbackState == STATE_PAUSED || playbackState == STATE_PLAYING;
    }

    public final void pause() {
        if (!isActive()) return;
        if (mediaPlayer == null) return;
        mediaPlayer.pause();
        playbackState = STATE_PAUSED;
    }

    public final boolean play(PlayItem playItem) throws IOException {
        Intrinsics.checkNotNullParameter(playItem, "playItem");
        PlayerFactory builder = new PlayerFactory(context);
        // Stored before setup, so if preparing fails, resume can try this item again.
        currentItem = playItem;
        if (mediaPlayer != null) {
            // The old player is stopped only if active but released in every case, keeping a
            // single player.
            if (isActive()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playbackState = STATE_STOPPED;
        }
        AudioPlayer audioPlayer = builder.createPlayerForImpl(playerType);
        mediaPlayer = audioPlayer;
        if (audioPlayer != null) {
            // The "start position" is the loudness level its clients set. Zero or negative plays
            // unchanged. It is applied before the source is set.
            try {
                if (startPosition > 0) audioPlayer.setVolume(startPosition);
                audioPlayer.setDataSource2(playItem.getFilePath());
                audioPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                // The half-built player is released and cleared before rethrowing, so a failed
                // play leaves no player.
                audioPlayer.release();
                mediaPlayer = null;
                throw e;
            }
            audioPlayer.setOnCompletionListener(player -> handleCompletion(this, audioPlayer, player));
            audioPlayer.start();
            playbackState = STATE_PLAYING;
            return true;
        }
        // Reached when the factory returns no player for playerType.
        return false;
    }

    /**
     * Returns true only when currentItem is replayed from scratch; restarting an active player
     * returns false, as does having no item.
     */
    public final boolean resume() throws IOException {
        if (isActive()) {
            mediaPlayer.start();
            playbackState = STATE_PLAYING;
        } else {
            if (currentItem != null) {
                play(currentItem);
                return true;
            }
        }
        return false;
    }

    public final void start() {
        if (!isActive()) return;
        if (mediaPlayer == null) return;
        mediaPlayer.start();
        playbackState = STATE_PLAYING;
    }

    public final void seekTo(int pos) {
        if (isActive()) {
            mediaPlayer.seekTo(pos);
        }
    }

    public final void setStartPosition(int pos) {
        startPosition = pos;
        if (mediaPlayer != null) {
            // A live player gets the value at once, whatever its sign; a later play applies it
            // only when above zero.
            mediaPlayer.setVolume(startPosition);
        }
    }

    public final void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public final void setSimpleMode(boolean simple) {
        playerType = (simple) ? "player-simple" : "player-custom";
    }

    public final void stop() {
        if (!isActive()) return;
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        playbackState = STATE_STOPPED;
    }
}
