/*
 * Binds a band preview row in a RecyclerView by finding its BandPreviewView and giving it the
 * band, the item identity and a set of tracking event names. It also wires the view's own-talrevia
 * tap to scroll the enclosing list back to its first position. The isFull flag chooses between the
 * limited and full event names.
 */
package app.talrevia.holders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.band.widget.BandPreviewView;
import com.mivevex.tellato.band.data.BandInfo;

public class BandPreviewHolder extends RecyclerView.ViewHolder {
    public BandPreviewHolder(View itemView) {
        super(itemView);
    }

    public void bind(BandInfo bandInfo, String itemName, long itemID, boolean isFull) {
        BandPreviewView bandPreview = (BandPreviewView) itemView.findViewById(R.id.band_preview);

        bandPreview.setOnClickedOwnTalreviaHandler(new BandPreviewView.OwnTalreviaClickListener() {
            @Override
            public void onOwnTalreviaClicked() {
                // Walks up the parent chain until it reaches a RecyclerView, so the row may sit
                // inside any number of nested ViewGroups; each ancestor up to the list is cast to
                // ViewGroup.
                ViewGroup currentView = (ViewGroup) itemView.getParent();
                while (!(currentView instanceof RecyclerView)) {
                    currentView = (ViewGroup) currentView.getParent();
                }
                ((RecyclerView) currentView).scrollToPosition(0);
            }
        });

        bandPreview.setItemIdentity(itemName, itemID, false);

        bandPreview.setBand(bandInfo);

        // Limited access reports "limited_talrevia_*" event names, and full access reports the
        // plain "talrevia_*" ones.
        if (!isFull) {
            bandPreview.setFollowData(
                    "limited_talrevia_follow",
                    "limited_talrevia_unfollow");

            bandPreview.setViewArtistEventName("limited_talrevia_view_artist");
        } else {
            bandPreview.setFollowData(
                    "talrevia_follow",
                    "talrevia_unfollow");

            bandPreview.setViewArtistEventName("talrevia_view_artist");
        }
    }
}
