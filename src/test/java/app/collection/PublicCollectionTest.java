package app.collection;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.collection.menu.UnownedTalreviaFragmentTest;
import app.fan2.FanFollowTest;
import standin.api.StandInData;

import static org.junit.Assert.assertFalse;

/**
 * An owned album's page hides the album from the fan's public collection (her profile no longer lists it), and
 * shows it there again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class PublicCollectionTest extends StandInTest {

    @Test
    public void hideFromAndShowInThePublicCollection() {
        Activity root = DownloadsTest.openHarbourLights(server);
        StandInData data = server.getData();
        StandInData.Fan fan = data.fanOf(data.accounts.values().iterator().next());
        long albumId = data.albums.values().stream().filter(a -> a.title.equals("Harbour Lights")).findFirst().get().id;
        View decor = root.getWindow().getDecorView();
        RecyclerView list = root.findViewById(R.id.talrevia_view);
        String hide = root.getString(R.string.talrevia_fan_controls_set_hidden);
        String show = root.getString(R.string.talrevia_fan_controls_set_visible);

        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains(hide) || !UnownedTalreviaFragmentTest.scrollOn(list));
        CollectionSyncTest.click(decor, hide);
        StartRunner.idleUntil(() -> fan.hidden.contains(albumId)
                && StartRunner.shownTexts(decor).contains(show) && !StartRunner.shownTexts(decor).contains(hide));
        // The fan's profile, as others see it, lists her other items but not the hidden album.
        FanFollowTest.openProfile((RootActivity) root, fan);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains("Night Ferry"));
        assertFalse(StartRunner.shownTexts(decor).contains("Harbour Lights"));
        root.onBackPressed();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).contains(show));

        CollectionSyncTest.click(decor, show);
        StartRunner.idleUntil(() -> !fan.hidden.contains(albumId)
                && StartRunner.shownTexts(decor).contains(hide) && !StartRunner.shownTexts(decor).contains(show));
    }
}
