/*
 * Hosts a record list fragment chosen by the launching intent's action. onCreate sets up the
 * layout and toolbar, then parseIntent maps the action to a list type, a title and an argument
 * bundle. These are handed to RecordListFragment.newInstance, and the fragment is added to the
 * container. refreshRecordings forwards to that fragment, and resuming the trash list resets a
 * stage value in ServiceUtil.
 */
package app.calls.support;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

public abstract class RecordingListActivityBase extends AbstractRecordingActivity {
  private Bundle args;
  private String title;
  private int listType;
  private RecordListFragment fragment;
  
  // Reads the list type and title from the intent action and finishes
  // the activity if required data is missing.
  private void parseIntent(){
    Intent intent = getIntent();
    if( intent == null ) finish();
    
    String action = intent.getAction();
    // finish only schedules the activity to close, so the method keeps running. Setting action to
    // "" lets the equals checks proceed; with no match, listType stays 0 and title stays null.
    if( action == null ){
      finish();
      action = "";
    }
    
    args = new Bundle();
    
    if( action.equals( "history" ) ){
      listType = 2;
      title = "History";
      
      // The history list needs the caller's phone number in the "phone-number" extra, which is
      // copied into the fragment arguments.
      String phoneNumber = intent.getStringExtra( "phone-number" );
      if (phoneNumber == null) finish();
      args.putString( "phone-number", phoneNumber );
      
    }else if( action.equals( "inbox" ) ){
      listType = 0;
      title = "Inbox";
      
    }else if( action.equals( "saved" ) ){
      listType = 1;
      title = "Saved";
      
    }else if( action.equals( "voice" ) ){
      listType = 7;
      title = "Voice";
      
    }else if( action.equals( "trash" ) ){
      listType = 3;
      title = "Trash";
      
    }else if( action.equals( "spam" ) ){
      listType = 4;
      title = "Spam";
      
    }else if( action.equals( "alert" ) ){
      listType = 5;
      title = "Alert";
    }
  }
  
  @Override
  protected void refreshRecordings(){
    fragment.refresh();
  }
  
  @Override
  protected void onCreate( Bundle savedInstanceState ){
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_recording_list );
    
    Toolbar toolbar = (Toolbar)findViewById( R.id.toolbar );
    setSupportActionBar( toolbar );
    
    parseIntent();
    
    // Create the record list fragment
    fragment = RecordListFragment.newInstance( listType, title, args );
    
    // Display it on the screen
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add( R.id.fragmentContainer, fragment );
    transaction.commit();
  }
  
  @Override
  public void onResume(){
    super.onResume();
    
    // listType 3 is the trash list set in parseIntent.
    if (listType == 3){
      ServiceUtil.setSrModelStage( 0 );
    }
  }
}
