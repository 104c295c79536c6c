/*
 * Shows the caller's contact photo on the player's first page. onCreate resolves a fallback
 * contact icon from the theme, and onCreateView inflates the layout and loads a thumbnail for the
 * intent's contactid extra, using the fallback when no thumbnail is returned.
 */
package com.solsalia.callrecordercore;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsalia.callrecorder.R;

/* This class is used to load the contact image once the page loads and make it
 * accessible via the activity layout
 */

public class PlayerContactFragment extends SherlockFragment {
	private int Id = 0;

	private EditText CommentSubject = null;
	private EditText CommentBody = null;
	private Button closeButton;
	private int contactResourceId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View summary = inflater.inflate(R.layout.player_contact_photo,
				container, false);
		long contactId = getActivity().getIntent().getExtras()
				.getLong("contactid", 0);
		ImageView imgView = (ImageView) summary
				.findViewById(R.id.imageViewPlayer);
		// The default extra is 0, which passes this check; only a negative id skips the lookup and
		// shows the theme icon directly.
		if (contactId > -1) { 
			Bitmap contactThumb = ContactPhotoLoader.load(contactId,
					getActivity().getBaseContext(), 2);
			if (contactThumb != null)
				imgView.setImageBitmap(contactThumb);
			else
				imgView.setImageResource(contactResourceId);
		} else {
			imgView.setImageResource(contactResourceId);
		}

		return summary;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the drawable from the theme
		TypedArray resDrawables = getActivity().getTheme()
				.obtainStyledAttributes(new int[] { R.attr.contactBigIcon });
		// Resolved in onCreate, which runs before onCreateView, so the fallback id is ready when
		// the image is set; 0 if the theme lacks the attribute.
		contactResourceId = resDrawables.getResourceId(0, 0);
	}
}
