/*
 * ArrayAdapter that renders each cloud-service choice as a row inflated from cloud_select, taking
 * the label and logo for a position from two parallel arrays passed to the constructor.
 */
package app.calls.support;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.rules.DeviceInfo;
import com.solsalia.callrecorder.R;

import java.util.Arrays;
import java.util.List;

public class CloudServiceAdapter extends ArrayAdapter {

    private List icons;
    private List labels;

    private LayoutInflater inflater;

    public CloudServiceAdapter(Context context, int resource, String[] texts, Integer[] images) {
        super(context, resource, texts);

        // Both lists are indexed by the same position, so images needs at least as many entries as
        // texts.
        icons = Arrays.asList(images);
        labels = Arrays.asList(texts);

        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = inflater.inflate( R.layout.cloud_select, null );

        TextView label = (TextView) item.findViewById(R.id.text1);
        ImageView logo = (ImageView) item.findViewById(R.id.cloudServiceLogo);

        label.setText( (String) labels.get(position) );
        // The Integer taken from images is used as a drawable resource id.
        logo.setImageResource( (Integer) icons.get(position) );

        if( DeviceInfo.getSdkInt() < 11 ) {
            item.setBackgroundColor(Color.WHITE);
            label.setTextColor(Color.BLACK);
        }

        return item;
    }

}
