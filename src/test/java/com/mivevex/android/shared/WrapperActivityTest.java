package com.mivevex.android.shared;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.discover.DiscoverFragment;

import static org.junit.Assert.assertTrue;

/** Job: viewers. The wrapper screen shows the fragment that its intent names, one that tracks its referrer through the host. */
@RunWith(RobolectricTestRunner.class)
public class WrapperActivityTest extends StandInTest {

    @Test
    public void wrapsTheNamedFragment() {
        StartRunner.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrapperActivity.class);
        intent.putExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class", DiscoverFragment.class.getName());

        WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, intent).setup().get();

        Fragment shown = wrapper.getSupportFragmentManager().findFragmentByTag("com.mivevex.widget.bcactivity.wrapped_fragment_class");
        assertTrue(shown instanceof DiscoverFragment);
        assertTrue(shown.isResumed() && shown.getView().isShown());
    }
}
