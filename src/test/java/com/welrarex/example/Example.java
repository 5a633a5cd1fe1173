/*
 * Drives one pass through the library as an app would. It points the report client at a local
 * server and initializes the middleware with a callback. It then waits for the init code, prints
 * device, crop and store data, and releases the middleware before the server closes.
 */
package com.welrarex.example;

import android.content.Context;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.stub.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library, run under Robolectric against the vendor server stand-in on
 * 127.0.0.1 (README: the example command). It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server gets a fresh temporary models folder, and try-with-resources closes it after
        // release.
        try (VendorServer server = new VendorServer(Files.createTempDirectory("models").toFile())) {
            // Set first, before any middleware call could reach the network.
            ReportClient.setBaseUrl(server.url());
            // The callback hands its code to this thread through the queue; poll below waits up to
            // 20 seconds and prints null if no code arrived.
            BlockingQueue<Integer> init = new LinkedBlockingQueue<>();
            Middleware middleware = Middleware.initialize(context, "example-vid", new MiddlewareEventCallback() {
                @Override
                public void onInit(int code) {
                    init.add(code);
                }
            });
            // Called before the wait; MiddlewareTest shows the same call followed by an init
            // event.
            middleware.getDeviceExpireTime();
            System.out.println("onInit: " + init.poll(20, TimeUnit.SECONDS));
            System.out.println("ready: " + Middleware.isReady() + ", recognize: " + middleware.recognize());
            System.out.println("device serial: " + middleware.getDeviceSerial());
            MiddlewareInfo info = middleware.getMiddlewareInfo();
            System.out.println("middleware info: ver=" + info.getVer() + ", sdk=" + info.getSdk() + ", cpu=" + info.getCpuArch()
                    + ", expire=" + info.getExpireTime() + ", activated=" + info.isActivator() + ", features=" + info.getFeatureCount());
            // The arguments are w, h, x, y, as MiddlewareTest's getY check shows, so this prints
            // x=160 y=120 w=320 h=240.
            middleware.setCorpArea(new CropArea(320, 240, 160, 120));
            CropArea crop = middleware.getCorpArea();
            System.out.println("crop: x=" + crop.getX() + " y=" + crop.getY() + " w=" + crop.getW() + " h=" + crop.getH());
            System.out.println("setStoreInfo: " + middleware.setStoreInfo("Corner Shop", "0012", "1 Market Street"));
            StoreInfo store = middleware.getStoreInfo();
            System.out.println("store: " + store.getStoreName() + ", " + store.getBranchNum() + ", " + store.getAddress());
            middleware.release();
        }
    }
}
