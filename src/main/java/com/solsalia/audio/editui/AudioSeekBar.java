package com.solsalia.audio.editui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import r1.AudioInfo;
import r1.WaveView;

// A SeekBar with an waveview behind it
public class AudioSeekBar extends FrameLayout {
    private WaveView waveView;
    private SeekBar seekBar;

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        seekBar = new SeekBar(getContext(), attrs);
        waveView = new WaveView(getContext(), attrs);
        // The wave view takes the seek bar's padding so the waveform lines up with the seek bar's
        // track.
        waveView.setPadding(seekBar.getPaddingLeft(), seekBar.getPaddingTop(), seekBar.getPaddingRight(), seekBar.getPaddingBottom());
        int heightInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()
        );
        // Added before the seek bar so the seek bar draws on top of the waveform. The height is a
        // fixed 32dp, which is 64 px at a display density of 2.0.
        addView(waveView, LayoutParams.MATCH_PARENT, heightInPixels);
        addView(seekBar);
    }

    public void reset() {
        waveView.reset();
    }

    public boolean isShareMode() {
        return waveView.isShareMode();
    }

    // Sets the range start from the current progress, or the range end once a start is set
    public void applyProgress() {
        int progress = seekBar.getProgress();

        // A negative range start counts as unset. The first call sets the start and every later
        // call moves the end.
        if (progress > -1) {
            int start = waveView.getRangeStart();
            if (start > -1) {
                waveView.setRangeEnd(progress);
            } else {
                waveView.setRangeStart(progress);
            }
        }
    }

    public int getRangeEnd() {
        return waveView.getRangeEnd();
    }

    public int getRangeStart() {
        return waveView.getRangeStart();
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        waveView.setAudioInfo(audioInfo);
    }

    public void setShareMode(boolean shareMode) {
        waveView.setShareMode(shareMode);
    }
}
