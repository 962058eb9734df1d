package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.stream.Collectors;

import api.Controllers;

import app.collection.CollectionSyncTest;
import app.data.ContentTypeRegistry;
import standin.api.StandInData;

import com.mivevex.tellato.home.data.DeprecatedSuggestedFan;
import com.mivevex.tellato.home.data.StoryGroup;

import story.StoryGroupCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signed in, the feed's Music feed tab shows the purchases of the fans followed, and a row for the fan suggested
 * to her, which a refresh leaves out once she has seen his card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MusicFeedTest extends StandInTest {

    @Test
    public void signedInMusicFeedShowsFollowedFansPurchases() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        Activity root = CollectionSyncTest.signIn(server);

        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        StandInData.Fan followed = data.fans.get(data.fanFollows.get(account.fanId).iterator().next());
        View screen = root.getWindow().getDecorView();

        // Each album title shows below the followed fan's name, as the user scrolls through the feed.
        for (long albumId : followed.collection) {
            String title = data.albums.get(albumId).title;
            StartRunner.idleUntil(() -> shownAfter(screen, followed.name, title) || !StartRunner.scrollOn(screen));
        }
        // The stories' art, bound again as she signed in, shows square across the screen.
        View art = screen.findViewById(R.id.talrevia_art);
        assertEquals(((View) art.getParent()).getWidth(), art.getWidth());
        assertEquals(art.getWidth(), art.getHeight());

        // Listen now: an album she owns opens on its featured track and plays it; another opens its preview.
        for (long albumId : followed.collection) {
            String title = data.albums.get(albumId).title;
            StartRunner.idleUntil(() -> listenNowButton(screen, title) != null || !StartRunner.scrollOn(screen));
            listenNowButton(screen, title).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (data.fans.get(account.fanId).collection.contains(albumId)) {
                long featured = data.tracks.values().stream().filter(t -> t.albumId == albumId).findFirst().get().id;
                assertEquals(featured, intent.getLongExtra("initialTrackID", 0));
                assertTrue(intent.getBooleanExtra("play", false));
            } else {
                assertEquals("talrevia_preview", intent.getStringExtra(ContentTypeRegistry.dataTypeKey));
            }
        }

        // The suggestions of the signed-in fan (the stand-in's: the fans she doesn't follow) take the place of the
        // logged-out ones, and the suggested fan gets a row, after the stories: the user scrolls down. A row marks its fan viewed as it is bound, on the
        // Music feed's page while another tab shows too, and each rebuild of the feed leaves viewed fans out:
        // the sign-in's feed loads (bootstrap, full reload, suggestions) come in either order, so his card may
        // be gone again by now. That he was bound, or still shows, is what does not depend on that order.
        StandInData.Fan suggested = data.fans.values().stream()
                .filter(f -> f.id != account.fanId && f.id != followed.id).findFirst().get();
        StartRunner.idleUntil(() -> scrollToEnd(screen) && suggestedIds().contains(suggested.id)
                && !suggestedIds().contains(followed.id) && (suggestion(suggested.id).hasBeenViewed() || StartRunner.shownTexts(screen).contains(suggested.name)));
        assertEquals(suggested.name, suggestion(suggested.id).getDisplayName());
        assertEquals(suggested.location, suggestion(suggested.id).getLocation());

        // She pulls the Music feed to refresh it: the card she has seen is left out, and with no card left, so is
        // the row, not its title alone.
        HomeFeedFragment feed = (HomeFeedFragment) ((StoryPagerAdapter) ((ViewPager) root.findViewById(R.id.feed_viewpager))
                .getAdapter()).currentFragment;
        feed.storyGroupController.onRefresh();
        StartRunner.idleUntil(() -> !feed.swipeRefreshLayout.isRefreshing() && scrollToEnd(screen)
                && !StartRunner.shownTexts(screen).contains(suggested.name));
        assertFalse(StartRunner.shownTexts(screen).contains("Fans you may like"));

        // She logs out: the feed's pages hear at once that her stories are gone, before the signed-out feed comes in.
        List<StoryGroupCollection> updates = new ArrayList<>();
        Observer updated = (o, event) -> {
            if (event instanceof StoryGroupCollection) {
                updates.add((StoryGroupCollection) event);
            }
        };
        Controllers.getHomeFeedController().eventBus.addObserver(updated);
        Controllers.getTalreviaFragmentHost().logout();
        StartRunner.idleUntil(() -> !updates.isEmpty());
        Controllers.getHomeFeedController().eventBus.deleteObserver(updated);
        assertTrue(updates.get(0).getGroups() != null && updates.get(0).getGroups().contains(StoryGroup.FEED));
    }

    /** Scrolls each feed list on screen to its last row. */
    private static boolean scrollToEnd(View view) {
        if (view instanceof RecyclerView && view.getId() == R.id.recycler_view && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
        return true;
    }

    /** The Listen now button of the row that shows the title. */
    private static View listenNowButton(View view, String title) {
        if (view.getId() == R.id.listen_now_button && view.isShown()
                && title.equals(((TextView) ((View) view.getParent()).findViewById(R.id.title)).getText().toString())) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View button = listenNowButton(((ViewGroup) view).getChildAt(i), title);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static List<Long> suggestedIds() {
        return Controllers.getHomeFeedController().getCurrentSuggestedFans().getSuggestions().stream()
                .map(DeprecatedSuggestedFan::getFanId).collect(Collectors.toList());
    }

    private static DeprecatedSuggestedFan suggestion(long fanId) {
        return Controllers.getHomeFeedController().getCurrentSuggestedFans().getSuggestions().stream()
                .filter(f -> f.getFanId() == fanId).findFirst().get();
    }

    private static boolean shownAfter(View screen, String name, String title) {
        List<String> shown = StartRunner.shownTexts(screen);
        int at = shown.lastIndexOf(title);
        return at > 0 && shown.subList(0, at).stream().anyMatch(t -> t.contains(name));
    }
}
