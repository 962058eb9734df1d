/*
 * Shows one followed band or fan as a list row. Each bind method tags the row with its target's
 * ID, clears the other tag, and fills art, name and location. It then shows either a follow button
 * or a "that's you" label when the row is the logged-in user's own band or fan account. A tap
 * reads the tags, fan first, and opens that fan profile or band. The "new" badge is styled once in
 * the constructor and shown only on some fan rows; bindEmpty is a no-op that subclasses extend,
 * and a monkey event simply clicks the row.
 */
package app.fan.collection;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.fan.model.SimpleFollowableFan;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.BadgeView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.fan.data.BandFollow;
import com.mivevex.tellato.fan.data.FanFollow;

import app.auth.LoginController;
import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import androidx.core.content.ContextCompat;

public class FollowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MonkeyHandler {
    /**
     * Read only by bindFan; bindBand always hides the badge.
     */
    private final boolean showBadge;

    public FollowViewHolder(View itemView, boolean showBadge) {
        super(itemView);
        this.showBadge = showBadge;

        Context context = itemView.getContext();

        BadgeView badge = itemView.findViewById(R.id.item_badge);
        // Layouts without an item_badge view are allowed; every badge access checks for null.
        if (badge != null) {
            badge.setColorAndText(
                    ContextCompat.getColor(context, R.color.badgeNewBG),
                    itemView.getResources().getString(R.string.util_badge_new)
            );
        }

        // One listener for the whole row; onClick picks the target from the tags set at bind time.
        itemView.setOnClickListener(this);
    }

    public void bindBand(Context context, BandFollow band, boolean isOwnProfile, boolean pushMonkey) {
        itemView.setTag(R.id.item_tag_band_id, band.getID());
        // Holders are recycled, so a row last bound as a fan must lose its fan tag or a tap would
        // still open that fan.
        itemView.setTag(R.id.item_tag_fan_id, null);

        ImageView art = itemView.findViewById(R.id.item_bio_image);
        // The image ID is 0 unless pushMonkey is set and the band has an image ID.
        long imageID = pushMonkey && (band.getImageID() != null) ? band.getImageID().numericId : 0;
        Image.loadBandImageInto(art, imageID);

        TextView name = itemView.findViewById(R.id.name);
        name.setText(band.getName());

        TextView location = itemView.findViewById(R.id.location);
        if (TextUtils.isEmpty(band.getLocation())) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(band.getLocation());
        }

        FollowButton button = itemView.findViewById(R.id.follow_button);
        button.setShouldConfirmUnfollow(isOwnProfile);

        View youTxt = itemView.findViewById(R.id.thats_you_label);
        // Both controller calls must return a band for the label to show, so a logged-in user with
        // no band always sees the button.
        if (LoginController.isLoggedIn()
                && Controllers.getSubscriptionsController().getBand() != null
                && band.getID() == Controllers.getSubscriptionsController().getBand().getID()) {

            // They looked at themselves. Display "that's you" instead.
            button.setVisibility(View.GONE);
            youTxt.setVisibility(View.VISIBLE);

        } else {
            button.setVisibility(View.VISIBLE);
            youTxt.setVisibility(View.GONE);
            button.setFollowable(new SimpleFollowableBand(band.getID(), band.getName()));
        }

        // Band rows never show the badge, so a recycled row that showed it for a fan loses it
        // here.
        BadgeView badge = itemView.findViewById(R.id.item_badge);
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }

        // Hide the divider on own profile
        View divider = itemView.findViewById(R.id.divider);
        if (divider != null) {
            divider.setVisibility(isOwnProfile ? View.GONE : View.VISIBLE);
        }
    }

    public void bindFan(Context app, FanFollow follow, boolean isOwnProfile, boolean isRecentFollow, boolean pushMonkey) {
        itemView.setTag(R.id.item_tag_band_id, null);
        itemView.setTag(R.id.item_tag_fan_id, follow.getID());

        ImageView art = itemView.findViewById(R.id.item_bio_image);
        long imageID = pushMonkey && (follow.getImageID() != null) ? follow.getImageID().numericId : 0;
        Image.loadFanImageInto(art, imageID);

        String fanName;
        // An empty display name falls back to the username, which also goes to the follow button.
        if (TextUtils.isEmpty(follow.getName())) {
            fanName = follow.getUsername();
        } else {
            fanName = follow.getName();
        }

        TextView name = itemView.findViewById(R.id.name);
        name.setText(fanName);

        TextView location = itemView.findViewById(R.id.location);
        if (TextUtils.isEmpty(follow.getLocation())) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(follow.getLocation());
        }

        FollowButton button = itemView.findViewById(R.id.follow_button);
        button.setShouldConfirmUnfollow(isOwnProfile);

        View youTxt = itemView.findViewById(R.id.thats_you_label);
        // Matches the follow ID against the logged-in user's own bio ID.
        if (LoginController.isLoggedIn() && follow.getID() == Controllers.getBioController().getId()) {
            button.setVisibility(View.GONE);
            youTxt.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            youTxt.setVisibility(View.GONE);
            button.setFollowable(new SimpleFollowableFan(follow.getID(), fanName));
        }

        BadgeView badge = itemView.findViewById(R.id.item_badge);
        if (badge != null) {
            // All three must hold: holder built with showBadge, viewing one's own profile, and a
            // follow the adapter judged recent.
            if (showBadge && isOwnProfile && isRecentFollow) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }

        // Hide the divider on own profile
        View divider = itemView.findViewById(R.id.divider);
        if (divider != null) {
            divider.setVisibility(isOwnProfile ? View.GONE : View.VISIBLE);
        }
    }

    public void bindEmpty(Context app, boolean isOwnProfile, boolean pushMonkey) {
        // Default does nothing. Used by NoFollowersHolder.
    }

    @Override
    public void onClick(View view) {
        // Bind methods set only one of the two tags, so at most one branch runs; the fan tag is
        // checked first.
        Object o = view.getTag(R.id.item_tag_fan_id);
        if (o != null) {
            TellaTo.getInstance().openFanProfileById((Long) o);
            return;
        }

        o = view.getTag(R.id.item_tag_band_id);
        if (o != null) {
            TellaTo.getInstance().openBand((Long) o);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        // Drives the row through its normal click path.
        itemView.performClick();
    }
}
