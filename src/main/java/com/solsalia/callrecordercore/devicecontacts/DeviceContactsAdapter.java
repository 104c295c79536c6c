/*
 * Fills a RecyclerView with device contact rows, each showing a name, a number and either the
 * contact's photo or a theme icon. onCreateViewHolder inflates the device_contact layout into a
 * ContactViewHolder, and the holder registers itself as the row's click listener. onBindViewHolder
 * passes to bindItem, which writes the contact's data into the holder's views and stores its id in
 * the holder. A tap then sends the row's adapter position and that stored id to the
 * ContactClickListener given at construction.
 */
package com.solsalia.callrecordercore.devicecontacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.R;

import model.DeviceContact;

import app.calls.support.DisplayUtils;

import java.util.List;

public final class DeviceContactsAdapter extends RecyclerView.Adapter<DeviceContactsAdapter.ContactViewHolder> {

    public interface ContactClickListener {
        public void onContactClick(int position, long contactId);
    }

    /**
     * Raw list: bindItem casts every element to DeviceContact, so any other element type fails
     * only when its row is bound.
     */
    private List items;
    private final ContactClickListener listener;
    private Context context;

    public DeviceContactsAdapter(List list, Context ctx, ContactClickListener listener) {
        items = list;
        context = ctx;
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still gives the row its layout params.
        View rowView = from.inflate(R.layout.device_contact, parent, false);
        return new ContactViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView numberView;
        private final ImageView imageView;
        /**
         * Rewritten on each bind because holders are recycled, so a click reports the contact
         * bound most recently.
         */
        private long contactId;

        public ContactViewHolder(View rowView) {
            super(rowView);

            nameView = (TextView) rowView.findViewById(R.id.device_contact_name);
            numberView = (TextView) rowView.findViewById(R.id.device_contact_number);
            imageView = (ImageView) rowView.findViewById(R.id.device_contact_image);

            rowView.setOnClickListener(this);
        }

        public final ImageView getImageView() {
            return imageView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getNumberView() {
            return numberView;
        }

        public final void setContactId(long contactId) {
            this.contactId = contactId;
        }

        @Override
        public void onClick(View view)
        {
            // NO_POSITION is returned while the holder is removed or the layout is being
            // recalculated, and no click is reported then.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onContactClick(position, contactId);
            }
        }
    }

    public void bindItem(ContactViewHolder holder, int position) {
        holder.setContactId(((DeviceContact) items.get(position)).getContactId());
        holder.getNameView().setText(((DeviceContact) items.get(position)).getDisplayName());
        holder.getNumberView().setText(((DeviceContact) items.get(position)).getNumber());
        Bitmap b = ((DeviceContact) items.get(position)).getPhoto();
        if (b != null) {
			Bitmap bitmap = b;

			// Target side of 54dp converted to pixels for this screen, e.g. 108px at density 2.0.
			float bitmapLen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, context.getResources().getDisplayMetrics());
			float bitmapHeight = bitmapLen;
            float bitmapWidth = bitmapHeight;
			// Each axis is scaled on its own so the result is always exactly square, e.g. a
			// 216x108 photo gets scales 0.5 and 1.0, giving 108x108.
			float scaleWidth = bitmapWidth / bitmap.getWidth();
			float scaleHeight = bitmapHeight / bitmap.getHeight();

			// create a matrix object
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// create a new bitmap from the original using the matrix to transform
			// the result
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// Rounded after resizing, so the rounding works on the square 54dp bitmap.
			Bitmap roundBitmap = DisplayUtils.getRoundedBitmap(resizedBitmap);


            holder.getImageView().setImageBitmap(roundBitmap);
		} else {
			// Resolves the contactActionIcon attribute from the current theme; getResourceId
			// returns 0 if the theme does not define it.
			TypedArray icons = context.getTheme().obtainStyledAttributes(new int[]{R.attr.contactActionIcon});
			holder.getImageView().setImageResource(icons.getResourceId(0, 0));
		}
    }
}
