/*
 * A dialog that fills the window in portrait and closes on a downward fling or on a click on a
 * dismiss view. The constructor calls initView, which sets up the gesture detector, inflates the
 * layout from getLayoutId, marks the content ready and then calls onContentReady. Subclasses
 * therefore find their views before their own constructor bodies run. Touch events go to the
 * gesture detector, whose listener checks canDismissOnFling first.
 */
package app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.mivevex.android.R;

public class FullscreenDialog extends Dialog {

    public GestureDetector gestureDetector;
    public boolean contentReady = false;

    public FullscreenDialog(@NonNull Context context) {
        this(context, R.style.FullscreenDialog);
    }

    /**
     * Subclasses must override this. The base version throws a NullPointerException, and it is
     * called from the constructor.
     */
    public int getLayoutId() {
        // subclasses supply the layout
        throw null;
    }

    public int getDismissViewId() {
        return R.id.dismiss;
    }

    public final void initView() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!canDismissOnFling()) {
                    return false;
                }
                // Dismisses only a downward fling that is more vertical than horizontal. For
                // example, velocityY 2000 and velocityX 500 give a ratio of 4 and dismiss. With
                // velocityX 0 the float division gives infinity, which also passes.
                if (velocityY > 0 && Math.abs(velocityY / velocityX) > 1) {
                    FullscreenDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });

        setContentView(getLayoutId());
        contentReady = true;
        onContentReady();

        // A layout without a view of that id simply gets no click handler.
        View dismissView = findViewById(getDismissViewId());
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void onContentReady() {
        // nothing on this base class. subclasses may fill in the gaps...
    }

    public boolean canDismissOnFling() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void show() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The attributes are copied before super.show(), and the full-screen portrait values are
        // applied after it.
        params.copyFrom(getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        super.show();

        // the attributes are applied after super.show()
        getWindow().setAttributes(params);
    }

    public FullscreenDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }
}
