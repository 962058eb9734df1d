package components;

import com.mivevex.android.collection.WishlistController;

import app.collection.CollectionController;

import api.Controllers;

/**
 * The services' access to the app's controllers, which api.Controllers holds.
 */
public final class AppComponent {

    public static CollectionController getCollectionController() {
        return Controllers.getCollectionController();
    }

    public static WishlistController getWishlistController() {
        return Controllers.getWishlistController();
    }
}
