/*
 * Holds a row with a tumbleweed frame animation. The drawable is loaded and attached on the first
 * play, and restarted on each later play. An out-of-memory error while loading is logged instead
 * of thrown.
 */
package app.discover.holders;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class TumbleweedHolder extends RecyclerView.ViewHolder {

    /**
     * A weak reference lets the drawable be reclaimed. playAnimation reloads and reattaches it
     * whenever the reference has been cleared.
     */
    public WeakReference<AnimationDrawable> tumbleweedRef = new WeakReference<>(null);

    public TumbleweedHolder(View itemView) {
        super(itemView);
    }

    public void playAnimation() {
        try {
            AnimationDrawable tumbleweed = tumbleweedRef.get();
            if (tumbleweed == null) {
                tumbleweed = (AnimationDrawable) ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.tumbleweed, itemView.getContext().getTheme());
                ((ImageView) itemView.findViewById(R.id.animation)).setImageDrawable(tumbleweed);
                this.tumbleweedRef = new WeakReference<>(tumbleweed);
            }

            if (tumbleweed != null) {
                tumbleweed.start();
                // A start on a drawable that is already running does nothing, so the stop and
                // second start make it play over from its first frame.
                tumbleweed.stop();
                tumbleweed.start();
            }
        } catch (OutOfMemoryError oom) {
            BCLog.BANDCAMP_LOG.errorException(oom, "Out of memory for tumbleweed.");
        }
    }
}
