package com.mivevex.android.merch;

import android.content.Intent;
import android.view.View;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertTrue;

/**
 * The older band page's merch item opens MerchActivity, which loads the band and the package and shows the package
 * with its price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class MerchActivityTest extends StandInTest {

    @Test
    public void showsThePackageOfTheBand() {
        StartRunner.launch();
        StandInData.Merch merch = server.getData().merch.get(701L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchActivity.class);
        intent.putExtra(MerchActivity.EXTRA_BAND_ID, 101L);
        intent.putExtra(MerchActivity.EXTRA_MERCH_ID, merch.id);
        MerchActivity activity = Robolectric.buildActivity(MerchActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        String price = "$" + (int) merch.price;
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).stream().anyMatch(t -> t.contains(price)));
        List<String> page = StartRunner.shownTexts(screen);
        System.out.println("merch activity: " + page);
        assertTrue(page.contains(merch.title));
    }
}
