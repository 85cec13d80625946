/*
 * Base for the Robolectric tests. Before each test it launches MainActivity through the normal
 * lifecycle, finds the WebView set as content and the JSCallBack registered as "android", and
 * records every url the view loads, so tests can read the page callbacks the bridge fires. Helpers
 * drive the main looper and FileDownloader's service until a condition holds, read and write files
 * under external storage, and register the documents provider. After each test the app's broker
 * connections are aborted.
 */
package com.dordera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.android.externalstorage.ExternalStorageProvider;
import com.dordera.config.DuobConfig;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and reaches the bridge that MainActivity registers as "android". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RecordingWebView.class, ExternalStorageProvider.ShadowDocumentsProvider.class})
public abstract class AppTestBase {

    /** Keeps every url the bridge loads, so each javascript: callback can be checked. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every url in load order, plain page loads as well as javascript: callbacks.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // ShadowWebView keeps only the last url, so this list is what lets a test see every
            // callback in order.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    protected MainActivity activity;
    protected DuobConfig app;
    protected WebView webView;
    protected JSCallBack bridge;
    protected File root;

    @Before
    public void startApp() {
        // setup runs create, start, post-create, resume and visible, so onCreate has built the
        // WebView, loaded the host url and started the broker receiver before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (DuobConfig) activity.getApplication();
        // MainActivity passes the WebView straight to setContentView, so it is the only child of
        // the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This is the same object the page reaches as window.android; tests call its methods
        // directly, as the page would.
        bridge = (JSCallBack) shadowOf(webView).getJavascriptInterface("android");
        root = Environment.getExternalStorageDirectory();
        // FileProvider keeps the storage root of the first test; each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Closes the app's broker connections, so that no earlier test's receiver takes a later test's messages. */
    @After
    public void closeBroker() throws Exception {
        // Each channel field may still be null right after start-up, so it is awaited for up to
        // five seconds; a field that is still null after that is left alone.
        for (String name : new String[]{"sendChannel", "recvChannel"}) {
            long deadline = System.currentTimeMillis() + 5000;
            while (ReflectionHelpers.getField(app.getMqService(), name) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            com.rabbitmq.client.Channel channel = ReflectionHelpers.getField(app.getMqService(), name);
            if (channel != null) {
                // abort closes the whole connection and ignores errors, so a connection the broker
                // already dropped does not fail the test.
                channel.getConnection().abort();
            }
        }
    }

    /** Registers the stand-in for Android's external-storage documents provider. */
    protected static void registerDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        // Reading and writing need MANAGE_DOCUMENTS, while grantUriPermissions lets a granted tree
        // Uri open the provider instead.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /** The arguments of each call of the page's javascript function, in order. */
    protected List<String> calls(String function) {
        List<String> args = new ArrayList<>();
        for (String url : ((RecordingWebView) Shadow.extract(webView)).urls) {
            // The prefix includes "(", so "un7zCall" does not match a longer function name. The
            // last character is taken to be ")", so "javascript:un7zCall('100')" gives "'100'"
            // with its quotes kept.
            String prefix = "javascript:" + function + "(";
            if (url.startsWith(prefix)) {
                args.add(url.substring(prefix.length(), url.length() - 1));
            }
        }
        return args;
    }

    /** Runs the main looper (and FileDownloader's started service) until done. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // Twenty seconds in all; the assertion fails the test with "timed out" instead of letting
        // it hang.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Robolectric only records startService, so each recorded start of FileDownloader's
            // service is created and given a start command here by hand.
            android.content.Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            }
            // Idling the main looper for 100 ms runs posted and due delayed tasks; the short sleep
            // gives background threads time to advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // Paths are taken under external storage even with a leading "/", missing folders are created,
    // and the text is written as UTF-8.
    protected File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }
}
