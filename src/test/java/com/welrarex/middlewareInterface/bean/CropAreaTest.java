package com.welrarex.middlewareInterface.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropAreaTest {

    @Test
    public void parseReadsWhatToStringWrites() {
        CropArea area = CropArea.parse(new CropArea(100, 80, 10, 20).toString());
        assertEquals(10, area.getX());
        assertEquals(20, area.getY());
        assertEquals(100, area.getW());
        assertEquals(80, area.getH());
        CropArea corners = CropArea.parse(new CropArea(1, 2, 3, 4, 5, 6, 7, 8).toString());
        assertEquals(8, corners.getBottomRightY());
        assertFalse(corners.isEmpty());
    }

    @Test
    public void parseGivesNullForNoText() {
        assertNull(CropArea.parse(null));
        assertNull(CropArea.parse(""));
        assertNull(CropArea.parse("not a crop"));
        assertTrue(new CropArea().isEmpty());
    }
}
