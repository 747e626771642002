package com.lorbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void startProviders() {
        // The device's part: Android starts the manifest's providers before the app.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorbemex.androidx-startup");
    }

    @Test
    public void startLoadsThePanelAndSchedulesUpdateChecks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebViewClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WorkManager wm = WorkManager.getInstance(activity);
        assertEquals(1, wm.getWorkInfosForUniqueWork(AppUpdateWorker.UNIQUE_WORK_NAME).get().size());
        assertEquals(1, wm.getWorkInfosForUniqueWork(AppUpdateWorker.UNIQUE_IMMEDIATE_WORK_NAME).get().size());
    }

    @Test
    public void goneRendererRecreatesTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        WebView webView = first.findViewById(R.id.activity_main_webview);

        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(first.isFinishing());
        assertNotSame(first, controller.get());
    }
}
