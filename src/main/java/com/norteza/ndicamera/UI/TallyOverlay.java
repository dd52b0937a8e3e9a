/*
 * Polls the NDI tally state every two seconds on a Handler, starting from the constructor, and
 * shows the TallyBorderView in the given container while getConnection reports at least one
 * connection, removing it otherwise. The poll loop keeps reposting itself until stopPolling is
 * called.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.norteza.ndicamera.StreamingNDI.NDIstreaming;

public class TallyOverlay extends View {
    private Context context;

    private int tallyState = 1;
    private NDIstreaming ndiStreaming;

    private FrameLayout container;

    private Handler handler;

    private TallyBorderView indicator;

    public TallyOverlay(Context context, FrameLayout container) {
        super(context);
        this.context = context;
        this.container = container;

        ndiStreaming = new NDIstreaming();

        handler = new Handler();
        indicator = new TallyBorderView(context);

        startPolling();
    }

    /**
     * Reposts itself after each run, so polling never ends until stopPolling removes it.
     */
    Runnable pollTask = new Runnable() {   // Create runnable to get tally state in intervals
        @Override
        public void run() {
            tallyState = NDIstreaming.tallyState();
            refreshIndicator();
            handler.postDelayed(pollTask, 2000);
        }
    };

    public void refreshIndicator(){
        // Show the indicator only while at least one connection exists
        if( ndiStreaming.getConnection() >= 1 ) {
            // A state other than 1, 2 or 3 keeps the indicator's previous state, yet it is still
            // re-added.
            if (tallyState == 1) {
                indicator.setState(1);
            } else if (tallyState == 2) {
                indicator.setState(2);
            } else if( tallyState == 3 ) {
                indicator.setState(3);
            }
            // Removing first keeps addView from failing, since a view that already has a parent
            // cannot be added again.
            container.removeView(indicator);
            container.addView( indicator );
        } else {
            container.removeView(indicator);
        }
    }

    public void stopPolling() {
        handler.removeCallbacks(pollTask);
    }

    public void  startPolling(){
        // A zero delay runs the first poll on the handler's next loop turn, not inside the
        // constructor.
        handler.postDelayed(pollTask,0);        // Start polling for tally state immediately
    }
}
