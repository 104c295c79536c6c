/*
 * A list fragment that serves as the options menu: row 0 opens the recording preferences, and the
 * action rows launch SearchCallsActivity with "SearchCalledFrom" and "Option" extras. Delete,
 * Search and (in the pro build) Share first show an Inbox/Saved dialog, and ActionDeleteFlag
 * carries the chosen action from the row tap to the dialog's listener. Pro Save skips the dialog
 * and goes straight to the inbox. Without SettingsKeys.ProVersion, Save and Share open the store
 * page for the pro app instead.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

public class OptionsFragment extends ListFragment{

    
    
    /**
     * The click handler acts on the indices 0, 3, 5, 7 and 9 and ignores the rest, so reordering
     * these entries changes what each row does.
     */
    public static final String[] TITLES = new String[] {
    	    "Settings","Actions","", "Delete","", "Search","", "Save (Pro)","","Share (Pro)",""
    	  };
    /**
     * Holds the action code that the dialog listener reads: 1 is delete, 2 is search and 3 is
     * share.
     */
    int ActionDeleteFlag = 0;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    OptionsArrayAdapter adapter= new OptionsArrayAdapter(getActivity(),TITLES);


	    setListAdapter(adapter);
        getListView().setDividerHeight(0); // hides the divider
        // The titles live in a static array, so once they are rewritten the pro labels stay for
        // every later instance in the process.
        if (true==SettingsKeys.ProVersion) {
        	TITLES[7] = "Save";
        	TITLES[9] = "Share";
        }
    }
	    
    
	@Override
		    public void onListItemClick(ListView l, View v, int position, long id) {
		        {
			        // The dialog listener captures and reuses this intent, so every dialog choice
			        // starts the activity with the same Intent object.
			        Intent intent = new Intent();
			        if (0==position) {
			        	intent.setClass(getActivity(),RecordingPreferencesActivity.class);
				        startActivity(intent);    		        	
			        }
			        else if ( (3 == position) || (5 == position) || (7 == position) || (9 == position) ) {
			        	CharSequence[] items= {"Inbox","Saved"};
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        	    switch (position) {
	        	    	// The flag is set before the dialog is built, so the listener sees the
	        	    	// action that matches this row.
	        	    	case 3: builder.setTitle("Delete");ActionDeleteFlag=1; break;
	        	    	case 5: builder.setTitle("Search");ActionDeleteFlag=2; break;
	        	    	case 7: builder.setTitle("Save");
	        	    	// In pro, Save opens the search screen on the inbox at once and returns
	        	    	// before any dialog is created.
	        	    	if (true==SettingsKeys.ProVersion) {
		        			intent.setClass(getActivity(),SearchCallsActivity.class);
		        			intent.putExtra("SearchCalledFrom","inbox");
		        			intent.putExtra("Option","save");
		        			startActivity(intent);
		        			return;
			        		}
			        	else {
			        			Intent viewIntent = new Intent("android.intent.action.VIEW",
			        			Uri.parse(SettingsKeys.PlayMarketProLocation)); 
			        			// A failure to start the store page, for example when no app
			        			// handles the market URI, is swallowed, and the tap does nothing.
			        			try
			        			{
			        				startActivity(viewIntent);
			        			}
			        			catch(Exception e)
			        			{
			        			}
			        		}				        
			        	    	return;
	        	    	case 9:
	        	    	if (true==SettingsKeys.ProVersion) {
	        	    		builder.setTitle("Share");
		        			// Share uses code 3 and then falls through to the shared dialog code
		        			// below.
		        			ActionDeleteFlag=3;
	        	    		builder.setTitle("");
	        	    		break;
		        		}
			        	else {
		        			Intent viewIntent = new Intent("android.intent.action.VIEW",
		        			Uri.parse(SettingsKeys.PlayMarketProLocation)); 
		        			try
		        			{
		        				startActivity(viewIntent);
		        			}
		        			catch(Exception e)
		        			{
		        			}
		        		}
		        	    	return;
		        	    default:

		        	    	builder.setTitle("");
		        	    }
		        	    
		        	    
		        	    // The order of items fixes the listener's pos: 0 means "Inbox" and 1 means
		        	    // "Saved".
		        	    builder.setItems(items, new DialogInterface.OnClickListener() {
								            @Override
								            public void onClick(DialogInterface dialog, int pos) {
		        	    	intent.setClass(getActivity(),SearchCallsActivity.class);
		        	    	
							        	// Each case writes the same two extra keys, so a second
							        	// choice on the reused intent replaces the earlier values.
							        	switch (pos) {
							        	case 0: // Inbox
							        		if (1==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","inbox");
							        			intent.putExtra("Option","delete");
							        		}
							        		else if (2==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","inbox");
							        			intent.putExtra("Option","search");
							        		}
							        		else if (3==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","inbox");
							        			intent.putExtra("Option","share");
							        		}
							        		break;
							        	case 1: // Saved
							        		if (1==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","saved");
							        			intent.putExtra("Option","delete");
							        		}
							        		else if (2==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","saved");
							        			intent.putExtra("Option","search");
							        		}
							        		else if (3==ActionDeleteFlag) {
							        			intent.putExtra("SearchCalledFrom","saved");
							        			intent.putExtra("Option","share");
							        		}
							        		break;
							        	}
							        	startActivity(intent);

					    }
					});

		        	    AlertDialog dialog = builder.create();
		        	    dialog.show();     
		        	    
		        	    
			        	
			        }
		        }
		        
		    }
		}
