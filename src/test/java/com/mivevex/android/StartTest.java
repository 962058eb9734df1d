package com.mivevex.android;

import android.app.Activity;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.radio2.RadioController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    @Test
    public void radioPollingRunsAgainAfterAPauseWithoutStop() {
        Activity shown = StartRunner.launch();

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        assertNull(RadioController.getInstance().pollFuture);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shown);
        assertNotNull(RadioController.getInstance().pollFuture);
    }
}
