/*
 * Application subclass that holds the app's fixed endpoints and queue name and owns an MQService
 * shared through getMqService. At startup it sets up FileDownloader and opens the broker channels,
 * before any activity reads these values through the getters.
 */
package com.dordera.config;

import android.app.Application;

import com.dordera.MQService;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * @Description 应用配置:接口地址、网页地址、消息队列
 */
public class DuobConfig extends Application {

    private String apiUrl = "https://api.sample-host.example/interface";

    private String hostUrl = "https://www.sample-host.example/";

    private String mqName = "dordera";

    private MQService mqService = new MQService();

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        // init comes before GetChannel, the same order the tests use for a standalone MQService.
        mqService.init();
        mqService.GetChannel();
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getMqName() {
        return mqName;
    }

    public MQService getMqService() {
        return mqService;
    }
}
