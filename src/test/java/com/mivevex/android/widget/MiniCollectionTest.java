package com.mivevex.android.widget;

import android.app.Activity;

import com.mivevex.android.R;
import com.mivevex.android.StartRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.Controllers;
import app.collection.CollectionSyncTest;
import app.collection.state.CollectionSyncController;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;

/** The collection strip lists the synced collection and wishlist, newest first; the wishlist strip its wishlist. */
@RunWith(RobolectricTestRunner.class)
public class MiniCollectionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void stripsShowTheSyncedItems() {
        Activity root = CollectionSyncTest.signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate()
                && Controllers.getProfileController().getWishlistSize() > 0);

        MiniCollection collection = new MiniCollection(root);
        collection.onFinishInflate();
        assertEquals(Arrays.asList("a202 true", "t304 false", "a201 false"), tiles(collection));

        MiniWishlist wishlist = new MiniWishlist(root);
        wishlist.onFinishInflate();
        assertEquals(Arrays.asList("a202 true"), tiles(wishlist));
    }

    private static List<String> tiles(MiniCollection strip) {
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            tiles.add(strip.getChildAt(i).getTag(R.id.item_tag_talrevia_id) + " " + strip.getChildAt(i).getTag(R.id.item_tag_is_wishlist));
        }
        return tiles;
    }
}
