/*
 * Renders an options list from a string array and styles each row by its text and position. Rows
 * starting with "Actions" become bold headers, blank strings become thin dark dividers, and other
 * rows are full-size items whose icon is chosen by label prefix.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.R;

public class OptionsArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;

	public OptionsArrayAdapter(Context context, String[] values) {
		super(context, R.layout.options_row, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call instead of reusing convertView, so each size
		// change below starts from the layout defaults.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.options_row, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.labeloptions);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		textView.setText(values[position]);

		String s = values[position];
		// Heights are in pixels. The 10 is kept only by blank strings at positions other than
		// those listed below.
		rowView.getLayoutParams().height = 10;
		if (true == s.startsWith("Actions")) {
			rowView.getLayoutParams().height = 45;
			textView.setTextSize(16);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			imageView.getLayoutParams().height = 0;
			imageView.getLayoutParams().width = 0;

		} else if (true == s.equals("")) {
			// Position 2 gets a 4-pixel divider and positions 4, 6, 8 and 10 get 1-pixel ones.
			// Zero text size and a zero-size icon hide the row's content.
			if (2 == position) {
				rowView.getLayoutParams().height = 4;
				imageView.getLayoutParams().height = 0;
				imageView.getLayoutParams().width = 0;
				textView.setTextSize(0);
				rowView.setBackgroundColor(0xFF444444);
			} else if ((4 == position) || (6 == position) || (8 == position) || (10 == position)) {
				rowView.getLayoutParams().height = 1;
				imageView.getLayoutParams().height = 0;
				imageView.getLayoutParams().width = 0;
				textView.setTextSize(0);
				rowView.setBackgroundColor(0xFF444444);
			}
		} else {
			// Labels with no matching prefix keep the icon from the layout.
			rowView.getLayoutParams().height = 80;
			textView.setTextSize(20);
			if (true == s.startsWith("Settings")) {
				imageView.setImageResource(R.drawable.settings);
			} else if (true == s.startsWith("Search")) {
				imageView.setImageResource(R.drawable.search);
			} else if (true == s.startsWith("Delete")) {
				imageView.setImageResource(R.drawable.delete32);
			} else if (true == s.startsWith("Save")) {
				imageView.setImageResource(R.drawable.save);
			} else if (true == s.startsWith("Share")) {
				imageView.setImageResource(R.drawable.share);
			}
		}

		return rowView;
	}

}
