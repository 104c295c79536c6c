package app.calls.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.x_2;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecordingDetailsActivity;

public class RecordingDetailsFragment extends x_2 {
  private View rootView = null;
  
  @Override
  public View Q0(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState ) {
    rootView = inflater.inflate(
                  R.layout.recording_detail, container, false );
    return rootView;
  }
  
  @Override
  public void j1() {
    // The host must be a RecordingDetailsActivity or the cast throws. initViews runs before the
    // superclass call and is skipped when the host is null.
    RecordingDetailsActivity activity = (RecordingDetailsActivity)C();
    if( activity != null ) activity.initViews();
    
    super.j1();
    
  }
  
  
  public View findViewById( int id ){
    // Searches the view returned by p0, not rootView.
    return super.p0().findViewById( id );
  }
}
