/*
 * Dialog built from the mutable_dialog layout that shows a message, a mute checkbox and OK and
 * Cancel buttons. Both constructors inflate the layout and wire the buttons right away, so every
 * setter can be called right after construction. Each button runs the caller's listener, if one is
 * set, and then dismisses the dialog. Callers read the checkbox through isMuteChecked, typically
 * from inside those listeners.
 */
package app.prefs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.solsalia.callrecorder.R;

public class MutableDialog extends AppCompatDialog {
    private CheckBox muteBox;
    private TextView message;
    /**
     * Held in fields and called from fixed click handlers, so a listener can be swapped at any
     * time without rewiring the buttons.
     */
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private Button okButton;
    private Button cancelButton;

    /**
     * The mute checkbox starts unchecked with this constructor.
     */
    public MutableDialog(Context context) {
        super(context);

        initViews(false);
    }

    public void setOkButton(String text, View.OnClickListener listener) {
        okButton.setText(text);
        okListener = listener;
    }

    public void setOkButtonRes(int id, View.OnClickListener listener) {
        okButton.setText(id);
        okListener = listener;
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelListener = listener;
    }

    public MutableDialog(Context context, boolean muteChecked) {
        super(context);

        initViews(muteChecked);
    }

    private void initViews(boolean muteChecked) {
        // The layout is set in the constructor so the findViewById calls below find their views
        // before show().
        setContentView(R.layout.mutable_dialog);
        message = findViewById(R.id.message);
        muteBox = findViewById(R.id.mute);
        muteBox.setChecked(muteChecked);
        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so it can still read isMuteChecked; with no
                // listener the button only closes the dialog.
                if (okListener != null) {
                    okListener.onClick(v);
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }

                dismiss();
            }
        });
    }
    public boolean isMuteChecked() {
        return muteBox.isChecked();
    }

    public void setMessage(String text) {
        this.message.setText(text);
    }

    /**
     * Both overloads set the checkbox label, one from a string resource id and one from plain
     * text.
     */
    public void setMuteText(int id) {
        muteBox.setText(id);
    }

    public void setMuteText(String txt) {
        muteBox.setText(txt);
    }

    public void setMuteListener(CompoundButton.OnCheckedChangeListener listener) {
        muteBox.setOnCheckedChangeListener(listener);
    }
}
