package messages;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.solsalia.callrecorder.R;

import app.calls.support.PermissionUtils;

/**
 * Asks for the notification permission; the action requests it.
 */
public class NotificationPermissionMessage extends HeaderMessage {
    public NotificationPermissionMessage(Context context, int priority) {
        super(context, priority, R.string.rationale_permission_notifications);
        setAction(R.string.enable, null);
    }

    public void setOnActionListener(View.OnClickListener listener) {
        setActionListener(listener);
    }

    @Override
    protected void onAction(View view) {
        PermissionUtils.requestNotificationPermission((Activity) context);
        super.onAction(view);
    }
}
