/*
 * Shows a dialog for controlling manual recording through a single shared instance. One button
 * toggles recording by broadcasting a custom action, one opens CommentsActivity for the recording
 * with the highest ID, and one closes the dialog. app_launched hides any earlier dialog before
 * building a new one. The dialog and toggle button are kept in fields so listeners and hideDialog
 * can reach them. The toggle label is read from RecordingNotification's CustomRecordingStateFlag
 * when shown and flipped locally on each click.
 */
package com.solsalia.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ManualRecording 
{
    private final static String APP_PNAME = "com.solsalia.callrecorderpro";
    private final static int CALLS_UNTIL_PROMPT = 1000;
    private final static String APP_TITLE = "Auto Call Recorder";// App Name 
    /**
     * Created on the first GetInstance call and reused afterwards.
     */
    private static ManualRecording SingleManualRecording = null;
    /**
     * Replaced each time showDialog runs.
     */
    public static Button b1;
    
    private ManualRecording() {
        super();
    }
    
    public static ManualRecording GetInstance() {
    
    	if (SingleManualRecording == null)
    	{
    	       SingleManualRecording = new ManualRecording();
    	}

    	return SingleManualRecording;
    }
    
    
    /**
     * Listeners read this field at click time, so they act on the most recently built dialog.
     */
    private Dialog dialog;
 
    public void app_launched(Context mContext) {
        // The old dialog is hidden, not dismissed, before the field is overwritten.
        hideDialog();
        showDialog(mContext);
    }
    
	public void showDialog(final Context mContext) {
    	dialog = new Dialog(mContext);
   		dialog.setTitle("Manual Recording");
   		
   		LinearLayout ll = new LinearLayout(mContext);
   		ll.setOrientation(LinearLayout.VERTICAL);
   			
		
		b1 = new Button(mContext);
		
		String msg = "Start record";
		
		// Offers Stop while a custom recording is running, otherwise Start.
		if (RecordingNotification.GetInstance().CustomRecordingStateFlag) {
			msg  = "Stop record";
		}
		
		b1.setText(msg);
		b1.setOnClickListener(new View.OnClickListener() {            
		    public void onClick(View v) {           
		    	// The label is chosen from the state before the broadcast, so it names the next
		    	// action. For example, if recording was on, this click stops it and the button
		    	// then offers Start.
		    	String msg = "Stop record";
		    	
		    	if (RecordingNotification.GetInstance().CustomRecordingStateFlag) {
					msg  = "Start record";
				}
		    	
		    	Intent intent=new Intent();    	
		    	intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
				mContext.sendBroadcast(intent);
				
				// b1 is the static field, so this relabels the most recently created button.
				b1.setText(msg);
		    }
		});
   		
   		
		ll.addView(b1);
		
		Button b2 = new Button(mContext);
		b2.setText("Edit comment");
		b2.setOnClickListener(new View.OnClickListener() {            
		    public void onClick(View v) {           
		    	
		    	Intent i = new Intent(mContext, CommentsActivity.class);
				  
	    		RecordingsManager recordingMenegar = new RecordingsManager(mContext);
				// The highest recording ID is passed as the id extra.
				int lastID = recordingMenegar.getMaxID();
	    		i.putExtra("id", lastID);
		    	mContext.startActivity(i);
		    	
		    	dialog.dismiss();
		    }
		});
		ll.addView(b2);
		
		Button b3 = new Button(mContext);
		b3.setText("Close");
		b3.setOnClickListener(new View.OnClickListener() {            
		    public void onClick(View v) {           
		    	
		    	dialog.dismiss();
		    }
		});
		ll.addView(b3);		
        
        dialog.setContentView(ll);
        dialog.show();
	}
	
	public void hideDialog() {
		
		// Does nothing if no dialog was built yet or it is not showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.hide();
		}		
	}
}
