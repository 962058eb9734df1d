/*
 * Fills a curator row: click target, optional image, name, a details line, follow button and bio.
 * The details line joins the location with a "collection" label followed by the collection size in
 * superscript. The row is hidden when there is neither a location nor a positive size. When fanId
 * equals the logged-in fan's id, the follow button shows the self label and has no click listener.
 */
package app.viewholder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.WelleLiaCuratorHolderBinding;
import app.user.FanSession;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.playlist.data.CuratorInfo;
import com.mivevex.tellato.user.data.FanInfo;

import androidx.core.content.ContextCompat;

public class CuratorViewHolder extends RecyclerView.ViewHolder {

    public final WelleLiaCuratorHolderBinding binding;

    public CuratorViewHolder(WelleLiaCuratorHolderBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public void bind(long fanId, CuratorInfo curator, View.OnClickListener curatorClickListener, View.OnClickListener followClickListener) {
        binding.curator.setOnClickListener(curatorClickListener);
        if (curator.getImageID() == null) {
            // GONE collapses the space, so the name and details shift over when there is no image.
            binding.curatorImage.setVisibility(View.GONE);
        } else {
            binding.curatorImage.setVisibility(View.VISIBLE);
            Image.loadFanImageInto(binding.curatorImage, curator.getImageID().numericId);
        }

        binding.name.setText(curator.getDisplayName());

        SpannableStringBuilder details = new SpannableStringBuilder();
        String location = "";
        if (curator.hasLocation()) {
            location += curator.getLocation();
        }

        // Example: location "Oslo" and size 12 give "Oslo · collection12" with only "12" in
        // superscript. Size 0 with a location shows just "Oslo", and size 0 with no location hides
        // the line.
        int collectionSize = curator.getCollectionSize();
        if (collectionSize > 0) {
            location += (location.isEmpty() ? "collection" : " · collection");
            details.append(String.valueOf(collectionSize));
            // The span covers the digits only. Because it is EXCLUSIVE_EXCLUSIVE, inserting the
            // location at index 0 shifts the span forward without taking in the inserted text.
            details.setSpan(new SuperscriptSpan(), 0, details.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (location.isEmpty()) {
            binding.details.setVisibility(View.GONE);
        } else {
            details.insert(0, location);
            binding.details.setText(details, TextView.BufferType.SPANNABLE);
            binding.details.setVisibility(View.VISIBLE);
        }

        FanInfo fan = FanSession.getLoggedInFan();
        // A logged-out user (null fan) is never treated as the curator.
        boolean isLoggedInFan = fan != null && fanId == fan.getID();

        updateFollowButton(curator.isFollowing(), isLoggedInFan);

        if (!isLoggedInFan) {
            binding.followButton.setOnClickListener(followClickListener);
        } else {
            // The listener is cleared explicitly because a recycled holder may still carry one
            // from an earlier bind.
            binding.followButton.setOnClickListener(null);
        }

        if (curator.hasBio()) {
            binding.bio.setText(curator.getBio());
            binding.bio.setVisibility(View.VISIBLE);
        } else {
            binding.bio.setVisibility(View.GONE);
        }
    }

    /**
     * isSelf takes priority over following. Self and following share the black style and differ
     * only in label, while not following uses the tron style.
     */
    public void updateFollowButton(boolean following, boolean isSelf) {

        if (isSelf) {
            binding.followButton.setText(R.string.thats_you);
            binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_button_text_color));

            binding.followButton.setBackgroundResource(R.drawable.black_button_bg);
        } else {
            if (following) {
                binding.followButton.setText(R.string.unfollow);
                binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_button_text_color));
                binding.followButton.setBackgroundResource(R.drawable.black_button_bg);
            } else {
                binding.followButton.setText(R.string.follow);
                binding.followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black_tron_button_text_color));
                binding.followButton.setBackgroundResource(R.drawable.black_tron_button_bg);
            }
        }
    }
}
