/*
 * Exercises Middleware through its public calls. The Licensed rule supplies an initialized
 * instance, its context, a temporary folder, a server, picture files, and next(), which returns
 * the next reported event as text such as "init 2". The tests cover singleton and config defaults,
 * refused-licence results, camera control, USB brightness, and jobs needing no engine.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrarex.middleware.camera.AutoCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraManagerTest;
import com.welrarex.middleware.camera.UsbCamera;
import com.welrarex.middleware.core.Licensed;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

/** The public jobs as an app reaches them, with the licence stand-in refusing. */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {
    @Rule
    public Licensed program = new Licensed();

    @Test
    public void startBuildsOneInstanceAndItsConfig() {
        Middleware m = Middleware.getInstance();
        assertSame(m, program.middleware);
        // A second initialize while an instance exists returns that same instance and ignores the
        // new vid.
        assertSame(m, Middleware.initialize(program.context, "other"));
        assertFalse(Middleware.isReady());
        try {
            // build refuses an empty vid with a NullPointerException, which is the outcome this
            // test waits for.
            new Middleware.ConfigBuilder().setContext(program.context).setVid("").build();
            throw new AssertionError("empty vid taken");
        } catch (NullPointerException expected) {
        }
        m.release();
        assertNull(Middleware.getInstance());
        MiddlewareImpl second = (MiddlewareImpl) Middleware.initialize(new Middleware.ConfigBuilder()
                .setContext(program.context).setVid("v").setPid("").setSyncPort(70000).build());
        // These checks show the defaults: an empty pid becomes "03", and port 70000, past the
        // 65535 limit, comes back as 40064.
        assertEquals("03", second.getConfig().pid);
        assertEquals(40064, second.getConfig().syncPort);
        assertEquals(program.context.getExternalFilesDir(null).toString(), second.getConfig().path);
        assertFalse(second.isCameraOpen());
        second.release();
    }

    @Test
    public void licenceRefusedKeepsTheEngineOff() throws Exception {
        Middleware m = Middleware.getInstance();
        m.getDeviceExpireTime();
        // A refused licence is reported as init code 2 after the expiry query.
        assertEquals("init 2", program.next());
        assertFalse(Middleware.isReady());
        // With the engine off, every job fails softly: it returns null, false, or -1 from unpack,
        // and the server does not start.
        assertNull(m.recognize());
        assertFalse(m.saveRecognizedPicture(new File(program.folder.getRoot(), "r.png").getPath()));
        assertFalse(m.learnPicture("A", program.picture(1, "a.png"), false));
        assertNull(m.packFile());
        assertEquals(-1, m.unpack(program.picture(1, "b.png")));
        assertFalse(m.upgradeModel());
        m.startServer(true);
        assertFalse(m.isServerStartup());

        m.activationDevice("code");
        assertEquals("init 2", program.next());
        program.server.close();
        m.getDeviceExpireTime();
        // Once the server is closed, the same query reports code 4 instead.
        assertEquals("init 4", program.next());

        MiddlewareInfo info = m.getMiddlewareInfo();
        assertEquals(m.getDeviceSerial(), info.getDeviceSerial());
        // The serial begins with the same "03" that the config uses when pid is empty.
        assertTrue(m.getDeviceSerial().startsWith("03"));
        // Without a licence, the info falls back to zero expiry, not activated, and a feature
        // count of "0".
        assertEquals(0L, info.getExpireTime());
        assertFalse(info.isActivator());
        assertEquals("0", info.getFeatureCount());
    }

    @Test
    public void cameraJobsReachTheDeviceCamera() {
        // Gives the registered device camera a maximum zoom of 2, which getCameraMaxZoom then
        // reports.
        CameraManagerTest.allowZoom(2);
        Middleware m = Middleware.getInstance();
        assertTrue(m.setCameraSelectionRule(CameraManager.SelectionRule.ANDROID));
        // Setting the rule that is already in force returns false; only a change returns true.
        assertFalse(m.setCameraSelectionRule(CameraManager.SelectionRule.ANDROID));
        assertTrue(m.isCameraOpen());
        assertEquals(2, m.getCameraMaxZoom());
        m.zoomCamera();
        m.zoomCamera();
        m.zoomCamera();
        // Three zoom-ins stop at the maximum 2 instead of going past it, and one zoom-out lowers
        // the zoom by one to 1.
        assertEquals(2, CameraManager.getInstance().getZoom());
        m.shrinkCamera();
        assertEquals(1, CameraManager.getInstance().getZoom());
        m.setCameraBrightness(70);
        assertTrue(m.setPreviewDisplay(null));
        assertEquals(640, m.snapshot().getWidth());
        assertTrue(m.snapshot(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));

        assertTrue(m.setCameraSelectionRule(CameraManager.SelectionRule.AUTO));
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        assertTrue(m.setCameraDevice(usb));
        // Passing the device already in use returns false; null is accepted and the camera stays
        // open.
        assertFalse(m.setCameraDevice(usb));
        assertTrue(m.setCameraDevice(null));
        assertTrue(m.isCameraOpen());
    }

    @Test
    public void brightnessReachesAPermittedUsbCamera() throws Exception {
        Middleware m = Middleware.getInstance();
        // Set before any USB camera exists; the USB camera opened next reports 73, so the stored
        // value is applied when it opens.
        m.setCameraBrightness(73);
        UsbDevice usb = CameraManagerTest.attachUvcDevice(program.context, true);
        assertTrue(m.setCameraDevice(usb));
        UsbCamera camera = (UsbCamera) ((AutoCamera) CameraManager.getInstance().getCamera()).getCamera();
        assertTrue(m.isCameraOpen());
        assertEquals(73, m.getCameraBrightness());
        m.setCameraBrightness(41);
        assertEquals(41, m.getCameraBrightness());
        // no frame comes, so after 5 s the watchdog restarts the preview on the camera's own surface
        ((ScheduledFuture<?>) ReflectionHelpers.getField(camera, "future")).get();
        assertNull(camera.getSurface());
    }

    @Test
    public void cropStoreAndQrCodesWorkWithoutTheEngine() throws Exception {
        Middleware m = Middleware.getInstance();
        assertTrue(m.setCorpArea(new CropArea(100, 100, 10, 20)));
        // CropArea takes w, h, x, y, so the fourth argument, 20, is y.
        assertEquals(20, m.getCorpArea().getY());

        // The return codes follow the field order: -1 for an empty name, -2 for a null branch
        // number, -3 for an empty address, and 0 when stored.
        assertEquals(-1, m.setStoreInfo("", "7", "Main St"));
        assertEquals(-2, m.setStoreInfo("Shop", null, "Main St"));
        assertEquals(-3, m.setStoreInfo("Shop", "7", ""));
        assertEquals(0, m.setStoreInfo("Shop", "7", "Main St"));
        StoreInfo store = m.getStoreInfo();
        assertEquals("Shop", store.getStoreName());
        assertEquals("7", store.getBranchNum());
        assertEquals("Main St", store.getAddress());
        assertEquals("7", program.middleware.getConfig().getStoreCode());

        Bitmap qr = m.getAgentQRCode();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the bitmap's pixels with ZXing, which proves it is a readable QR code whose text
        // is "agent:" followed by the serial.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("agent:" + m.getDeviceSerial(), text);
        assertTrue(m.getUserQRCode() != null);
        // With no model loaded the version reads "-1", and the picture folder already exists under
        // the external files folder.
        assertEquals("-1", m.getModelVersion());
        assertTrue(new File(program.context.getExternalFilesDir(null), "middleware_picture").isDirectory());
    }
}
