/*
 * Picks one of three icons for an item's wishlist and ownership state.
 */
package com.mivevex.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.android.R;

import androidx.appcompat.widget.AppCompatImageView;

public class WishlistButton extends AppCompatImageView {



    public WishlistButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWishlistState(boolean wishlist, boolean ownership) {

        // Ownership is checked first, so an owned and wishlisted item shows the owned icon.
        if(ownership) {
            this.setImageResource(R.drawable.playlist_owned);
        } else if(wishlist) {
            this.setImageResource(R.drawable.playlist_wishlisted);
        } else {
            this.setImageResource(R.drawable.playlist_wishlist);
        }
    }
}
