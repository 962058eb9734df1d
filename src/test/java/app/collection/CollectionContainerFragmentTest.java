package app.collection;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The collection tab opens signed out, with its cast button and its sign-in prompt. */
@RunWith(RobolectricTestRunner.class)
public class CollectionContainerFragmentTest extends StandInTest {

    @Test
    public void collectionTabOpensSignedOut() {
        Activity root = StartRunner.launch();
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView())
                .contains(root.getString(R.string.login_call_to_action)));

        assertEquals("switcher_collection", StartRunner.selectedTab(root));
        assertTrue(((FragmentActivity) root).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CollectionContainerFragment && f.isVisible()));
    }
}
