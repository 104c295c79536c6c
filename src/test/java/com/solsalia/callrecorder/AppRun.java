/*
 * Runs the app under Robolectric as close to a device as the tests need. bind and bindPro register
 * concrete binders so that bindService calls from screens reach real service instances; launch
 * binds them all before it builds MainActivity from its launcher intent. call, answer and hangUp
 * replay phone-state broadcasts, find the recording service the manifest's receiver started
 * (directly or through an alarm), run it, and keep idling the main looper while its delayed work
 * runs. Every helper works on the application returned by app(), which also makes paused
 * AsyncTasks run on the calling thread.
 */
package com.solsalia.callrecorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecorderpro.RemoteService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Runs the app under Robolectric as Android does: bound services answer with their own binder. */
public final class AppRun {
    private AppRun() {}

    public static Application app() {
        // Screens' AsyncTasks finish within the test that started them, not in the next one.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /** As after the first start's introduction: terms accepted, no accessibility intro pending. */
    public static void pastIntroduction() {
        // Both prefs have to be stored before launch(), so the main screen opens directly instead
        // of the introduction.
        ServiceUtil.putBooleanPref(app(), "user_agree_to_terms", true);
        ServiceUtil.putBooleanPref(app(), "show_accessibility_intro", false);
    }

    /** The recording of that id as the database holds it now, or null. */
    public static com.solsalia.callrecordercore.RecordingEntry row(int id) {
        com.solsalia.callrecordercore.CallDatabase db = new com.solsalia.callrecordercore.CallDatabase(app());
        // The database is closed in finally, even when getRecording throws.
        db.openReadable();
        try {
            return db.getRecording(id);
        } finally {
            db.closeDb();
        }
    }

    /** Makes bindService() reach a real instance of each bound service of the app. */
    public static void bindServices() {
        bind(MediaService.class);
        bind(ConverterService.class);
        bind(SyncService.class);
        // The binder comes from a fresh RemoteService that is never created through a controller;
        // only its onBind result is used.
        bindPro(new RemoteService().onBind(null));
    }

    /** Makes MainActivity's bind to the pro app's status service (g2.b_2) reach {@code status}. */
    public static void bindPro(IBinder status) {
        // The action is the status interface's class name and the component is the pro package's
        // service, so only a bind with this exact intent gets status. A later call replaces the
        // binder, which is how a test switches the pro app's answer.
        Intent intent = new Intent(g2.b_2.class.getName())
                .setClassName("com.solsalia.callrecorderpro", "com.solsalia.callrecorderpro.RemoteService");
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), status);
    }

    /** Makes bindService() reach a new instance of the service, which is returned. */
    public static <T extends Service> T bind(Class<T> cls) {
        Intent intent = new Intent(app(), cls);
        // create() runs onCreate without a start command, and onBind is called once here, so every
        // later bind gets the same binder.
        T service = Robolectric.buildService(cls, intent).create().get();
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /**
     * Hands the next sync request the app started to {@code service} (the instance bind() made,
     * which bindService reaches) and waits until the service has handled it.
     */
    public static Intent sync(SyncService service) {
        Intent intent;
        do {
            // Started-service intents are taken in order and other services' starts are dropped;
            // if the queue runs out first, intent is null and the loop throws.
            intent = Shadows.shadowOf(app()).getNextStartedService();
        } while (!SyncService.class.getName().equals(intent.getComponent().getClassName()));
        // The main looper runs first so work posted before the start is done. The start is then
        // queued on the service's own mServiceLooper, which is idled to handle it, and the main
        // looper runs again for whatever the service posted back.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(intent, 0, 1);
        Shadows.shadowOf((Looper) org.robolectric.util.ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** Each test has its own data folder, but FileProvider keeps the roots of the first it served. */
    public static void forgetFileProviderRoots() {
        try {
            // sCache is FileProvider's static map of roots per authority; clearing it makes the
            // next use rebuild the roots from the current test's folders.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher activity started from its launcher intent. */
    public static ActivityController<MainActivity> launch() {
        // The services are bound before the activity is built, so binds made in its lifecycle find
        // them.
        bindServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * A call from {@code number} as the phone reports it: the phone-state broadcasts reach the
     * manifest's receiver, the recording service it starts (directly or by an alarm) takes the
     * call, and idle ends it. False when the receiver started no service.
     */
    public static boolean call(String number) throws InterruptedException {
        // hangUp runs even when no service started, so the phone always ends idle.
        ServiceController<CallRecorderService> service = answer(number, false);
        hangUp(service);
        return service != null;
    }

    /** The call taken after ringing, or placed when {@code outgoing}: the recording service it started, or null. */
    public static ServiceController<CallRecorderService> answer(String number, boolean outgoing) throws InterruptedException {
        // An incoming call rings before it goes off-hook; an outgoing call starts off-hook.
        if (!outgoing) phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        Intent start = Shadows.shadowOf(app()).getNextStartedService();
        while (start != null && !CallRecorderService.class.getName().equals(start.getComponent().getClassName())) {
            start = Shadows.shadowOf(app()).getNextStartedService();
        }
        // If the receiver scheduled the start with an alarm instead of starting the service, the
        // saved intent of the next alarm's PendingIntent is used; only that one alarm is checked.
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(app().getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        if (start == null && alarm != null && alarm.operation != null) {
            start = Shadows.shadowOf(alarm.operation).getSavedIntent();
        }
        ServiceController<CallRecorderService> service = start == null ? null
                : Robolectric.buildService(CallRecorderService.class, start).create().startCommand(0, 1);
        // The service is reported as running so that app code asking ActivityManager sees the
        // recording in progress.
        if (service != null) listRunning(CallRecorderService.class);
        settle();
        return service;
    }

    /** Idle ends the call. */
    public static void hangUp(ServiceController<CallRecorderService> service) throws InterruptedException {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        settle();
        if (service != null) {
            // destroy ends the service, and listRunning with no classes clears the running list
            // again.
            service.destroy();
            listRunning();
        }
    }

    /** The services the phone lists as running, as ActivityManager reports them to the app. */
    public static void listRunning(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            running.add(info);
        }
        // Each call replaces the whole list rather than adding to it.
        Shadows.shadowOf(app().getSystemService(ActivityManager.class)).setServices(running);
    }

    private static void phoneState(String state, String number) {
        // The state string is mapped to the call-state value so getCallState agrees with the
        // broadcast: idle gives 0, ringing 1, and anything else 2 (off-hook).
        Shadows.shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(
                state.equals(TelephonyManager.EXTRA_STATE_IDLE) ? 0 : state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? 1 : 2);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling here lets the receiver handle each state before the next one is sent.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the recording service's delayed start (0.5 s by default) and its stop run. */
    public static void settle() throws InterruptedException {
        // 30 rounds of 50 ms give 1.5 s of real time, which covers the 0.5 s default start delay,
        // and the main looper is idled after every sleep.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not visible is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only non-empty texts are kept; the walk is depth-first, with each parent before its
        // children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
