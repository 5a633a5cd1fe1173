/*
 * Builds the whole program afresh for each test as a JUnit rule and tears it down afterwards.
 * before() works in a fixed order: settings storage, database reset, camera, local VendorServer,
 * free sync port, and only then Middleware.initialize. The callback passed to initialize turns
 * every event into a string on the shared events queue, which next() reads in arrival order.
 * await() polls other conditions for work that runs on other threads.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import com.tencent.mmkv.MMKV;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.stub.VendorServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A fresh program for each test: settings and database in new folders, a device camera, the vendor
 * server stand-in, and Middleware.initialize as an app calls it. start() then begins behind the
 * licence check: it stores a future expiry in the engine itself and runs initialize().
 */
public class Licensed extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the callback below, as "init 0", "progress 50 0" and so on; tests consume it
     * through next().
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public VendorServer server;
    public MiddlewareImpl middleware;
    public int syncPort;

    @Override
    protected void before() throws Throwable {
        folder.create();
        MMKV.initialize(context, folder.newFolder("mmkv").getPath());
        // Clears DatabaseManager's static instance by reflection, so no database from an earlier
        // test stays in that field.
        Field database = DatabaseManager.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registers one camera, id 0, with Robolectric so the program finds a device camera.
        ShadowCamera.addCameraInfo(0, info);
        server = new VendorServer(folder.newFolder("models"));
        ReportClient.setBaseUrl(server.url());
        // Port 0 lets the system pick a free port; the socket closes at once so the sync service
        // can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            syncPort = socket.getLocalPort();
        }
        middleware = (MiddlewareImpl) Middleware.initialize(context, "vid", syncPort, new MiddlewareEventCallback() {
            @Override
            public void onInit(int code) {
                events.add("init " + code);
            }

            @Override
            public void onBatchLearn() {
                events.add("batch");
            }

            @Override
            public void onClearFeature() {
                events.add("clear");
            }

            @Override
            public void onLoadProgressChange(int progress, int type) {
                events.add("progress " + progress + " " + type);
            }

            @Override
            public void onUpgradeModel(boolean success, int error) {
                events.add("upgrade " + success + " " + error);
            }
        });
    }

    public MiddlewareImpl start() throws InterruptedException {
        // 86400000 ms is 24 hours, so the licence is valid for a day from now.
        OSNN.setExpireTime(String.valueOf(System.currentTimeMillis() + 86400000L));
        middleware.initialize();
        assertEquals("init 0", next());
        assertTrue(Middleware.isReady());
        return middleware;
    }

    public String next() throws InterruptedException {
        // Waits at most 20 seconds, then fails the test instead of blocking.
        String event = events.poll(20, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 polls of 50 ms, about 20 seconds, followed by one final check that fails the
        // test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public File picture(int product, String name) throws Exception {
        return Pictures.file(product, new File(folder.getRoot(), name));
    }

    @Override
    protected void after() {
        middleware.release();
        // Undoes the expiry stored by start(), so the next test begins unlicensed.
        OSNN.clearExpireTime();
        server.close();
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
        folder.delete();
    }
}
