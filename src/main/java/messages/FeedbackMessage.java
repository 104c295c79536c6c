package messages;

import android.content.Context;

import com.solsalia.callrecorder.R;

/**
 * Asks for feedback in a store review; it acts as the rate message.
 */
public class FeedbackMessage extends RateMessage {
    public FeedbackMessage(Context context, int priority) {
        super(context, priority, R.string.msg_feedback);
    }
}
