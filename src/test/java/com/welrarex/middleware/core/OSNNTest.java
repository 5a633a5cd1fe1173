package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrarex.middleware.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OSNNTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OSNN engine = new OSNN();

    @Before
    public void loadBundledModel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, engine.init(FileUtils.extractAsset(context, "retrieval_v0423.mnn")));
        assertTrue(engine.setCropArea(0, 0, 640, 480));
    }

    @After
    public void unload() {
        engine.unInit();
        OSNN.clearExpireTime();
    }

    private float[] frameFeature(int product, int seed) {
        assertEquals(OSNN.SUCCESS, engine.getFeature(Pictures.frame(product, seed), 640, 480));
        return engine.getCache();
    }

    @Test
    public void sameProductIsNearAndAnotherFar() throws Exception {
        float[] a = frameFeature(1, 0);
        float[] a2 = frameFeature(1, 7);
        float[] b = frameFeature(2, 0);
        assertEquals(1024, a.length);
        assertTrue(Pictures.cosine(a, a2) > 0.95);
        assertTrue(Pictures.cosine(a, b) < 0.5);

        float[] png = new float[1024];
        float[] jpg = new float[1024];
        assertEquals(0, engine.getPhotoFeature(Pictures.file(1, folder.newFile("a.png")).getPath(), png));
        assertEquals(0, engine.getPhotoFeature(Pictures.file(1, folder.newFile("a.jpg")).getPath(), jpg));
        assertTrue(Pictures.cosine(a, png) > 0.95);
        assertTrue(Pictures.cosine(a, jpg) > 0.95);
        assertNotEquals(0, engine.getPhotoFeature(folder.newFile("empty.png").getPath(), png));
        assertNotEquals(0, engine.getPhotoFeature(new File(folder.getRoot(), "missing.png").getPath(), png));
    }

    @Test
    public void getFeatureRoundsToSixDecimalsAndDropsZeroVectors() {
        float[] a = frameFeature(1, 3);
        for (float v : a) {
            assertEquals(Math.round(v * 1000000f) / 1000000f, v, 0f);
        }
        // an all-black frame is a zero vector: the Java copy becomes null
        assertEquals(OSNN.SUCCESS, engine.getFeature(new byte[640 * 480 * 3 / 2], 640, 480));
        assertNull(engine.getCache());
        // a missing or short frame is a camera error and keeps the copy as it was
        frameFeature(1, 0);
        assertEquals(OSNN.ERR_CAMERA, engine.getFeature(null, 640, 480));
        assertEquals(OSNN.ERR_CAMERA, engine.getFeature(new byte[100], 640, 480));
        assertTrue(engine.getCache() != null);
    }

    @Test
    public void cropAreaLimitsTheFeatureToTheArea() {
        assertFalse(engine.setCropArea(600, 0, 41, 10));
        assertFalse(engine.setCropArea(-1, 0, 10, 10));
        assertTrue(engine.setCropArea(200, 120, 240, 240));
        // inside the box both products differ; with the crop on product 1's box only, a frame
        // that differs outside it gives the same feature
        byte[] frame = Pictures.frame(1, 0);
        for (int y = 0; y < 100; y++) {
            frame[y * 640 + 5] = (byte) 255;
        }
        assertEquals(OSNN.SUCCESS, engine.getFeature(frame, 640, 480));
        float[] cropped = engine.getCache();
        float[] plain = frameFeature(1, 0);
        assertTrue(cropped == null || Pictures.cosine(cropped, plain) > 0.999);
    }

    @Test
    public void opticalFlowTellsAStillSceneFromAMovingOne() {
        assertFalse(engine.opticalFlow(Pictures.frame(1, 0)));
        assertTrue(engine.opticalFlow(Pictures.frame(1, 5)));
        assertFalse(engine.opticalFlow(Pictures.frame(2, 0)));
        engine.resetOpticalFlow();
        assertFalse(engine.opticalFlow(Pictures.frame(2, 0)));
    }

    @Test
    public void savePhotoWritesTheLastFrame() throws Exception {
        engine.unInit();
        engine.init(FileUtils.extractAsset(RuntimeEnvironment.getApplication(), "retrieval_v0423.mnn"));
        File png = new File(folder.getRoot(), "last.png");
        assertFalse(engine.savePhoto(png.getPath()));
        frameFeature(1, 0);
        assertTrue(engine.savePhoto(png.getPath()));
        BufferedImage image = ImageIO.read(png);
        assertEquals(640, image.getWidth());
        assertTrue((image.getRGB(300, 200) & 0xff) > 200);
        assertTrue((image.getRGB(10, 10) & 0xff) < 50);
    }

    @Test
    public void initRefusesWhatIsNoModel() throws Exception {
        OSNN other = new OSNN();
        assertNotEquals(0, other.init(new File(folder.getRoot(), "missing.mnn").getPath()));
        assertNotEquals(0, other.init(folder.newFile("empty.mnn").getPath()));
        assertEquals(230423, OSNN.version());
    }

    @Test
    public void expiryStoreKeepsWhatItIsGivenAndDecodesNothing() {
        assertEquals(0L, OSNN.getExpireTime());
        OSNN.setExpireTime("1893456000000");
        assertEquals(1893456000000L, OSNN.getExpireTime());
        OSNN.clearExpireTime();
        assertNull(OSNN.GetExpireTime());
        OSNN.setExpireTime("6b2f0a9c41d8e3f7");
        assertEquals(0L, OSNN.getExpireTime());
    }
}
