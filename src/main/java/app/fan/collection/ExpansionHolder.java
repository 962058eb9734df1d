/*
 * Row holder for an expansion button: the owner attaches a click listener through
 * setExpansionListener, and onMonkeyEvent clicks that same button, so it runs whatever listener
 * was attached.
 */
package app.fan.collection;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

public class ExpansionHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

    public ExpansionHolder (View view) {
        super(view);
    }

    public void setExpansionListener (View.OnClickListener listener) {
        View button = itemView.findViewById(R.id.expansion_button);
        button.setOnClickListener(listener);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        itemView.findViewById(R.id.expansion_button).performClick();
    }
}
