package messages;

import android.content.Context;
import android.view.View;

import com.solsalia.callrecorder.R;

/**
 * Asks to download the speech model that transcripts need.
 */
public class DownloadModelMessage extends HeaderMessage {
    public DownloadModelMessage(Context context, int priority) {
        super(context, priority, R.string.for_speech_to_text_you_need_to_download_speech_recognition_data);
        setAction(R.string.download, null);
    }

    public void setOnActionListener(View.OnClickListener listener) {
        setActionListener(listener);
    }
}
