/*
 * A SeekBar laid out and drawn vertically. Measuring swaps width and height, drawing rotates the
 * canvas by -90 degrees, and touch handling computes progress from the Y coordinate, with the top
 * giving the maximum. The listener given to setOnSeekBarChangeListener is stored here and called
 * directly instead of being registered with SeekBar, so one must be set before any touch or
 * setProgressAndThumb call. lastProgress prevents repeated onProgressChanged calls for an
 * unchanged value.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private int lastProgress = 0;
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized int getMaximum()
    {
        return this.getMax();
    }

    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees turns the bar's x axis upward, and translating by -height brings
        // it back into view, so the bar's start is at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measures with the specs swapped and then swaps the result back, so a tall layout gives
        // the horizontal SeekBar a long track.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Passing the swapped sizes keeps the superclass's track and thumb geometry in the rotated
        // frame.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return(false);
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // DOWN only marks the bar pressed and informs the listener; progress changes only
                // on MOVE.
                changeListener.onStartTrackingTouch(this);
                this.setPressed(true);
                this.setSelected(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                this.setPressed(false);
                this.setSelected(false);
                break;

            case MotionEvent.ACTION_UP:
                changeListener.onStopTrackingTouch(this);
                this.setPressed(false);
                this.setSelected(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // The superclass handles the move first, and the Y-based value computed below then
                // sets the progress.
                super.onTouchEvent(event);
                // Progress bar reversed on the Y axis
                int progress = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());

                // Clamps touches outside the bar. With max 100 and height 400, y=100 gives 100-25
                // = 75, while y=-20 gives 100-(-5) = 105, which is clamped to 100.
                if (progress < 0)
                    progress = 0;

                if (progress > this.getMax())
                    progress = this.getMax();

                setProgress(progress);

                if (progress != lastProgress)
                {
                    lastProgress = progress;

                    changeListener.onProgressChanged(
                            this, progress, true);
                }

                // Calling onSizeChanged with the current size makes the superclass reposition the
                // thumb for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                this.setPressed(true);
                this.setSelected(true);
                break;
        }

        return(true);
    }

    public synchronized void setMaximum(int maximum)
    {
        setMax(maximum);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener)
    {
        changeListener = onSeekBarChangeListener;
    }

    /**
     * For programmatic changes. Like a drag, it refreshes the thumb and reports fromUser as true,
     * but only when the value differs from lastProgress.
     */
    public synchronized void setProgressAndThumb(int progress)
    {
        setProgress(progress);

        onSizeChanged(getWidth(), getHeight(), 0, 0);

        if (progress != lastProgress)
        {
            lastProgress = progress;

            changeListener.onProgressChanged(
                    this, progress, true);
        }
    }

}
