/*
 * Backs a list of rows, each an icon beside large text, using two parallel lists read by position.
 * Titles must hold Strings and icons must hold Integer drawable resource ids at the same index.
 */
package app.calls.support;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsalia.callrecorder.R;

import java.util.ArrayList;

public class RecordingEntryAdapter extends BaseAdapter {
	private ArrayList textTitles;
	private ArrayList iconIds;
	private Context context;
		
	public RecordingEntryAdapter( Context c, int layout, ArrayList titles,
			ArrayList icons ) {
		context = c;
		textTitles = titles;
		iconIds = icons;
	}

	@Override
	public String getItem( int position ) {
		return (String) textTitles.get( position );
	}

	/**
	 * Swaps both lists by reference without notifying the list view, so callers need
	 * notifyDataSetChanged for the new rows to show.
	 */
	public void setData( ArrayList textTitles,
			ArrayList iconIds ) {
		this.textTitles = textTitles;
		this.iconIds = iconIds;
	}

	@Override
	public int getCount() {
		return textTitles.size();
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
     // Recycled row views are reused, so a row with a null title keeps whatever text and icon its
     // previous use showed.
     View v = convertView;
     if (v == null) {
     	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     	v = vi.inflate(R.layout.rec_details_entry, null);
     }
         
     String text = (String)textTitles.get( position );
     // The icon list must have an entry at every title position, or this get throws.
     int img = (Integer)iconIds.get( position );

     if(text != null) {                 
     	TextView tt = (TextView) v.findViewById(R.id.toptext);
     	ImageView ic = (ImageView)v.findViewById( R.id.icon );
     	if (tt != null) {
     		tt.setTextSize( 20 );
     		tt.setText( text );
     	}

     	if( ic != null ) {
     		try{
     			// A decode that runs out of memory is logged and the icon is left as it was, so
     			// the list keeps drawing.
     			ic.setImageBitmap( BitmapFactory.decodeResource( context.getResources(),
     					img ) );
     		}
     		catch( OutOfMemoryError e){
     			Log.e( RecordingEntryAdapter.class.getName(),
     					"OutOfMemory error occured while decoding resource", e );
     		}
     	}
     }

     return v;
    }
}
