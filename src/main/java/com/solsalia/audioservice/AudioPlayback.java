package com.solsalia.audioservice;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.IOException;

import audio.player.AudioPlayer;
import audio.player.PlayerFactory;
import playback.PlaybackListener;
import playback.PlayItem;
import playback.PlaybackInfo;

class AudioPlayback {
    /**
     * These three values are the only states this class sets.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    private PlayItem mediaInfo;
    private AudioPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;
    private int state = STATE_STOPPED;
    private int startPosition = 0;
    private String playerType = "player-custom";
    private Context context;

    public AudioPlayback(Context context) {
        this.context = context;
    }

    public String getMediaUri() {

        if (mediaInfo == null) {
            return null;
        }

        return mediaInfo.getFilePath();
    }

    public Bitmap getAlbumArt() {
        return mediaInfo != null ? mediaInfo.getIcon() : null;
    }

    /**
     * Throws until play() has run, and again after stop() or playback completion has released the
     * player.
     */
    public PlaybackInfo getPlaybackState() {
        if (player == null) {
            throw new IllegalStateException();
        }

        return new PlaybackInfo(player.getDuration(), player.getPosition());
    }

    /**
     * Requires a prior play(), because mediaInfo is dereferenced without a null check here.
     */
    public PendingIntent getPendingIntent() {
        return mediaInfo.getContentIntent();
    }

    public int getState() {
        return state;
    }

    public String getArtist() {
        if (mediaInfo == null) {
            return null;
        }

        return mediaInfo.getSubtitle();
    }

    public String getSongTitle() {
        if (mediaInfo == null) {
            return null;
        }

        return mediaInfo.getTitle();
    }

    public void setEventListener(PlaybackListener listener) {
    }

    public boolean isPaused() {
        return player != null && state == STATE_PAUSED;
    }

    /**
     * False whenever there is no player, so pause and stop do nothing before play() or after
     * release.
     */
    public boolean isActive() {
        if (player != null) {
            return player.isPlaying() || state == STATE_PAUSED || state == STATE_PLAYING;
        }
        return false;
    }


    public void pause() {
        if (isActive()) {
            player.pause();
            state = STATE_PAUSED;
        }
    }

    /**
     * A new player of playerType is built on every call. If setDataSource or prepare throws, the
     * exception propagates and state is left unchanged.
     */
    public void play(PlayItem mediaInfo) throws IOException {
        PlayerFactory audioPlayerBuilder = new PlayerFactory(context);
        this.mediaInfo = mediaInfo;
        if (player != null) {
            if (isActive()) player.stop();
            player.release();
            player = null;
        }
        player = audioPlayerBuilder.createPlayerForImpl(playerType);
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        try {
            this.player.setDataSource2(mediaInfo.getFilePath());
            this.player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            player = null;
            throw e;
        }
        // On completion the player is released and cleared, so a later resume() replays the stored
        // item from the start.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = STATE_STOPPED;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
                player.release();
                player = null;
            }
        });
        this.player.start();
        state = STATE_PLAYING;
    }

    /**
     * Returns true only when a new player was built from the stored item. It returns false when an
     * active player was restarted or when there is nothing to play.
     */
    public boolean resume() throws IOException {
        if (isActive()) {
            this.player.start();
            state = STATE_PLAYING;
        } else {
            if (mediaInfo != null) {
                play(mediaInfo);
                return true;
            }
        }

        return false;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void stop() {
        if (isActive()) {
            player.stop();
            player.release();
            player = null;
            state = STATE_STOPPED;
        }
    }
}
