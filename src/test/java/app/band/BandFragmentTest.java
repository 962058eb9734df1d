package app.band;

import android.content.Intent;
import android.graphics.RectF;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.GalleryDialog;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the artist page shows the band's name and its discography from the web API; its picture opens the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class BandFragmentTest extends StandInTest {

    @Test
    public void artistPageShowsNameAndDiscography() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData.Band band = server.getData().bands.get(102L);
        StandInData.Album album = server.getData().albums.get(202L);
        // Its shop listed before its home site, whose name the shop's holds.
        band.sites = new ArrayList<>(List.of("shop.okrastatic.example", "okrastatic.example"));

        TellaTo.getInstance().openBand(band.id);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);

        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(album.title));
        List<String> texts = StartRunner.shownTexts(screen);
        System.out.println("artist page: " + texts);
        assertTrue(texts.contains(band.name));
        // The album's art shows square above its title.
        ArrayList<View> titles = new ArrayList<>();
        screen.findViewsWithText(titles, album.title, View.FIND_VIEWS_WITH_TEXT);
        View art = ((View) titles.get(0).getParent()).findViewById(R.id.art);
        assertTrue(art.getHeight() > 1 && art.getHeight() == art.getWidth());

        // Each site's title links to that site, and neither link lies over the other's title.
        Spanned links = (Spanned) ((TextView) root.findViewById(R.id.band_links)).getText();
        URLSpan[] spans = links.getSpans(0, links.length(), URLSpan.class);
        assertEquals(2, spans.length);
        for (URLSpan span : spans) {
            assertEquals(span.getURL(), "http://" + links.subSequence(links.getSpanStart(span), links.getSpanEnd(span)));
        }
        assertTrue(links.getSpanEnd(spans[0]) <= links.getSpanStart(spans[1])
                || links.getSpanEnd(spans[1]) <= links.getSpanStart(spans[0]));

        // The artist's picture opens the gallery, which shows it fitted into the screen and centred.
        root.findViewById(R.id.band_image).performClick();
        GalleryDialog gallery = (GalleryDialog) ShadowDialog.getLatestDialog();
        StartRunner.idleUntil(() -> gallery.viewPager.getChildCount() > 0
                && !gallery.viewPager.findViewById(R.id.progress).isShown());
        ImageView photo = gallery.viewPager.findViewById(R.id.img);
        RectF picture = new RectF(photo.getDrawable().getBounds());
        photo.getImageMatrix().mapRect(picture);
        picture.offset(photo.getLeft(), photo.getTop());
        assertEquals(gallery.viewPager.getWidth(), picture.width(), 1);
        assertEquals(gallery.viewPager.getHeight() / 2f, picture.centerY(), 1);
    }
}
