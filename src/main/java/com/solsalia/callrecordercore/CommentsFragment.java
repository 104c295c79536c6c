/*
 * Loads the comment subject and body of one recording from the database and shows them in two edit
 * fields; on pause it saves them back when either text has changed. The recording is picked by the
 * "id" extra of the host activity's intent. onCreate publishes the instance statically,
 * onCreateView fills the fields, onResume snapshots the trimmed text, and onPause compares against
 * that snapshot. The edit fields are held in static fields, so the static getters let other code
 * read the current text without holding the fragment.
 */
package com.solsalia.callrecordercore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsalia.callrecorder.R;

public class CommentsFragment extends SherlockFragment 
{
	public static EditText myCommentSubject = null;
	private static EditText myCommentBody = null;
	public static CommentsFragment commentsFragment = null;
	private Button closeButton;
	/**
	 * Recording id from the intent's "id" extra; 0 when the extra is missing.
	 */
	int Id = 0;
	private DatabaseHelper recordingsManager = null;
	/**
	 * Trimmed baselines captured in onResume; onPause compares the current text against them to
	 * decide whether to save.
	 */
	private String commentSubjectString = "";
	private String commentBodyString = "";
	
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) 
    {
    	View view = inflater.inflate(R.layout.comments_fragment, null);
    	
    	// database access for the recording
		recordingsManager = new DatabaseHelper(getActivity());	
		   	
		// recording Id
		Id = getActivity().getIntent().getIntExtra("id", 0);
		
	   	myCommentSubject = (EditText) view.findViewById(R.id.editTextCommentSubjectFragment);
    	myCommentBody = (EditText) view.findViewById(R.id.editTextCommentBodyFragment);
    	
    	// The helper is opened only for the two reads and closed again before the view is
    	// returned.
    	recordingsManager.open();
    	String subjectFromDB = recordingsManager.getCommentSubject(Id);
    	String bodyFromDB = recordingsManager.getCommentBody(Id);
    	recordingsManager.close();
    	    	  	
    	if ("" != subjectFromDB)
    	{
    		myCommentSubject.setText(subjectFromDB);
    	}
    	if ("" != bodyFromDB)
    	{
    		myCommentBody.setText(bodyFromDB);
    	}
    	
    	return view;
    } 
    
    // Return the comment subject
    public static String getCommentSubject()
    {
    	// Returns an empty string before onCreateView has set the field, so the trim and equals
    	// calls in onPause and onResume never see null.
    	return null == myCommentSubject ? "" : myCommentSubject.getText().toString();
    }
    
    // Return the comment body
    public static String getCommentBody()
    {
    	return null == myCommentBody ? "" : myCommentBody.getText().toString();
    }
    
    // Called when the fragment is created
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        commentsFragment = this;        
    }
	
    // save the comments if they were changed
    @Override
    public void onPause() 
    {
       super.onPause(); 
       // Comparison is on trimmed text: a subject of "Hello" edited to "Hello  " needs no save,
       // while "Hello" edited to "Hi" does. When either field changed, both current values are
       // saved together.
       boolean commitNeeded = !getCommentSubject().trim().equals(commentSubjectString.trim()) || !getCommentBody().trim().equals(commentBodyString.trim());
       if (commitNeeded)
	   {
	   		AppUtils.saveComments(getActivity().getBaseContext(), recordingsManager, Id, getCommentSubject(), getCommentBody());
	   }
    }
    
    // Called when the fragment is resumed
    @Override
    public void onResume()
    {  
	    super.onResume();
	   
	    // save the subject and comment body
	    commentSubjectString = getCommentSubject().trim();
	    // Fragment onResume runs after onCreateView, so this baseline holds the text just loaded
	    // from the database.
	    commentBodyString = getCommentBody().trim();
	   }
}
