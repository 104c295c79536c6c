package messages;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferenceFragment;

import app.calls.support.PermissionUtils;
import app.cloud.CloudUtils;

/**
 * Builds the main screen's header messages. A message id is also its priority, so a smaller id
 * is shown first.
 */
public class MessageManager {
    private final Activity activity;
    private final boolean cloudLoggedIn;
    private int activityType = 0;

    /**
     * cloudLoggedIn makes the permissions message ask for the contacts access that cloud sync
     * needs as well.
     */
    public MessageManager(Activity activity, boolean cloudLoggedIn) {
        this.activity = activity;
        this.cloudLoggedIn = cloudLoggedIn;
    }

    /**
     * Type 0 is the main screen, the only screen these messages are built for.
     */
    public void setActivityType(int type) {
        activityType = type;
    }

    /**
     * Returns null for an unknown id, and on any screen but the main one.
     */
    public HeaderMessage createMessage(int id) {
        if (activityType != 0)
            return null;

        HeaderMessage message;
        switch (id) {
            case 1:
                return new HeaderMessage(activity, id, R.string.policy_restrictions_prevent_recording);
            case 3:
                message = new HeaderMessage(activity, id, R.string.msg_cloud_login_required);
                message.setAction(R.string.login, v -> CloudUtils.openCloudSettings(activity));
                return message;
            case 5:
                message = new HeaderMessage(activity, id, R.string.msg_permissions_missing);
                message.setAction(R.string.give_permissions, v -> PermissionUtils
                        .ensureInitialPermissions((AppCompatActivity) activity, cloudLoggedIn));
                return message;
            case 6:
                message = new HeaderMessage(activity, id, R.string.msg_configuration);
                message.setAction(R.string.configuration,
                        v -> ServiceUtil.applyAndroid10Config(activity));
                return message;
            case 7:
                message = new HeaderMessage(activity, id,
                        R.string.turn_on_accessibility_service_to_enable_recording);
                message.setAction(R.string.accessibility, v -> openAccessibilityIntro());
                return message;
            case 8:
                return new NotificationPermissionMessage(activity, id);
            case 9:
                return new HeaderMessage(activity, id,
                        R.string.policy_restrictions_prevent_recording_with_accessibility);
            case 10:
                message = new HeaderMessage(activity, id, R.string.battery_optimizations_recommended);
                message.setAction(R.string.settings, v -> ServiceUtil.openAppSettings(activity));
                return message;
            case 11:
                message = new HeaderMessage(activity, id, R.string.msg_share_app);
                message.setAction(R.string.share, v -> MainPreferenceFragment.shareApp(activity));
                return message;
            case 12:
                return new DownloadModelMessage(activity, id);
            case 40:
                return new HeaderMessage(activity, id, R.string.ready_to_record_your_calls);
            case 50:
                return new HeaderMessage(activity, id, R.string.msg_bluetooth);
            case 60:
                return new HeaderMessage(activity, id, R.string.msg_wifi_calling);
            case 90:
                return new RateMessage(activity, id);
            case 91:
                return new FeedbackMessage(activity, id);
        }
        return null;
    }

    private void openAccessibilityIntro() {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.putExtra("intro_set_type", 3);
        intent.putExtra("sender", "UserMessageFactory");
        ServiceUtil.startActivitySafely(activity, intent, "UserMessageFactory");
    }
}
