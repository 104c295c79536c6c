package transcript;

import android.content.Context;

/**
 * Keeps the speech-to-text model's state and starts or stops recognition. Every state change is
 * reported to the listener.
 */
public class TranscriptManager {

    private final Context context;
    private TranscriptListener listener;
    private ModelState modelState = ModelState.INITIAL;

    public TranscriptManager(Context context) {
        this.context = context.getApplicationContext();
        setModelState(SpeechModel.isInstalled(this.context) ? ModelState.READY : ModelState.NOT_DOWNLOADED);
    }

    public void setListener(TranscriptListener listener) {
        this.listener = listener;
    }

    public ModelState getModelState() {
        return modelState;
    }

    /**
     * Turning it on downloads a missing model on a worker thread: DOWNLOADING, then DOWNLOADED
     * and READY, or NOT_DOWNLOADED again when the download fails.
     */
    public void setAutoDownload(boolean autoDownload) {
        if (autoDownload && modelState == ModelState.NOT_DOWNLOADED) {
            setModelState(ModelState.DOWNLOADING);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (SpeechModel.download(context)) {
                        setModelState(ModelState.DOWNLOADED);
                        setModelState(ModelState.READY);
                    } else {
                        setModelState(ModelState.NOT_DOWNLOADED);
                    }
                }
            }).start();
        }
    }

    /**
     * Recognition starts only with a ready model. Otherwise the current state is reported again,
     * so the screens can offer the download.
     */
    public void start() {
        if (modelState != ModelState.READY || !SpeechModel.startRecognition(context)) {
            notifyListener();
        }
    }

    public void stop() {
        SpeechModel.stopRecognition(context);
    }

    private void setModelState(ModelState state) {
        modelState = state;
        notifyListener();
    }

    private void notifyListener() {
        TranscriptListener l = listener;
        if (l != null) {
            l.broadcastModelState(modelState);
        }
    }
}
