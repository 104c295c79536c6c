/*
 * Runs recordings as a bound and started foreground service. Clients bind through LocalBinder,
 * call playRecordedFile, pauseRecording and stopRecording, and receive state through a
 * PlaybackListener and elapsed seconds through a ContactLookup. A main-thread handler repeats
 * publishTime once a second while a recording exists. The delegate class must be set through
 * setHandlerClasses before the service is created, because onCreate instantiates it and wires it
 * to the Recorder as its recording listener.
 */
package com.solsalia.audioservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solsalia.audioservice.player.PlayerService;
import com.solsalia.callrecorder.R;

import playback.PlaybackInfo;
import recorder.ContactLookup;
import recorder.NotificationInfo;
import recorder.PlaybackListener;
import recorder.RecorderDelegate;
import recorder.RecordingTarget;

/**
 * The voice recorder: records through Recorder while in the foreground, reports its state
 * (0 idle, 1 recording, 2 paused) and elapsed time to bound clients, and hands each finished
 * recording to the app's RecorderDelegate.
 */
public class MediaService extends Service {
    private static final String CHANNEL_ID = "ChannelVoiceRecorder";
    private static final int NOTIFICATION_ID = 1237;

    /**
     * Static so it is already set when the service is created; if it is still null, onCreate fails
     * with an IllegalStateException.
     */
    private static Class<?> recorderHandlerClass;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the pending tick.
     */
    private final Runnable timeTask = this::publishTime;
    private RecorderDelegate delegate;
    private Recorder recorder;
    private PlaybackListener stateListener;
    private ContactLookup positionListener;

    /**
     * recorderHandler implements RecorderDelegate; sessionHandler is the player's
     * SessionActivityProvider. Call recording runs in its own service, so no call handler is
     * kept.
     */
    public static void setHandlerClasses(Class<?> recorderHandler, Class<?> callHandler, Class<?> sessionHandler) {
        recorderHandlerClass = recorderHandler;
        PlayerService.Companion.setHandlerClass(sessionHandler);
    }

    /**
     * The extension of the recorder's file formats: 0 WAV, 1 MPEG-4 AAC, 2 3GP (AMR).
     */
    public static String fileExtension(int format) {
        // Any code other than 0 or 2 falls back to m4a, for example 1 or 7.
        switch (format) {
            case 0:
                return "wav";
            case 2:
                return "3gp";
            default:
                return "m4a";
        }
    }

    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            delegate = (RecorderDelegate) recorderHandlerClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No recorder handler set", e);
        }
        delegate.init(this);
        recorder = new Recorder(this);
        recorder.setRecordingListener(delegate);
    }

    @Override
    public void onDestroy() {
        // A recording still running when the service dies is stopped before the delegate is
        // destroyed.
        if (recorder.isRecording()) {
            stopRecording();
        }
        handler.removeCallbacks(timeTask);
        delegate.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Persistent position listeners survive the unbind; returning false means Android will not
        // call onRebind on later binds.
        if (positionListener != null && !positionListener.isPersistent()) {
            positionListener = null;
        }
        return false;
    }

    public void setStateListener(PlaybackListener listener) {
        stateListener = listener;
        if (listener != null) {
            // A new listener receives the current state at once instead of waiting for the next
            // change.
            listener.onStateChanged(getState());
        }
    }

    public void setPositionListener(ContactLookup listener) {
        positionListener = listener;
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * Starts a new recording into the target's folder and name.
     */
    public void playRecordedFile(RecordingTarget target) {
        // A second start while a recording exists, even a paused one, is ignored.
        if (recorder.isRecording()) return;
        // Started as well as bound, so the recording goes on when the client unbinds
        ContextCompat.startForegroundService(this, new Intent(this, MediaService.class));
        // Android requires startForeground soon after startForegroundService, so the notification
        // goes up before recording starts.
        startForegroundNotification();
        recorder.startRecording(target);
        notifyState();
        // The first tick comes one second in; publishTime reschedules itself after that.
        handler.postDelayed(timeTask, 1000);
    }

    /**
     * Pauses a running recording or resumes a paused one.
     */
    public void pauseRecording() {
        // Active means recording and not paused; when idle neither branch runs, yet listeners
        // still receive state 0.
        if (recorder.isRecordingActive()) {
            recorder.pauseRecording();
        } else if (recorder.isRecording()) {
            recorder.resumeRecording();
        }
        notifyState();
    }

    public void stopRecording() {
        if (!recorder.isRecording()) return;
        handler.removeCallbacks(timeTask);
        recorder.stopRecording();
        // Removes the notification and ends the started state; the service stays alive while
        // clients remain bound.
        stopForeground(true);
        stopSelf();
        notifyState();
    }

    private int getState() {
        if (!recorder.isRecording()) return 0;
        return recorder.isRecordingActive() ? 1 : 2;
    }

    private void notifyState() {
        if (stateListener != null) {
            stateListener.onStateChanged(getState());
        }
    }

    private void publishTime() {
        // The tick ends itself once the recording stops, so no tick outlives the recording.
        if (!recorder.isRecording()) return;
        long duration = recorder.getDuration();
        if (positionListener != null) {
            // Whole seconds of the duration, truncated: 65400 becomes 65.
            positionListener.onRecordingTime(duration / 1000);
        }
        if (stateListener != null) {
            stateListener.onInfoChanged(new PlaybackInfo((int) duration, (int) duration));
        }
        handler.postDelayed(timeTask, 1000);
    }

    private void startForegroundNotification() {
        // A notification built by the delegate wins; otherwise one is assembled from the
        // delegate's NotificationInfo.
        NotificationCompat.Builder builder = delegate.getNotificationBuilder(true);
        if (builder == null) {
            NotificationInfo info = delegate.getNotificationInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not duplicate it, so this can
                // run on every start.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, info.getTitle(),
                        NotificationManager.IMPORTANCE_LOW));
            }
            // An icon of 0 means none was given, so the default voice icon is used.
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(info.getTitle())
                    .setContentText(info.getText())
                    .setSmallIcon(info.getIcon() != 0 ? info.getIcon() : R.drawable.notification_icon_voice)
                    .setOngoing(true);
            if (info.getColor() != null) {
                builder.setColor(info.getColor());
            }
        }
        Notification notification = builder.build();
        // From Android 10 on, the foreground start also declares the microphone service type, and
        // the three-argument overload needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
