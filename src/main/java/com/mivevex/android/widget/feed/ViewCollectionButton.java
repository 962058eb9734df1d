/*
 * A button that holds a FeedFan model, set and read back by callers through setModel and getModel.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivevex.android.model.feed.FeedFan;

public class ViewCollectionButton extends Button {

    FeedFan model;

    public ViewCollectionButton(Context context, AttributeSet attributes){
        super(context, attributes);
    }

    public void setModel(FeedFan model){
        this.model = model;
    }
    
    public FeedFan getModel(){
        return this.model;
    }
}
