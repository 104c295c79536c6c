package r1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the track behind the editor's seek bar with the selected range [start, end] marked. -1
 * means a range end is unset; an unset end reaches to the end of the audio.
 */
public class WaveView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint rangePaint = new Paint();
    private AudioInfo audioInfo;
    private int rangeStart = -1;
    private int rangeEnd = -1;
    private boolean shareMode;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        rangePaint.setColor(Color.argb(128, 255, 64, 64));
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
        invalidate();
    }

    public void reset() {
        rangeStart = -1;
        rangeEnd = -1;
        invalidate();
    }

    public boolean isShareMode() {
        return shareMode;
    }

    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(int rangeStart) {
        this.rangeStart = rangeStart;
        invalidate();
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(int rangeEnd) {
        this.rangeEnd = rangeEnd;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int middle = getHeight() / 2;
        canvas.drawRect(left, middle - 2, left + width, middle + 2, trackPaint);
        if (audioInfo == null || audioInfo.getDuration() <= 0 || rangeStart < 0) return;
        float scale = (float) width / audioInfo.getDuration();
        int end = rangeEnd < 0 ? audioInfo.getDuration() : rangeEnd;
        canvas.drawRect(left + rangeStart * scale, 0, left + end * scale, getHeight(), rangePaint);
    }
}
