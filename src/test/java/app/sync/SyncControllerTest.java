package app.sync;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.sync.data.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;

/** Job 1: the start bootstraps from the web API (logged out) and takes its server info. */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest extends StandInTest {

    @Test
    public void startBootstrapsLoggedOutWithTheServersBannerAndCatalogue() {
        StartRunner.launch();
        StartRunner.idleUntil(() -> BannersController.getInstance().banners != null
                && !BannersController.getInstance().banners.isEmpty());

        assertEquals(server.getData().banners.get(0).text, BannersController.getInstance().banners.get(0).getText());
        assertEquals(server.getData().albums.size(), ServerInfo.get().getStats().getAlbumCount());
        assertEquals(server.getBaseUrl(), ServerInfo.get().getImageSiterootHttps() + "/");
    }
}
