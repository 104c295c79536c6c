/*
 * Wraps a dialog built from the mutable_dialog layout with a message, a checkbox and OK and Cancel
 * buttons. setupViews wires each button to call the listener given to setOkButton or
 * setCancelButton, if any, and then dismiss, so callers supply only the extra action. The checkbox
 * starts in the state passed to the constructor, and its changes reach the caller through
 * setMuteChangeListener or are read with isMuted.
 */
package app.calls.support;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.solsalia.callrecorder.R;

public class MuteConfirmDialog extends AppCompatDialog {

  private Button okButton;
  private Button cancelButton;
  private CheckBox muteCheckBox;
  private TextView messageView;
  /**
   * Null until set, in which case a click just dismisses.
   */
  private View.OnClickListener okListener, cancelListener;

  public MuteConfirmDialog(Context context) {
    super(context);
    // This constructor starts with the checkbox unchecked.
    setupViews(false);

  }

  private void setupViews(boolean checked) {
    setContentView(R.layout.mutable_dialog);
    messageView = findViewById(R.id.message);
    muteCheckBox = findViewById(R.id.mute);
    muteCheckBox.setChecked(checked);
    okButton = findViewById(R.id.ok);
    cancelButton = findViewById(R.id.cancel);

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The caller's listener runs before dismiss, so it still sees the dialog's views and
        // checkbox state.
        if (okListener != null)
          okListener.onClick(v);
        dismiss();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (cancelListener != null)
          cancelListener.onClick(v);
        dismiss();
      }
    });

  }

  public boolean isMuted() {
    if (muteCheckBox.isChecked() == true) {
      return true;
    } else {
      return false;
    }

  }

  public void setMessage(String message) {
    messageView.setText(message);
  }

  public void setCheckBoxText(int resourceId) {
    muteCheckBox.setText(resourceId);
  }

  public void setCheckBoxText(String text) {
    muteCheckBox.setText(text);
  }

  public void setCancelButton(String text, View.OnClickListener listener) {
    cancelButton.setText(text);
    cancelListener = listener;
  }

  public void setMuteChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    muteCheckBox.setOnCheckedChangeListener(listener);
  }

  public void setOkButton(int resourceId, View.OnClickListener listener) {
    okButton.setText(resourceId);
    okListener = listener;
  }

  public void setOkButton(String title, View.OnClickListener listener) {
    okButton.setText(title);
    okListener = listener;
  }

  /**
   * The flag only sets the checkbox's initial checked state.
   */
  public MuteConfirmDialog(Context context, boolean enableCheckBox) {
    super(context);
    setupViews(enableCheckBox);

  }
}
