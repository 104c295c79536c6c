/*
 * Binds ContactEntry items to rows inflated from the contact layout. Each row shows the contact's
 * name and either the contact's photo or a default icon.
 */
package com.solsalia.callrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<ContactEntry> {

	private ArrayList<ContactEntry> items;

	public ContactsAdapter(Context context, int textViewResourceId, ArrayList<ContactEntry> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list passes one in; a new row is inflated only when
		// convertView is null.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.contact, null);
		}
		ContactEntry c = items.get(position);
		if (c != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			ImageView image = (ImageView) v.findViewById(R.id.icon);

			if (tt != null) {
				tt.setText(c.getName());
			}
			if (image != null) {
				long contactId = c.getId();
				// An id of -1 or below has no photo to look up, so it falls back to the contact
				// drawable, as does a null photo.
				if (contactId > -1) {
					Bitmap bitmap = RecordingEntry.openPhoto(contactId, getContext());
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(R.drawable.contact);
					}
				} else {
					image.setImageResource(R.drawable.contact);
				}
			}

		}
		return v;
	}
	
	/**
	 * Reads from the same list given to the constructor, which is also the list the base adapter
	 * holds.
	 */
	@Override
	public ContactEntry getItem(int position) {
		ContactEntry c = items.get(position);
		return c;
	}
	
}
