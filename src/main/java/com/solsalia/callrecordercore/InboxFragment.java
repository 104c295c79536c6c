/*
 * Shows the inbox list of recordings through the recording-list base fragment, and keeps its
 * scroll offset in the shared static AppUtils.inboxPosition. Each time the fragment is created it
 * also checks the default preferences and may show a license warning dialog. The instance is
 * published in a static field for other code to reach.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalia.callrecorder.R;

import java.util.ArrayList;

public class InboxFragment extends AbstractRecordingListFragment {

	public static InboxFragment InboxActivityPtr;

	private Resources appRes = null;
	private SharedPreferences sharedPrefs;


	@Override
	public void SavePostion(int pos)
	{
		AppUtils.inboxPosition=pos;

	}

	@Override
	public void setPosition()
	{
		getListView().setSelection(AppUtils.inboxPosition);

	}

	@Override
	public void setPositionAfterPause()
	{
		AppUtils.inboxPosition=getListView().getFirstVisiblePosition();

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	)
	{
		return inflater.inflate(R.layout.inbox, null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appRes = getResources();
		// Static pointer to the most recently created instance.
		InboxActivityPtr = this;

		createDialog();
	}

	@Override
	protected ArrayList<ContactPhotoLoader> getRecordings()
	{
		// Opened read-only for the single inbox query and closed before returning.
		recordingManager.openReadable();
		ArrayList<ContactPhotoLoader> list = recordingManager.getInboxRecordings();
		recordingManager.close();
		return list;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void createDialog()
	{
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		//Error message
		if (!sharedPrefs.getBoolean(new String(AppUtils.licenseFlagKey), false))
		{
			// Strictly greater than 10: a stored count of 11 shows the dialog, 10 does not, and a
			// missing count reads as 0.
			if (sharedPrefs.getInt(new String(AppUtils.launchCountKey), 0) > 10)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage(appRes.getString(R.string.license_could_not_be_verified))
		    	       .setCancelable(false)
		    	       .setPositiveButton(appRes.getString(R.string.ok), new DialogOkListener(this));
		    	        
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		}
	}

}
