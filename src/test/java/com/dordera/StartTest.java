package com.dordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsWithThePageAndTheBridge() {
        System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl() + ", bridge registered as 'android': " + bridge);
        assertEquals(app.getHostUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://api.sample-host.example/interface", bridge.getApiUrl());
        assertEquals(app.getHostUrl(), bridge.getHostUrl());
        assertEquals("1.6", bridge.getVersion());
    }
}
