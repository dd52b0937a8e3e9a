/*
 * Draws a rule-of-thirds grid of two vertical and two horizontal grey lines at one third and two
 * thirds of the screen. The positions come from the system display metrics, not from the view's
 * own size, so the grid lines up with the view only when it fills the screen.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import com.norteza.ndicamera.R;

public class GridView extends View {

    private Paint paint;

    public GridView(Context context) {
        super(context);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Resources r = Resources.getSystem();
        DisplayMetrics dm = r.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        paint.setAntiAlias(true);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.tally_border_width));
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(Color.argb(255, 128, 128, 128));
        // Division happens before multiplication in integers, so a width of 1080 puts lines at 720
        // and 360, and 1081 gives the same lines because 1081/3 = 360.
        canvas.drawLine(width / 3 * 2, 0, width / 3 * 2, height, paint);
        canvas.drawLine(width / 3, 0, width / 3, height, paint);
        canvas.drawLine(0, height / 3 * 2, width, height / 3 * 2, paint);
        canvas.drawLine(0, height / 3, width, height / 3, paint);
    }
}
