/*
 * A dialog with a message line, a checkbox carrying a "mute" message, and OK and Cancel buttons,
 * all inflated from one layout. Every constructor calls init, so the text and listener setters can
 * be used right after construction. init attaches OkClickListener and CancelClickListener to the
 * buttons; the listeners passed to setPositiveButton and setNegativeButton are stored in
 * package-visible fields instead of replacing them. Checkbox changes are reported only through the
 * listener given to setOnCheckedChangeListener.
 */
package com.solsalia.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsalia.callrecorder.R;

public class MutableDialog extends Dialog {

	private Button okButton;
	private Button cancelButton;
	private TextView textView;
	private CheckBox checkbox;
	
	/**
	 * Null until the matching setPositiveButton or setNegativeButton call; package-visible, not
	 * private.
	 */
	View.OnClickListener posListener;
	View.OnClickListener negListener;
	
	public MutableDialog( Context context ) {
		super( context );
		init();
		
	}
	
	public MutableDialog( Context context, int theme ) {
		super( context, theme );
		init();
	}
	
	public MutableDialog( Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener ) {
		super( context, cancelable, cancelListener );
		init();
	}

	public void setMessage(int id)
	{
		textView.setText(id);
	}
	
	public void setMessage(String message)
	{
		textView.setText(message);
	}
	
	public void setMuteMessage(int id)
	{
		checkbox.setText(id);
	}
	
	public void setMuteMessage(String message)
	{
		checkbox.setText(message);
	}
	
	private void init()
	{
		// Must come before the findViewById calls, which look up views in this layout.
		setContentView(R.layout.mutable_dialog);
		

		textView = (TextView)findViewById(R.id.message);
		checkbox = (CheckBox)findViewById(R.id.mute);
		okButton = (Button)findViewById(R.id.ok);
		cancelButton = (Button)findViewById(R.id.cancel);
		
		// These stay the buttons' click listeners for the dialog's lifetime; the setters below
		// change only the label and the stored field.
		okButton.setOnClickListener(new OkClickListener(this));
		cancelButton.setOnClickListener(new CancelClickListener(this));
	}
	
	public void setPositiveButton(int id, View.OnClickListener listener)
	{
		okButton.setText(id);
		posListener = listener;
	}
	
	public void setNegativeButton(int id,  View.OnClickListener listener)
	{
		cancelButton.setText(id);
		negListener = listener;
	}
	
	public void setPositiveButton(String message,  View.OnClickListener listener)
	{
		okButton.setText(message);
		posListener = listener;
	}
	
	public void setNegativeButton(String message,  View.OnClickListener listener)
	{
		cancelButton.setText(message);
		negListener = listener;
	}
	
	/**
	 * The dialog keeps no checked state of its own, so this listener is the only way to learn the
	 * checkbox value.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l)
	{
		checkbox.setOnCheckedChangeListener(l);
	}
}
