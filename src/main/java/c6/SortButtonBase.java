package c6;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Observer;

/**
 * A button that shows the current sort order of one list as its label. Subclasses read the order
 * from the model and observe its changes; the button observes only while it is attached to a
 * window, so the model's observable holds no detached view.
 */
public abstract class SortButtonBase<T> extends LinearLayout implements Observer {

    protected final TextView sortLabelView;

    public SortButtonBase(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        sortLabelView = new TextView(context);
        addView(sortLabelView);
        setClickable(true);
    }

    public abstract void startObservingSort();

    public abstract void stopObservingSort();

    public abstract void loadSort();

    public abstract void setSort(T sortOrder);

    /**
     * Called with each label the subclass shows; the button is announced by it.
     */
    protected void onSortLabelSet(String sortText) {
        setContentDescription(sortText);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startObservingSort();
        loadSort();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopObservingSort();
        super.onDetachedFromWindow();
    }
}
