package app.calls.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsalia.callrecordercore.ServiceUtil;

/**
 * An abstract base class with functionality shared by the call broadcast receivers.
 */
public abstract class CallReceiverBase extends BroadcastReceiver {
  /**
   * The Context passed to the receiver.
   */
  protected Context context = null;

  /**
   * The intent extras.
   */
  protected Bundle extras = null;

  /**
   * Flag indicating whether to skip the receive event
   */
  protected boolean skip = false;

  /**
   * Determines whether the call broadcast should be ignored.
   * 
   * @return true if should skip the processing of the call broadcast, false otherwise.
   */
  private boolean shouldSkip() {
    // A broadcast without extras is always skipped, before any preference is read.
    if( extras == null ) return true;
    
    // A missing recording_mode counts as mode 1. When recording is disabled, only mode 2 gets past
    // the next check.
    int recordingMode = ServiceUtil.getIntPref( context, "recording_mode", 1 );
    
    // Without this setting, only recording mode 2 is handled.
    if( !ServiceUtil.isCallRecordingEnabled() && 
        recordingMode != 2 )
      return true;
    
    // check if the service should run in the first place
    if( !ServiceUtil.getBooleanPref( context, "service_run", true) ) return true;

    ProInstalledMarker proMarker = new ProInstalledMarker(context);
    if (proMarker.isMarkerValid()) return true;

    return false;
  }
  
  @Override
  public void onReceive( Context context, Intent intent) {
    this.context = context;
    this.extras = intent.getExtras();
    // Recomputed on every broadcast, so subclasses call super.onReceive first and read skip after
    // it. Context and extras are also replaced each time.
    skip = shouldSkip();
  }

}
