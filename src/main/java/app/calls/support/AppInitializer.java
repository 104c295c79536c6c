/*
 * Runs the app-wide startup sequence for an Application. It registers the recording, playback and
 * conversion handler classes, records the package name, checks the app and Android versions, opens
 * the call database once, applies the saved language and reconciles the recorder preferences.
 * initialize drives these steps in a fixed order. initLocale sets the prefs field that
 * applyConfiguration later reads, so applyConfiguration needs initialize or initLocale to have run
 * first. A four-thread pool serves callers that hand work to execute.
 */
package app.calls.support;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ClipHandler;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.player.PlayerHandler;
import com.solsalia.callrecordercore.voicerecorder.RecordingHandler;

import ads.StartupTasks;
import app.veldelin.VeldeLin;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Centralizes common app startup logic.
 */
public class AppInitializer {
  private SharedPreferences prefs = null;
  private String packageName = "";
  private Context appContext = null;

  /**
   * Four worker threads are shared by every Runnable passed to execute; a fifth concurrent task
   * waits in the pool's queue until a thread frees up.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(4);
  
  private void initSettings( Application app ){
    ServiceUtil.applyAppTheme( app );
  }
  
  private void preloadAsyncTask(){
    try{
      // Class.forName loads and initializes the AsyncTask class on the calling thread; any
      // Throwable is swallowed so that startup continues.
      Class.forName( "android.os.AsyncTask" );
    }
    catch (Throwable ignore) {
      
    }
  }

  private void prepareContext(Context context){
  }

  /**
   * Returns at once and runs r later on a pool thread; nothing reports back to the caller when it
   * finishes.
   */
  public void execute(Runnable r){
    executor.execute(r);
  }
  
  public void initialize( Application app ) {
    // appContext is set first because the version checks, the preference reset, the marker and the
    // notification steps below all read it.
    appContext = app.getApplicationContext();
    
    initPlaceholder();

    initSettings( app );
    // Set Handler class for MediaService which handles recording
    MediaService.setHandlerClasses(RecordingHandler.class,null,PlayerHandler.class);

    // Set handler class for audio conversion class
    ConverterService.Companion.setConvertHandlerClass(ClipHandler.class);
    preloadAsyncTask();

    setPackageName( app.getPackageName() );
    CallSettings.setPackageName( app.getPackageName() );

    AppVersionHelper versionHelper = new AppVersionHelper();
    try{
      versionHelper.checkAppVersion( appContext );
    }
    catch( PackageManager.NameNotFoundException e ){
      Log.e( "CallRecorderAppHelper", "Failed to upgrade app version", e );
    }

    openDatabase( app );

    initLocale( app );

    // Add context sensitive data.
    prepareContext(app.getBaseContext());

    AndroidVersionHelper versionHelper2 = new AndroidVersionHelper();
    versionHelper2.checkVersion( appContext );
    
    // If the built-in recorder is not available, reset its recording options
    boolean biNotAvailable = !VeldeLin.getInstance(appContext).isAvailable();
    // For example, if the built-in recorder is unavailable and recording_mode is 2, or
    // built_in_recorder is true, both are rewritten to mode 1 and false. When the recorder is
    // available, neither value is touched.
    if( biNotAvailable &&
        ( ServiceUtil.getIntPref( appContext, "recording_mode", 1) == 
            2 || 
          ServiceUtil.getBooleanPref( appContext, "built_in_recorder", false ) ) ) {
      ServiceUtil.putIntPref( appContext, "recording_mode", 1 );
      ServiceUtil.putBooleanPref( appContext, "built_in_recorder", false );
    }

    ProInstalledMarker proMarker = new ProInstalledMarker( appContext );
    proMarker.ensureMarker();
    
    startForegroundUpdate( app );
    
    if( PermissionUtils.isAccessibilityServiceEnabled( appContext ) ){
      // Show the accessibility notification if:
      // 1) Accessibility is turned on
      // 2) New accessibility day event occured
      DailyOnceGate dailyGate = new DailyOnceGate(
            appContext, "accessibility_notification_day_counter" );
      if( dailyGate.shouldRunToday() ){
        RecordingNotification.getInstance().showWarningNotification(appContext );
      }
    }

    StartupTasks.run(appContext);
  }

  public void initLocale( Application app ){
    // The system default locale is stored before the saved language is applied; with no saved
    // choice, the empty string is passed on.
    CallSettings.locale = Locale.getDefault();   // access the System's language settings
    prefs = PreferenceManager.getDefaultSharedPreferences( app );
    // apply language preference to current context
    ServiceUtil.applyLocale( app.getBaseContext(),
        prefs.getString( "language_selected", "" ) );
  }
  
  public void startForegroundUpdate( Context context ){
    // The update intent is only sent when the service is already running, so this never starts the
    // service fresh.
    if( ServiceUtil.isServiceRunningInBackground( context ) ){
      // update service
      Intent service = new Intent( context, CallSettings.getServiceClass( context ) );
      service.setAction( "solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE" );
      ServiceUtil.startServiceCompat( context, service );
    }
  }

  public void initPlaceholder(){
  }

  public void setPackageName( String packageName ){
      this.packageName = packageName;
  }
  
  public void applyConfiguration( Application app ) {
    // Rereads the saved language from prefs, which stays null until initLocale has run.
    ServiceUtil.applyLocale( app.getBaseContext(),
        prefs.getString( "language_selected", "" ) );
  }

  public void openDatabase( Application app ) {
    CallDatabase manager = new CallDatabase( app );
    try {
      // The database is opened writable and then closed at once. A SQLiteException is logged, and
      // the finally block closes the manager on both paths.
      manager.openWritable();
    } catch( SQLiteException e ) {
      Log.e( "CallRecorderApplication", "Failed to open database", e );
    } finally {
      manager.closeDb();
    }
  }
}
