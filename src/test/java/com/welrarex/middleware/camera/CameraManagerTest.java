/*
 * Tests the CameraManager singleton against Robolectric's camera and USB shadows. Each test starts
 * with one back-facing camera registered and ends by releasing the manager and clearing that
 * camera, because the singleton would otherwise carry its state into the next test. The tests
 * cover frames and snapshots, zoom limits, reconnect, USB fallback, having no camera, and the NV21
 * converter's input checks.
 */
package com.welrarex.middleware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraManager manager = CameraManager.getInstance();

    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0, the one that allowZoom opens.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void releaseCamera() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    /** A frame whose left half is dark grey and right half light grey. */
    static byte[] frame() {
        // A 640 × 480 NV21 frame holds 307200 luma bytes plus 153600 bytes of interleaved chroma
        // at quarter resolution, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                nv21[y * 640 + x] = (byte) (x < 320 ? 40 : 220);
            }
        }
        // Chroma 128 means no colour, so each converted pixel is grey with red close to its luma:
        // about 40 on the left and 220 on the right, which the snapshot checks test against 50 and
        // 200.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    /** Gives the registered camera zoom levels 0..max. */
    public static void allowZoom(int max) {
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", String.valueOf(max));
        // Later opens read these parameters back, as getMaxZoom returning 4 in the zoom test
        // shows.
        device.setParameters(parameters);
        device.release();
    }

    @Test
    public void autoRuleOpensTheDeviceCameraAndGivesItsFrames() {
        manager.setRule(CameraManager.SelectionRule.AUTO);
        manager.open(context, -1, -1);
        assertTrue(manager.isOpen());
        AndroidCamera camera = (AndroidCamera) ((AutoCamera) manager.getCamera()).getCamera();
        // Feeds the frame straight into the camera's preview callback.
        camera.onPreviewFrame(frame(), null);
        assertTrue(Arrays.equals(frame(), manager.getByteBuffer()));

        Bitmap snapshot = manager.snapshot();
        assertEquals(640, snapshot.getWidth());
        assertEquals(480, snapshot.getHeight());
        assertTrue(Color.red(snapshot.getPixel(10, 10)) < 50);
        assertTrue(Color.red(snapshot.getPixel(600, 10)) > 200);

        Bitmap target = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertTrue(manager.snapshot(target));
        assertEquals(snapshot.getPixel(600, 400), target.getPixel(600, 400));
        // Only an ARGB_8888 target of the right size is filled; an RGB_565 target is refused.
        assertFalse(manager.snapshot(Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565)));

        // a frame handed out stays as it was when the next one arrives
        byte[] taken = manager.getByteBuffer();
        camera.onPreviewFrame(new byte[taken.length], null);
        assertTrue(Arrays.equals(frame(), taken));

        manager.close();
        assertFalse(manager.isOpen());
    }

    @Test
    public void androidRuleOpensZoomsAndReconnects() {
        allowZoom(4);

        // Whatever rule from(1) yields, the opened camera is an AndroidCamera2 itself, not one
        // wrapped in AutoCamera.
        manager.setRule(CameraManager.SelectionRule.from(1));
        manager.open(context, -1, -1);
        assertTrue(manager.getCamera() instanceof AndroidCamera2);
        assertEquals(4, manager.getMaxZoom());
        manager.setZoom(3);
        assertEquals(3, manager.getZoom());
        manager.setZoom(5);
        // Zoom 5 is above the maximum of 4, so the call is ignored and the zoom stays 3 instead of
        // being clamped to 4.
        assertEquals(3, manager.getZoom());

        Surface shown = new Surface(new SurfaceTexture(0));
        assertTrue(manager.setPreviewDisplay(shown));
        ICamera before = manager.getCamera();
        manager.reconnect();
        // Reconnect replaces the camera object rather than reopening the old one.
        assertNotSame(before, manager.getCamera());
        // the reopened camera shows its preview on the caller's surface again
        assertSame(shown, manager.getCamera().getSurface());
        assertTrue(manager.isOpen());
        manager.reconnect();
        assertTrue(manager.isOpen());
    }

    /** Attaches a UVC device (class 239, subclass 2, vendor 0x1234, product 0x5678). */
    public static UsbDevice attachUvcDevice(Context context, boolean permitted) {
        // UsbDevice has no public constructor, so Shadow builds one and ReflectionHelpers fills
        // its private fields.
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(usb, "mClass", 239);
        ReflectionHelpers.setField(usb, "mSubclass", 2);
        ReflectionHelpers.setField(usb, "mVendorId", 0x1234);
        ReflectionHelpers.setField(usb, "mProductId", 0x5678);
        ReflectionHelpers.setField(usb, "mConfigurations", new android.hardware.usb.UsbConfiguration[0]);
        ReflectionHelpers.setField(usb, "mInterfaces", new android.hardware.usb.UsbInterface[0]);
        // permitted sets, through the UsbManager shadow, whether the app holds permission for this
        // device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, permitted);
        return usb;
    }

    @Test
    public void usbCameraTheAppMayNotUseFallsBackToTheDeviceCamera() {
        attachUvcDevice(context, false);
        manager.setRule(CameraManager.SelectionRule.AUTO);
        manager.open(context, -1, -1);
        // Without permission, the AUTO rule ends up on the device camera, which stays open, and an
        // onCancel message is logged.
        assertTrue(((AutoCamera) manager.getCamera()).getCamera() instanceof AndroidCamera);
        assertTrue(manager.isOpen());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onCancel")));
    }

    @Test
    public void nothingOpensWithoutACamera() {
        ShadowCamera.clearCameraInfo();
        // With a null rule and no registered camera nothing opens, so the buffer and snapshot are
        // null and the maximum zoom is 0.
        manager.setRule(null);
        manager.open(context, -1, -1);
        assertFalse(manager.isOpen());
        assertNull(manager.getByteBuffer());
        assertNull(manager.snapshot());
        assertEquals(0, manager.getMaxZoom());
    }

    @Test
    public void nv21ToBitmapRefusesMissingOrShortFrames() {
        NV21ToBitmap converter = new NV21ToBitmap(context);
        assertNull(converter.nv21ToBitmap(null, 640, 480, null));
        // 100 bytes is far short of the 460800 that a 640 × 480 frame needs.
        assertNull(converter.nv21ToBitmap(new byte[100], 640, 480, null));
        Bitmap other = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A target bitmap whose size differs from the frame's is refused; when the sizes match,
        // the given bitmap itself is returned.
        assertNull(converter.nv21ToBitmap(frame(), 640, 480, other));
        assertSame(other, converter.nv21ToBitmap(new byte[320 * 240 * 3 / 2], 320, 240, other));
    }
}
