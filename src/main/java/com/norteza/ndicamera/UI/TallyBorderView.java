/*
 * Draws a rectangular border whose colour shows a numeric tally state set by setState: 0
 * transparent, 1 blue, 2 green and 3 red. setState does not trigger a redraw, so the view must be
 * invalidated before a new state shows. Any other value keeps the colour used in the previous
 * draw.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.norteza.ndicamera.R;

public class TallyBorderView extends View {

    private Context context;
    private Paint paint;
    private int state;
    private FrameLayout focusBox;

    public TallyBorderView(Context context) {
        super(context);
        this.context = context;
        findFocusBox();
        paint = new Paint();
        paint.setColor(Color.argb(255, 50, 178, 247));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.tally_border_width));
    }

    public void setState(int type) {
        state = type;
    }

    public void findFocusBox() {
        focusBox = findViewById(R.id.focusbox);
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch (state) {
            case 0:
                paint.setColor(Color.TRANSPARENT);
                break;
            case 1:
                paint.setColor(Color.argb(255, 50, 178, 247));
                break;
            case 2:
                paint.setColor(Color.argb(255, 0, 255, 0));
                break;
            case 3:
                paint.setColor(Color.argb(255, 202, 44, 44));
                break;
        }
        // getLeft and getTop are relative to the parent while the canvas origin is the view's own
        // corner. The border is therefore inset 10 px on every side only when the view sits at the
        // parent's origin.
        canvas.drawRect(getLeft() + 10, getTop() + 10, getRight() - 10, getBottom() - 10, paint);
    }
}
