/*
 * Fills a details list with text lines, each drawn next to an icon. Icons come from a second list
 * of drawable resource ids, matched to the text by position.
 */
package com.solsalia.callrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecordingDetailsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;
    /**
     * Parallel to items: index i holds the drawable resource id for the text at index i, so it
     * needs at least as many entries as items.
     */
    private ArrayList<Integer> icons;

    public RecordingDetailsAdapter(Context context, int textViewResourceId, ArrayList<String> items, ArrayList<Integer> icons) {
        super(context, textViewResourceId, items);

        this.items = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Reuses a recycled row when one is passed and inflates the entry layout only on null.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.rec_details_entry, null);
        }

        String text = items.get(position);
        int icon_id = icons.get(position);
        // A null text leaves the row's views as they were, which on a recycled row means the
        // previous row's content stays.
        if (text != null) {
            TextView tt = (TextView) v.findViewById(R.id.toptext);
            ImageView image = (ImageView) v.findViewById(R.id.icon);
            if (tt != null) {
                tt.setText(text);
            }
            if (image != null) {
                // Decodes the resource again each time a row is bound, since nothing is cached
                // between calls.
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), icon_id);
                image.setImageBitmap(bitmap);
            }
        }
        return v;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }
}
