package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareJobsTest {
    @Rule
    public Licensed licensed = new Licensed();

    @Test
    public void learnedProductsAreRecognizedFromPicturesAndFrames() throws Exception {
        MiddlewareImpl m = licensed.start();
        assertTrue(m.learnPicture("A", licensed.picture(1, "a.png"), false));
        assertTrue(m.learnPicture("B", licensed.picture(2, "b.png"), false));
        assertArrayEquals(new String[]{"A"}, m.recognizeFile(licensed.picture(1, "a2.jpg").getPath()));
        assertArrayEquals(new String[]{"A"}, m.getResults());
    }
}
