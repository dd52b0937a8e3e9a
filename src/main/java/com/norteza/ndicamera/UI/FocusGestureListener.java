/*
 * Routes gestures from a GestureDetector to a FocusBoxView: a single tap-up calls tapFocus and a
 * long press calls longPressFocus, and the other callbacks do nothing. onDown returns true so the
 * detector reports the down event as handled, which a view needs to keep receiving the rest of the
 * gesture. Because onSingleTapUp fires on the first tap, focusing starts without waiting for
 * double-tap confirmation.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FocusGestureListener implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    public static int counter = 0;
    private Context context;
    private FocusBoxView focusView;

    public FocusGestureListener(Context context, FocusBoxView focusView) {
        this.context = context;
        this.focusView = focusView;
    }

    public boolean onDoubleTap(MotionEvent e) {

        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {

        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {

        return false;
    }

    public boolean onDown(MotionEvent e) {

        return true;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        // Returning false leaves the tap unconsumed; the focus work has already started.
        focusView.tapFocus(e);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        focusView.longPressFocus(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
