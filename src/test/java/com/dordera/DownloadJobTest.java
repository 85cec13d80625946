/*
 * Runs the bridge's installJili download against a local HTTP server serving 48 KiB of fixed
 * random bytes. On Wi-Fi the bytes must arrive unchanged at 567游戏/jili.apk, the page must get
 * progress and then '99', and the apk installer must start. On a mobile network nothing is
 * downloaded and nothing reaches the page.
 */
package com.dordera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

public class DownloadJobTest extends AppTestBase {

    private final byte[] apk = new byte[48 * 1024];
    private HttpServer server;
    private String url;

    @Before
    public void serveTheApk() throws Exception {
        // Seed 7 makes the bytes the same on every run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jili.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jili.apk";
        // The network permissions are granted so permission checks made during the download pass.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Registers 1024 total, free and available blocks for the storage root, so space queries
        // there do not answer zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        // The download goes into this folder, which the test creates ahead of time.
        new File(root, "567游戏").mkdirs();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void network(int type) {
        // Sets the active network to a connected one of the given type; the tests pass TYPE_WIFI
        // or TYPE_MOBILE.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadsJiliAndStartsTheInstaller() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        bridge.installJili(url);
        waitFor(() -> calls("installJiliStatus").contains("'99'"));
        assertArrayEquals(apk, Files.readAllBytes(new File(root, "567游戏/jili.apk").toPath()));
        // The status list must hold more than the final '99', and '99' must come last.
        assertTrue(calls("installJiliStatus").size() > 1); // progress, then '99'
        assertEquals("'99'", calls("installJiliStatus").get(calls("installJiliStatus").size() - 1));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.dordera.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void withoutWifiNothingIsDownloaded() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        bridge.installJili(url);
        String path = new File(root, "567游戏/jili.apk").getPath();
        // No page callback is expected here, so the test waits for FileDownloader to report the
        // task in its error status.
        waitFor(() -> FileDownloader.getImpl().getStatus(url, path) == FileDownloadStatus.error);
        assertFalse(new File(root, "567游戏/jili.apk").exists());
        assertTrue(calls("installJiliStatus").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
