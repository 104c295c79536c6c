package com.solsalia.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecordercore.cloud.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Runs the app under Robolectric as Android does: bound services answer with their own binder. */
public final class AppRun {
    private AppRun() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes bindService() reach a real instance of each bound service of the app. */
    public static void bindServices() {
        bind(MediaService.class);
        bind(ConverterService.class);
        bind(SyncService.class);
    }

    private static void bind(Class<? extends Service> cls) {
        Intent intent = new Intent(app(), cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service.onBind(intent));
    }

    /** The launcher activity started from its launcher intent. */
    public static ActivityController<MainActivity> launch() {
        bindServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
