/*
 * Hosts the app's web page in a WebView built in code, gives the page a JavaScript bridge named
 * "android", and starts feeding broker messages for the app's queue into that view. It also keeps
 * the folder grant the user picks when a request with code 811 comes back.
 */
package com.dordera;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordera.config.DuobConfig;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a DuobConfig, or this cast throws ClassCastException.
        DuobConfig app = (DuobConfig) getApplication();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so the page already sees window.android on its first
        // load.
        webView.addJavascriptInterface(new JSCallBack(this, webView, app), "android");
        webView.loadUrl(app.getHostUrl());
        setContentView(webView);
        app.getMqService().RecvMessage(webView, app.getMqName());
    }

    /**
     * 文件夹授权结果(请求码 811):保存授权
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 811 that carries an intent is handled; other codes
        // and a cancelled picker are ignored.
        if (requestCode == 811 && resultCode == RESULT_OK && data != null) {
            // Persisting the read and write grant on the chosen tree Uri keeps access to that
            // folder after the app restarts.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
