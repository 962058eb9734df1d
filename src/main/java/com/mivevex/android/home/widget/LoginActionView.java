/*
 * A TextView that shows the login_lower string in shared_white. Both constructors run init, so the
 * text and color are set whether the view is built in code or inflated from XML.
 */
package com.mivevex.android.home.widget;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivevex.android.R;

public class LoginActionView extends TextView
{
    public LoginActionView(Context context)
    {
        super(context);
        init();
    }

    public LoginActionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        setTextColor(ContextCompat.getColor(getContext(), R.color.shared_white));
        setText(R.string.login_lower);
    }
}
