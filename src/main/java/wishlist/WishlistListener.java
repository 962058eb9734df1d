package wishlist;

import com.mivevex.tellato.wishlist.data.WishlistItem;

import java.util.List;

/**
 * Local storage of the wishlist that the wishlist sync fills.
 */
public interface WishlistListener {

    void clearWishlist();

    void storeWishlistItems(List<WishlistItem> items);

    /**
     * Deletes stored rows that no wishlist item refers to any more.
     */
    void collectWishlistGarbage();
}
