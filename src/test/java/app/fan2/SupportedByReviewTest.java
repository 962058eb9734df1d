package app.fan2;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import standin.api.StandInData;

import static org.junit.Assert.assertTrue;

/**
 * A fan's collection on her profile: an album's "Supported by" review row shows the reviewer's picture small,
 * beside her name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SupportedByReviewTest extends StandInTest {

    @Test
    public void reviewerPictureSitsBesideHerName() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan fan = data.fans.get(711L);
        StandInData.Fan reviewer = data.fans.get(701L);
        View screen = root.getWindow().getDecorView();

        // The user taps Lena's card in the Music feed's suggestions and scrolls her collection down to the album
        // that Mara reviewed.
        FanProfileFragmentTest.openFromSuggestions(root, fan);
        View[] name = new View[1];
        StartRunner.idleUntil(() -> (name[0] = reviewerName(screen, reviewer.name)) != null || !StartRunner.scrollOn(screen));
        View picture = ((View) name[0].getParent()).findViewById(R.id.reviewer_image);
        int[] at = new int[2];
        int[] nameAt = new int[2];
        picture.getLocationInWindow(at);
        name[0].getLocationInWindow(nameAt);
        // About the size of the collectors' pictures, left of the name and level with it.
        assertTrue("picture " + picture.getHeight() + " high", picture.getHeight() < screen.getHeight() / 8);
        assertTrue(at[0] + picture.getWidth() <= nameAt[0] && at[1] <= nameAt[1] && nameAt[1] < at[1] + picture.getHeight());
    }

    /** The shown name of the reviewer in a review row, or null. */
    private static View reviewerName(View screen, String name) {
        ArrayList<View> names = new ArrayList<>();
        screen.findViewsWithText(names, name, View.FIND_VIEWS_WITH_TEXT);
        names.removeIf(v -> v.getId() != R.id.reviewer_name || !v.isShown());
        return names.isEmpty() ? null : names.get(0);
    }
}
