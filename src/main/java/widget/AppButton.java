package widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Base class of the app's buttons, so they pick up the AppCompat button styling and tinting.
 */
public class AppButton extends AppCompatButton {

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
