/*
 * Touch layer over a player view that fades itself in on press and toggles playback on release. A
 * down event starts the fade-in, records where it began and sets the inner play/pause icon from
 * isPlayingCurrentTrack. Moving past the touch slop, a cancel or an outside touch fades it out
 * without toggling, while an up calls playPause and fades out.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import com.mivevex.android.R;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.util.BCLog;

public class PlayerOverlay extends PlayerView {

    ViewPropertyAnimator pressAnimation;

    /**
     * Read from ViewConfiguration on each fresh press.
     */
    int slop;

    float startX, startY;

    public PlayerOverlay(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PlayerOverlay(Context context){
        super(context);
    }

    /**
     * A non-null pressAnimation marks a press in progress; clearing it makes a later up do
     * nothing.
     */
    protected void cancelAction(){
        if(pressAnimation != null){
            animate().alpha(0);
            pressAnimation = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        boolean isMyTouch = false;
        switch(e.getAction()){
            case MotionEvent.ACTION_DOWN:
                isMyTouch = true;
                if(pressAnimation == null){
                    slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    pressAnimation = animate().alpha(1);
                    startX = e.getX(0);
                    startY = e.getY(0);
                    View v = findViewById(R.id.overlay_playpause);
                    if(v instanceof PlayPauseView) ((PlayPauseView)v).setState(isPlayingCurrentTrack() ? PlayPauseView.STATE_PLAYING : PlayPauseView.STATE_PAUSED);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 16 px, a 20 px move on either axis cancels the press.
                if(Math.abs(e.getX(0) - startX) > slop
                || Math.abs(e.getY(0) - startY) > slop){
                    cancelAction();
                    if(BCLog.on()) BCLog.d("touch cancelled by move");
                }
                break;
            case MotionEvent.ACTION_UP:
                if(pressAnimation != null){
                    playPause();
                    cancelAction();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                cancelAction();
                break;
        }
        // Only a down returns true, which is what keeps the move and up events of that gesture
        // coming to this view.
        return isMyTouch;
    }

}
