/*
 * Forwards each AudioPlayer call to one MediaPlayer, so calls follow its order: setDataSource2,
 * prepare, then start. setVolume does nothing, and for paths ending in "aac" seeks and starts are
 * held at 20 ms or later.
 */
package audio.player;

import android.media.MediaPlayer;

import java.io.IOException;

class SimplePlayer implements AudioPlayer {
    private MediaPlayer mediaPlayer;
    private String dataSource;

    public SimplePlayer() {
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void setDataSource2(String path) throws IOException {
        this.dataSource = path;
        mediaPlayer.setDataSource(path);
    }

    @Override
    public void seekTo(int posMs) {
        // dataSource is read here, so setDataSource2 must come first; on an aac path seekTo(5)
        // becomes 20 while seekTo(3000) passes unchanged.
        if (dataSource.endsWith("aac")) {
            // aac sources are never sought to before 20 milliseconds
            if (posMs < 20) posMs = 20;
            mediaPlayer.seekTo(posMs);
        } else {
            mediaPlayer.seekTo(posMs);
        }
    }

    @Override
    public void start() {
        // Requires setDataSource2 first, as in seekTo.
        if (dataSource.endsWith("aac")) {
            // aac sources start playing at 20 milliseconds at the earliest
            if (mediaPlayer.getCurrentPosition() < 20) {
                mediaPlayer.seekTo(20);
            }
        }
        mediaPlayer.start();
    }

    @Override
    public void release() {
        // A released MediaPlayer cannot be reused, so a new SimplePlayer is needed afterwards.
        mediaPlayer.release();
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void setVolume(int percent) {
    }

    @Override
    public boolean isCustomDecoder() {
        return false;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        try {
            // MediaPlayer throws IllegalStateException in states such as after release; that case
            // reports false.
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public boolean prepare() throws IOException {
        mediaPlayer.prepare();
        return true;
    }

    @Override
    public void reset() {
        // Returns the MediaPlayer to its idle state so setDataSource2 can be called again.
        mediaPlayer.reset();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }
}
