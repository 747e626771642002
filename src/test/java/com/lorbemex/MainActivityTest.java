/*
 * Robolectric tests that MainActivity loads the configured URL with MyWebViewClient and JavaScript
 * enabled, schedules each unique update work item once, and replaces itself when the renderer is
 * gone. Other test classes use launch() to start the app.
 */
package com.lorbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as the launcher does, after the device's part: the manifest's providers. */
    static ActivityController<MainActivity> launch() {
        // The androidx.startup provider runs the manifest's initializers, which
        // WorkManager.getInstance and AppUpdateWorker.ensureScheduled need before the activity
        // starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorbemex.androidx-startup");
        // setup() drives the activity through create, start, resume and visible, so onCreate has
        // run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startLoadsThePanelAndSchedulesUpdateChecks() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebViewClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WorkManager wm = WorkManager.getInstance(activity);
        // Each unique name must hold exactly one work item after a launch.
        assertEquals(1, wm.getWorkInfosForUniqueWork(AppUpdateWorker.UNIQUE_WORK_NAME).get().size());
        assertEquals(1, wm.getWorkInfosForUniqueWork(AppUpdateWorker.UNIQUE_IMMEDIATE_WORK_NAME).get().size());
    }

    @Test
    public void goneRendererRecreatesTheActivity() {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        WebView webView = first.findViewById(R.id.activity_main_webview);

        // The detail is passed as null, so the client must not depend on it. Returning true tells
        // the WebView the loss was handled; returning false would let the process die.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        // recreate is posted to the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.isFinishing());
        // The controller now holds a new instance, and the old one was not closed as a normal
        // finish.
        assertNotSame(first, controller.get());
    }
}
