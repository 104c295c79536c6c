/*
 * Binds recording entries to list rows that show the contact name, a relative time and a contact
 * photo, or a fallback call icon when there is none. The constructor does all contact lookups and
 * photo decoding up front and caches the photos by contact id. getView then only reads from the
 * entries and that cache while filling recycled or newly inflated rows.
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
import java.util.HashMap;
import java.util.Map;

public class RecordingAdapter extends ArrayAdapter<RecordingEntry> {

	private ArrayList<RecordingEntry> items;
	/**
	 * Holds a photo only for contact ids that have one; a missing key makes getView show the
	 * default call icon.
	 */
	private Map<Long, Bitmap> bitmapMap;

	public RecordingAdapter(Context context, int textViewResourceId, ArrayList<RecordingEntry> items) {
		super(context, textViewResourceId, items);

		this.items = items;

		bitmapMap = new HashMap<Long, Bitmap>();
		for (RecordingEntry r : items) {
			// Must run before getContactId, because that id is only set by this lookup; an entry
			// whose number matches no contact keeps id 0.
			r.loadContactInfo(context);
			Bitmap bitmap = RecordingEntry.openPhoto(r.getContactId(), getContext());
			if (bitmap != null) {
				bitmapMap.put(r.getContactId(), bitmap);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// Reuses the row the list hands back and inflates a new one only when none is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.recording, null);
		}

		RecordingEntry r = items.get(position);

		if (r != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			ImageView image = (ImageView) v.findViewById(R.id.icon);

			if (tt != null) {
				tt.setText(r.getContactName());
			}
			if (bt != null) {
				bt.setText(r.getRelativeTimeString(getContext()));
			}
			if (image != null) {
				long contactId = r.getContactId();
				if (contactId > -1) {
					Bitmap bitmap = bitmapMap.get(contactId);
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(R.drawable.call);
					}
				} else {
					image.setImageResource(R.drawable.call);
				}
			}
		}

		return v;
	}

	@Override
	public RecordingEntry getItem(int position) {
		RecordingEntry r = items.get(position);
		return r;
	}
}
