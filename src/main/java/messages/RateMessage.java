package messages;

import android.content.Context;
import android.view.View;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.RatePreferences;

/**
 * Asks to rate the app. The action opens the store page and ends the prompt for good; closing
 * counts as "no thanks" and puts the prompt off.
 */
public class RateMessage extends HeaderMessage {
    public RateMessage(Context context, int priority) {
        this(context, priority, R.string.msg_rate);
    }

    protected RateMessage(Context context, int priority, int textResId) {
        super(context, priority, textResId);
        setAction(R.string.rate_app, null);
    }

    public void setOnActionListener(View.OnClickListener listener) {
        setActionListener(listener);
    }

    @Override
    protected void onAction(View view) {
        CallSettings.openUrlInBrowser(context, CallSettings.getEdition().getStoreUrl());
        RatePreferences.disableRatePrompt(context);
        ServiceUtil.putIntPref(context, "rate_header_state", 0);
        super.onAction(view);
    }

    @Override
    protected void onClose(View view) {
        RatePreferences.advanceRateCounter(context);
        ServiceUtil.putIntPref(context, "rate_header_state", 0);
        super.onClose(view);
    }
}
