package app.fan2;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.android.root.RootActivity;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlaybackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: logged out, another fan's profile, opened from her card in the Music feed's suggestions, shows the
 * fan's name, place, tabs and collection from the web API, whose art plays it, and its Wishlist tab lists the
 * fan's wishlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanProfileFragmentTest extends StandInTest {

    @Test
    public void fanProfileShowsTheFansBio() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan fan = data.fans.values().iterator().next();
        // She owns six items: her albums, then four tracks.
        fan.collection.addAll(List.of(301L, 302L, 303L, 304L));
        View screen = root.getWindow().getDecorView();

        // The feed's Music feed tab suggests her: her card shows whole in the feed, down to its Dismiss, with her
        // collection's art, and the user taps the card.
        TabLayout feedTabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> feedTabs.getTabCount() == 3);
        feedTabs.getTabAt(1).select();
        View[] dismiss = new View[1];
        StartRunner.idleUntil(() -> (dismiss[0] = inList(screen, fan.name, R.id.dismiss)) != null);
        ViewGroup card = (ViewGroup) dismiss[0].getParent();
        ViewGroup art = card.findViewById(R.id.collection_images);
        assertTrue("her collection's art", art.getChildCount() > 0 && ((ImageView) art.getChildAt(0)).getDrawable() != null);
        card.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(fan.bio));

        // The expanded header shows her Follow once: the toolbar's, over the banner, slides in as a tap on the
        // header collapses it.
        View toolbarFollow = root.findViewById(R.id.toolbar_follow);
        assertTrue(root.findViewById(R.id.bio_follow).getGlobalVisibleRect(new Rect()));
        assertFalse(toolbarFollow.getGlobalVisibleRect(new Rect()));
        ((View) root.findViewById(R.id.appbar_bio_container).getParent()).performClick();
        StartRunner.idleUntil(() -> toolbarFollow.getGlobalVisibleRect(new Rect()));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        assertTrue(fan.location + " in " + shown, shown.contains(fan.location));
        // The fan owns albums and has a public playlist, so both tabs show.
        assertTrue(shown.contains(root.getString(R.string.collection_tab_collection)));
        assertTrue(shown.contains(root.getString(R.string.collection_tab_playlists)));
        // A row's art plays her collection from that item: the user plays the fifth listed (newest first; the stand-in's
        // token is the item's place in her collection), scrolls her list back to the top and taps the Playing screen's
        // "from fan profile": the Collection tab shows with its list scrolled to the item.
        String token = "1";
        View[] itemArt = new View[1];
        StartRunner.idleUntil(() -> (itemArt[0] = shownArt(screen, token)) != null || !StartRunner.scrollOn(screen));
        PlaybackTest.connectPlayerService();
        itemArt[0].performClick();
        PlayerController player = PlayerController.getInstance();
        NowPlayingTest.stepUntil(() -> player.isPlaying() && player.getCurrentTrack() != null && player.getCurrentTrack().isFanProfile()
                && player.getCurrentTrack().getFanProfileMetadata().getFanID() == fan.id
                && token.equals(player.getCurrentTrack().getFanProfileMetadata().getToken()));
        // Its player bar names the track as her favorite on the album.
        TextView label = ((View) itemArt[0].getParent().getParent()).findViewById(R.id.player_fav_track_label);
        NowPlayingTest.stepUntil(() -> root.getString(R.string.favorite_track_title).contentEquals(label.getText()));
        // A second tap pauses it (the stand-in's tracks last a second), so it stays the Playing screen's track.
        itemArt[0].performClick();
        View list = itemArt[0];
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        ((RecyclerView) list).scrollToPosition(0);
        StartRunner.idleUntil(() -> shownArt(screen, token) == null);
        root.findViewById(R.id.switcher_now_playing).performClick();
        TextView[] origin = new TextView[1];
        StartRunner.idleUntil(() -> (origin[0] = root.findViewById(R.id.now_playing_source_link)) != null
                && origin[0].isShown() && origin[0].getText().toString().contains("fan profile"));
        Spanned text = (Spanned) origin[0].getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(origin[0]);
        StartRunner.idleUntil(() -> shownArt(screen, token) != null);

        // The collection tab lists this fan's albums, not the viewer's own collection, with their tags, as the user
        // scrolls down.
        StandInData.Album album = data.albums.get(fan.collection.get(0));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).containsAll(data.albumTags.get(album.id))
                && StartRunner.shownTexts(screen).contains(album.title) || !StartRunner.scrollOn(screen));
        System.out.println("fan profile: " + StartRunner.shownTexts(root.getWindow().getDecorView()));

        selectTab(root, root.getString(R.string.collection_tab_wishlist));
        StandInData.Album wished = data.albums.get(fan.wishlist.get(0));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(wished.title));
    }

    /** Opens the fan's profile from her card in the Music feed's suggestions (the running RootActivity, singleTask, gets the intent). */
    public static void openFromSuggestions(RootActivity root, StandInData.Fan fan) {
        View screen = root.getWindow().getDecorView();
        TabLayout feedTabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> feedTabs.getTabCount() == 3);
        feedTabs.getTabAt(1).select();
        View[] dismiss = new View[1];
        StartRunner.idleUntil(() -> (dismiss[0] = inList(screen, fan.name, R.id.dismiss)) != null);
        ((View) dismiss[0].getParent()).performClick();
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The view of the id in the card that shows the name, where the feed's list shows it whole; or null. */
    public static View inList(View screen, String name, int id) {
        ArrayList<View> names = new ArrayList<>();
        screen.findViewsWithText(names, name, View.FIND_VIEWS_WITH_TEXT);
        for (View text : names) {
            View view = ((View) text.getParent()).findViewById(id);
            View list = view;
            while (list != null && list.getId() != R.id.recycler_view) {
                list = list.getParent() instanceof View ? (View) list.getParent() : null;
            }
            Rect rect = new Rect();
            if (list != null && view.isShown()) {
                view.getDrawingRect(rect);
                ((ViewGroup) list).offsetDescendantRectToMyCoords(view, rect);
                if (rect.top >= 0 && rect.bottom <= list.getHeight()) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The item's album art on screen (its play button carries the item's token; null: any item's), or null. */
    public static View shownArt(View view, String token) {
        if (view.getId() == R.id.talrevia_art && view.getGlobalVisibleRect(new Rect())
                && (token == null || token.equals(view.getTag(R.id.item_tag_token)))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View art = shownArt(((ViewGroup) view).getChildAt(i), token);
            if (art != null) {
                return art;
            }
        }
        return null;
    }

    /** Selects the profile's tab that shows the title. */
    public static void selectTab(RootActivity root, String title) {
        TabLayout tabs = root.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
