/*
 * Shows the recording details layout and, each time it starts, asks its host
 * RecordingDetailsActivity to set up its views.
 */
package app.calls.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecordingDetailsActivity;

public class RecordingDetailsFragment extends Fragment {
  private View rootView = null;
  
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState ) {
    rootView = inflater.inflate(
                  R.layout.recording_detail, container, false );
    return rootView;
  }
  
  @Override
  public void onStart() {
    // initViews runs before super.onStart, after the layout from onCreateView exists; with no
    // attached activity, the call is skipped.
    RecordingDetailsActivity activity = (RecordingDetailsActivity)getActivity();
    if( activity != null ) activity.initViews();
    
    super.onStart();
    
  }
  
  
  /**
   * getView returns null before onCreateView has returned, so a lookup made that early throws.
   */
  public View findViewById( int id ){
    // Searches the view returned by getView, not rootView.
    return super.getView().findViewById( id );
  }
}
