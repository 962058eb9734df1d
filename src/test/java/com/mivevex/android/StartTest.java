package com.mivevex.android;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start, from the manifest's launcher, reaches RootActivity with its four tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherHandsOnToRootActivityWithItsFourTabs() {
        Activity shown = StartRunner.launch();

        assertEquals("com.mivevex.android.root.RootActivity", shown.getClass().getName());
        for (int id : StartRunner.TABS) {
            View tab = shown.findViewById(id);
            assertNotNull(shown.getResources().getResourceEntryName(id), tab);
            assertTrue(shown.getResources().getResourceEntryName(id), tab.isShown());
        }
        assertNotEquals("none", StartRunner.selectedTab(shown));
    }
}
