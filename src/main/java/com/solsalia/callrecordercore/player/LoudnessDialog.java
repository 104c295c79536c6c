package com.solsalia.callrecordercore.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import audio.player.AudioPlayer;

/**
 * Lets the user raise the playback loudness above the maximum volume, in dB. The player hears
 * each change at once; the host activity, a Listener, gets the level when the dialog closes.
 */
public class LoudnessDialog extends DialogFragment {
    private static final int MAX_GAIN_DB = 12;

    public interface Listener {
        /**
         * The loudness level (dB) the dialog closed with.
         */
        void onLoudnessDialogResult(int level);

        /**
         * The boost was turned off: the host resets it, closes the dialog and shows or hides its
         * loudness menu item.
         */
        void setLoudnessMenuVisible(boolean visible);
    }

    private AudioPlayer player;
    private int level;

    /**
     * showDismiss adds a button that turns the boost off.
     */
    public static LoudnessDialog newInstance(int level, boolean showDismiss) {
        LoudnessDialog dialog = new LoudnessDialog();
        Bundle args = new Bundle();
        args.putInt("level", level);
        args.putBoolean("show_dismiss", showDismiss);
        dialog.setArguments(args);
        return dialog;
    }

    public void setAudioPlayer(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        level = requireArguments().getInt("level");
        View layout = LayoutInflater.from(requireContext()).inflate(R.layout.loudness_seekbar, null);
        final TextView levelText = layout.findViewById(R.id.textLoudnessLevel);
        levelText.setText(getString(R.string.loudness_db, level));
        SeekBar seekBar = layout.findViewById(R.id.seekBarLoudness);
        seekBar.setMax(MAX_GAIN_DB);
        seekBar.setProgress(level);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                level = progress;
                levelText.setText(getString(R.string.loudness_db, level));
                applyLevel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.loudness_level)
                .setMessage(R.string.loudness_warning)
                .setView(layout)
                .setPositiveButton(R.string.ok, null);
        if (requireArguments().getBoolean("show_dismiss")) {
            builder.setNegativeButton(R.string.loudness_off, (dialog, which) -> {
                level = 0;
                applyLevel();
                Listener listener = getListener();
                if (listener != null) {
                    listener.setLoudnessMenuVisible(true);
                }
            });
        }
        return builder.create();
    }

    private void applyLevel() {
        if (player != null && player.isCustomDecoder()) {
            player.setVolume(level);
        }
    }

    private Listener getListener() {
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    /**
     * The host closes the dialog this way after it reset the level, so the stored level is what
     * the dialog reports then.
     */
    @Override
    public void dismiss() {
        level = ServiceUtil.getSrModelStage();
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Listener listener = getListener();
        if (listener != null) {
            listener.onLoudnessDialogResult(level);
        }
    }
}
