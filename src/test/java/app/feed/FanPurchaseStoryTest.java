package app.feed;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import app.collection.CollectionSyncTest;
import standin.api.StandInData;

/**
 * Signed in, a followed fan's purchase story in the Music feed shows her review of the album, the album's
 * supporters and its tags, and a lone track she owns has its story too. (A class of its own: the app starts once
 * in a test class.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanPurchaseStoryTest extends StandInTest {

    @Test
    public void followedFansPurchaseShowsHerReviewSupportersAndTags() {
        StandInData data = server.getData();
        data.own(data.fans.get(701L), 305L);
        Activity root = CollectionSyncTest.signIn(server);
        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        View screen = root.getWindow().getDecorView();

        // Mara's lone track shows as a story of its own, titled from its album.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Paper Boats\nfrom Lantern Tapes") || !StartRunner.scrollOn(screen));

        // Mara's Harbour Lights story shows her review, then, below the album, "Supported by" (the others who own it)
        // and the album's tags, as the user scrolls down to them.
        String review = data.reviews.get("701:a201");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(review) || !StartRunner.scrollOn(screen));
        List<String> rows = List.of("Supported by", "pop", "synth-pop");
        StartRunner.idleUntil(() -> Collections.indexOfSubList(StartRunner.shownTexts(screen), rows) >= 0 || !StartRunner.scrollOn(screen));
    }
}
