/*
 * Shows each settings menu entry as a row with a label and an icon, taking the text and the
 * drawable resource id from two lists matched by position. getView reuses a recycled row or
 * inflates the settings layout, then fills the text view and decodes the icon bitmap.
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

public class SettingsAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        /**
         * Resource ids paired with items by index; this list needs at least as many entries as
         * items.
         */
        private ArrayList<Integer> icons; 
        
        public SettingsAdapter(Context context, int textViewResourceId, ArrayList<String> items, ArrayList<Integer> icons) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.icons = icons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so the layout's root layout parameters are not
                    // applied.
                    v = vi.inflate(R.layout.settings, null);
                }
                
                String text = items.get(position);
                int icon_id = icons.get(position);
                if (text != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        ImageView image = (ImageView) v.findViewById(R.id.icon);
                       
                        if (tt != null) {
                              tt.setText(text);                              
                        }
                        if (image != null) {
                        	// The icon is decoded from resources on every call, recycled rows
                        	// included.
                        	Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), 
                        						icon_id);
                        	image.setImageBitmap(bitmap);
                        }
                }
                return v;
        }
        
        @Override
        public String getItem(int position){
        	// Reads the adapter's own list, the same one that was passed to the superclass.
        	return items.get(position);
        }

}
