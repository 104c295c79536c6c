/*
 * Recorder callbacks for the voice recorder. init must run first, because it creates the
 * CallDatabase and stores the context that later steps read. When a recording finishes,
 * onNewRecording opens the database, inserts a row for the file, measures its duration through
 * ServiceUtil and writes it back. It then closes the database and refreshes RecordingNotification.
 * Settings and notification values are built as anonymous objects on each call, and the
 * notification getters read the stored context when they are called, so they give null until init
 * or setCtx supplies one.
 */
package com.solsalia.callrecordercore.voicerecorder;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;

import java.util.Arrays;
import java.util.Date;

import app.calls.support.AdLog;

import recorder.CallInfo;
import recorder.NotificationInfo;
import recorder.RecorderDelegate;
import recorder.RecordingInfo;
import recorder.RecordingSettings;

/**
 * Delegate that stores each finished recording in the recordings database and supplies fixed
 * recording settings and notification text.
 */
public final class RecordingHandler implements RecorderDelegate {
    /**
     * Holds only the tag accessor, which the static getTAG also forwards to.
     */
    public static final Companion Companion = new Companion();
    private static final String TAG = "RecordingHandler";
    /**
     * Null until init or setCtx runs; onNewRecording and the notification getters read it.
     */
    private Context ctx;
    private CallDatabase mgr;

    @Override
    public void destroy() {
    }

    @Override
    public String getRecordedCallFileName(CallInfo callInfo) {
        // Gives an empty name for every call, whatever callInfo holds.
        return "";
    }

    public RecordingSettings getVoiceSettings() {
        // Voice recordings use exactly the same settings as calls, as a fresh object each time.
        return getCallSettings();
    }

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        // While mgr is null, onNewRecording skips all database work.
        this.mgr = new CallDatabase(context);
        this.ctx = context;
    }

    @Override
    public void onNewRecording(RecordingInfo recording) {
        CallDatabase recordingsManager;
        String tag = TAG;
        Object[] args = new Object[1];
        // A null recording is logged as "null" through %s instead of throwing.
        args[0] = recording != null ? recording.getFilePath() : null;
        String format = String.format("A new recording created %s", Arrays.copyOf(args, 1));
        Log.d(tag, format);
        // The manager is captured once, so the finally block closes the same instance that was
        // opened even if setMgr replaces the field in between.
        CallDatabase openedManager = this.mgr;
        if (openedManager != null) {
            try {
                openedManager.openWritable();
                // A null recording skips the insert, but the database is still closed and the
                // notification still refreshed.
                if (recording != null && (recordingsManager = this.mgr) != null) {
                    // Only the file path and the current time in epoch milliseconds come from this
                    // recording; every other argument is a fixed value.
                    Integer recordingId = recordingsManager.insertRecordingRow("", recording.getFilePath(), "", new Date().getTime(), 2, "", 0, 3, 2, null);
                    // A null id means no row exists to update, so duration is neither measured nor
                    // stored.
                    if (recordingId != null) {
                        int duration = ServiceUtil.getDurationIfPositive(this.ctx, recordingId.intValue(), recording.getFilePath());
                        try {
                            CallDatabase durationManager = this.mgr;
                            if (durationManager != null) {
                                durationManager.updateDuration(recordingId.intValue(), duration);
                            }
                        } catch (SQLiteException e) {
                            AdLog.e(TAG, "Failed to update recording duration", e);
                        }
                    }
                }
            } finally {
                // Runs once openWritable has been attempted, including when the insert throws, so
                // the database is closed on those paths.
                openedManager.closeDb();
            }
        }
        // Called even when mgr is null, and always after the database has been closed.
        RecordingNotification.getInstance().update(this.ctx);
    }

    public final Context getCtx() {
        return this.ctx;
    }

    public final CallDatabase getMgr() {
        return this.mgr;
    }

    public final void setCtx(Context context) {
        this.ctx = context;
    }

    public final void setMgr(CallDatabase recordingsManager) {
        this.mgr = recordingsManager;
    }

    public static final String getTAG() {
        return Companion.getTAG();
    }

    @Override
    public NotificationCompat.Builder getNotificationBuilder(boolean ongoing) {
        // No builder is supplied; the result is null whether or not ongoing is set.
        return null;
    }

    @Override
    public RecordingSettings getCallSettings() {
        // A new settings object is built on every call: the microphone (audio source 1), MPEG-4
        // AAC (format 1) at 44100 Hz.
        return new RecordingSettings() {
            @Override
            public int getAudioSource() {
                return 1;
            }

            @Override
            public int getFileFormat() {
                return 1;
            }

            @Override
            public int getSampleRate() {
                return 44100;
            }

            @Override
            public boolean isForceVoiceCall() {
                return false;
            }

            @Override
            public int getMethod() {
                return 1;
            }

            @Override
            public String getParams() {
                return "";
            }
        };
    }

    @Override
    public NotificationInfo getNotificationInfo() {
        // Each getter reads the handler's context at call time, so one NotificationInfo follows
        // later setCtx calls and gives null text, color and title while no context is set.
        return new NotificationInfo() {
            @Override
            public String getText() {
                Context ctx = RecordingHandler.this.getCtx();
                if (ctx != null) {
                    return ctx.getString(R.string.recording);
                }
                return null;
            }

            @Override
            public Integer getColor() {
                Context ctx = RecordingHandler.this.getCtx();
                if (ctx != null) {
                    return Integer.valueOf(ctx.getColor(R.color.appthemePrimaryColorDark));
                }
                return null;
            }

            @Override
            public String getTitle() {
                Context ctx = RecordingHandler.this.getCtx();
                if (ctx != null) {
                    return ctx.getString(R.string.voice_recorder);
                }
                return null;
            }

            @Override
            public int getIcon() {
                // No icon resource is given: 0 for every call.
                return 0;
            }
        };
    }

    public static final class Companion {
        public final String getTAG() {
            return RecordingHandler.TAG;
        }

        private Companion() {
        }
    }
}
