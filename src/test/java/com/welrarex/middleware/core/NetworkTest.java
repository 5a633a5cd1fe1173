/*
 * Runs the network clients against a local VendorServer that refuses licences but serves model
 * files and accepts uploads. Each test gets new MMKV settings and a new server, with ReportClient
 * aimed at that server in startServer(). Activator and ModelManager answer through callbacks that
 * put codes or strings on the shared results queue, and next() takes them in order. device()
 * builds the device answer that ModelManager.applyDeviceResult reads before updateModel downloads
 * and checks a model.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middleware.net.RequestCallback;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.Tool;
import com.welrarex.stub.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds Integer codes from Activator and formatted strings from the model and upload
     * callbacks.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private VendorServer server;

    @Before
    public void startServer() throws Exception {
        MMKV.initialize(context, folder.newFolder("mmkv").getPath());
        PreferenceConfig.init(context, null);
        server = new VendorServer(folder.newFolder("models"));
        ReportClient.setBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Object next() throws InterruptedException {
        // Waits at most 10 seconds per answer.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", result != null);
        return result;
    }

    private Activator activator() {
        Activator activator = new Activator(context, "03123", "vid", "03");
        activator.setCallback(results::add);
        return activator;
    }

    @Test
    public void licenceServerRefusesAndAnUnreachableOneFails() throws Exception {
        // A stored token with no TOKEN_TIME makes requestToken ask the server; the refusal gives
        // code 2 and removes the token.
        PreferenceConfig.encode("TOKEN", "old");
        activator().requestToken();
        assertEquals(2, next());
        assertNull(PreferenceConfig.decodeString("TOKEN"));
        assertTrue(server.requests.get(0).startsWith("/token/get/03123"));

        activator().activate("code");
        assertEquals(2, next());

        // a token still valid today goes straight to the device report, which is refused too
        PreferenceConfig.encode("TOKEN", "today");
        // With TOKEN_TIME set to today, requestToken skips the token request, and the refused
        // device report gives code 3.
        PreferenceConfig.encode("TOKEN_TIME", TimeUtil.getCurrentDateMillis());
        activator().requestToken();
        assertEquals(3, next());
        assertNull(PreferenceConfig.decodeString("TOKEN"));

        // With the server closed, the connection fails with code 4 and no expiry is stored.
        server.close();
        activator().requestToken();
        assertEquals(4, next());
        assertEquals(0L, OSNN.getExpireTime());
    }

    @Test
    public void modelDownloadIsCheckedAgainstItsMd5() throws Exception {
        DownloadManager.init(context);
        ModelManager manager = ModelManager.getInstance();
        manager.prepareModel(context);
        // Formats each answer as upgrade:code:path, so a failed download reads as
        // "false:<code>:null".
        manager.setCallback((upgrade, path, code) -> results.add(upgrade + ":" + code + ":" + path));
        File model = new File(folder.getRoot(), "models/m2.mnn");
        Files.write(model.toPath(), "OSNN-MODEL 230500\n".getBytes());
        File target = new File(context.getExternalFilesDir("middleware_model"), "m2.mnn");
        // Removed first so the model really has to be downloaded; a model already in this folder
        // is used as it is.
        target.delete();

        // The MD5 is lowercased before it is compared.
        manager.applyDeviceResult(device("model/m2.mnn", Tool.getFileMD5String(model).toLowerCase(), 230500));
        assertTrue(manager.updateModel(context));
        assertEquals("true:0:" + target.getPath(), next());
        // After a successful download the version is stored in settings, and later answers are
        // compared against it.
        assertEquals(230500, PreferenceConfig.decodeInt("MODEL_LATEST_VERSION"));

        // Same file, wrong MD5: the download is refused with code 11.
        manager.applyDeviceResult(device("model/m2.mnn", "00000000000000000000000000000000", 230600));
        assertTrue(manager.updateModel(context));
        assertEquals("false:11:null", next());

        // The server has no such file: code 10.
        manager.applyDeviceResult(device("model/missing.mnn", "00000000000000000000000000000000", 230600));
        assertTrue(manager.updateModel(context));
        assertEquals("false:10:null", next());

        // Version 1 is older than the stored 230500, so updateModel returns false and starts
        // nothing.
        manager.applyDeviceResult(device("model/m2.mnn", "00000000000000000000000000000000", 1));
        assertTrue(!manager.updateModel(context));
    }

    private OsDeviceResult device(String path, String md5, int version) {
        OsDeviceResult result = new OsDeviceResult();
        result.data = new OsDeviceResult.Data();
        result.data.model_url = server.url() + path;
        result.data.model_md5 = md5;
        result.data.model_ver = version;
        return result;
    }

    @Test
    public void pictureReportAndRecordUploadReachTheServer() throws Exception {
        File picture = folder.newFile("1.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // The third argument true is sent as hq "1", and size "3" is the file's length in bytes.
        ReportClient.report("6901", "03123", picture.getPath(), true);
        ReportClient.uploadRecord("t", "2026-12-01", "03123", "store", "1.0", "5.1.10.4", 7, 5, new RequestCallback() {
            @Override
            public void onResult(Object data, RequestAction action, Map params) {
                // Pairs the TIME value that the client sent with the server's reply.
                results.add(params.get("TIME") + ":" + data);
            }
        });
        assertTrue(((String) next()).startsWith("2026-12-01:{\"ok\":true"));
        // The picture upload runs on another thread, so the test polls for up to 100 × 50 ms,
        // about 5 seconds.
        for (int i = 0; i < 100 && server.pictures.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("6901", server.pictures.get(0).get("sku"));
        assertEquals("1", server.pictures.get(0).get("hq"));
        assertEquals("3", server.pictures.get(0).get("size"));
        // The picture file stays on disk after it is uploaded.
        assertTrue(picture.exists());
        Map<String, String> record = server.records.get(0);
        // count and success come from the two int arguments, 7 and 5.
        assertEquals("7", record.get("count"));
        assertEquals("5", record.get("success"));
        assertEquals("store", record.get("store_code"));
    }
}
