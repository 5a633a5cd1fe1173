/*
 * Runs the OSNN engine on its bundled model, loaded and cropped to the full frame before each test
 * and unloaded afterwards, then checks how getFeature fills the Java copy that getCache returns.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrarex.middleware.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OSNNTest {
    private final OSNN engine = new OSNN();

    @Before
    public void loadBundledModel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, engine.init(FileUtils.extractAsset(context, "retrieval_v0423.mnn")));
        // Crops to the whole 640x480 frame, so features cover every pixel.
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
    public void getFeatureRoundsToSixDecimalsAndDropsZeroVectors() {
        float[] a = frameFeature(1, 3);
        for (float v : a) {
            // Multiplying by 1e6, rounding and dividing back leaves every value unchanged, so each
            // value has at most six decimals.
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
}
