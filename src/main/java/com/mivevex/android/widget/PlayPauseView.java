/*
 * Play/pause button drawn through the LevelListDrawable that the ImageView holds. After inflation
 * it adds one PlayPauseDrawable per level for playing, paused and disabled, all in the color read
 * from the PlayControls attributes, and setState switches the level and redraws. setPlayerState
 * maps numeric player state codes onto these levels. No drawable is added for STATE_LOADING; if
 * the item at that level is an AnimationDrawable, setState starts it.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivevex.tellato.player.Player;
import com.mivevex.android.R;
import com.mivevex.android.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public class PlayPauseView extends ImageView {

    /**
     * These values double as drawable levels, so they must match the ranges given to addLevel.
     */
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PLAYING  = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_DISABLED = 4;

    public int color = 0xff111111;
    public int state = STATE_PAUSED;
    private long trackId = -1;

    private Player player;

    List<Drawable> children = new ArrayList<Drawable>();

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray res = context.obtainStyledAttributes(attrs, R.styleable.PlayControls, 0, 0);
        // Index 0 of the PlayControls styleable is read as the icon color, defaulting to black.
        color = res.getColor(0, Color.BLACK);
        res.recycle();
    }

    /**
     * Fills the ImageView levellist with one PlayPauseDrawable each for the playing,
     * paused and disabled states.
     */
    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        // Each call adds only if the layout's drawable is a LevelListDrawable; otherwise a warning
        // is logged and nothing is added.
        makePlayPauseLevel(STATE_PLAYING, PlayPauseDrawable.State.PLAYING);
        makePlayPauseLevel(STATE_PAUSED, PlayPauseDrawable.State.PAUSED);
        makePlayPauseLevel(STATE_DISABLED, PlayPauseDrawable.State.DISABLED);
        if(isInEditMode()) setState(STATE_PAUSED);
    }

    private void makePlayPauseLevel(int level, PlayPauseDrawable.State playable){
        LevelListDrawable levels = getLevelList(); // our drawable
        if(levels != null){
            Drawable bandcamp = new PlayPauseDrawable(playable, color);
            children.add(bandcamp);
            // Minimum and maximum level are equal, so each drawable matches exactly one state
            // value.
            levels.addLevel(level, level, bandcamp);
        }
    }

    private LevelListDrawable getLevelList(){
        LevelListDrawable d = null;
        Drawable logic = getDrawable();
        if(logic instanceof LevelListDrawable){
            d = (LevelListDrawable)logic;
            // Side effect: every lookup also reapplies the current state as the level.
            d.setLevel(state);
        }else{
            if(BCLog.on()) BCLog.w("PlayPauseView's Drawable is not a LevelListDrawable?  That's wrong.");
        }
        return d;
    }

    /**
     * Changes state to one of STATE_PAUSED, STATE_PLAYING, STATE_LOADING or STATE_DISABLED in order to
     * invalidate/refresh the view, while sort of circumventing the
     * ImageView calls for doing it.
     */
    public void setState(int newState){
        // Asking for the current state again does nothing, so repeated calls are cheap.
        if(state != newState){
            LevelListDrawable d = getLevelList();
            if(d != null) {
                d.setLevel(newState);

                Drawable bake = d.getCurrent();
                if(bake instanceof AnimationDrawable) ((AnimationDrawable)bake).start();
            }
            state = newState;
            // postInvalidate can be called from any thread, unlike invalidate.
            postInvalidate();
        }
    }

    /**
     * Receives a Player state code and automatically calls
     * setState with whatever state you'd expect it to be in for that.
     */
    public void setPlayerState(int playerState){
        // Codes 2 map to playing, 1 and 4 to paused, 3 and 5 to loading; for example 4 shows
        // paused. Unknown codes are logged and also fall back to paused.
        switch(playerState){
            case 2:
                setState(STATE_PLAYING);
                break;
            case 1:
            case 4:
                setState(STATE_PAUSED);
                break;
            case 3:
            case 5:
                setState(STATE_LOADING);
                break;
            default:
                if(BCLog.on()) BCLog.d("PlayPauseView got a Player state it didn't understand");
                setState(STATE_PAUSED);
                break;
        }
    }

}
