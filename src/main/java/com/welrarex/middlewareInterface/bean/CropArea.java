/*
 * A crop rectangle that keeps XYWHArea's width, height, position and four corner points, built
 * from another area, from size and position alone or from corners alone, and read back from JSON
 * by parse.
 */
package com.welrarex.middlewareInterface.bean;

import com.welrarex.middleware.utils.JsonUtil;

/**裁切矩形的顶点*/
public class CropArea extends XYWHArea {
    public CropArea(){
        super();
    }

    public CropArea(XYWHArea xywhArea) {
        // Copies all twelve values from the given area in the same w, h, x, y, then corners order
        // that the size-and-position constructor passes.
        super(xywhArea.getW(),
                xywhArea.getH(),
                xywhArea.getX(),
                xywhArea.getY(),
                xywhArea.getTopLeftX(),
                xywhArea.getTopLeftY(),
                xywhArea.getTopRightX(),
                xywhArea.getTopRightY(),
                xywhArea.getBottomLeftX(),
                xywhArea.getBottomLeftY(),
                xywhArea.getBottomRightX(),
                xywhArea.getBottomRightY());
    }

    public CropArea(int w, int h, int x, int y) {
        // All eight corner coordinates are set to zero, so a rectangle built this way has no
        // corner points until they are set.
        super(w, h, x, y,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
    }

    public CropArea(int topLeftX, int topLeftY,
                    int topRightX, int topRightY,
                    int bottomLeftX, int bottomLeftY,
                    int bottomRightX, int bottomRightY) {
        // Only corners are supplied here; whatever width, height and position become is left to
        // the superclass's eight-argument constructor.
        super(topLeftX, topLeftY,
                topRightX, topRightY,
                bottomLeftX, bottomLeftY,
                bottomRightX, bottomRightY);
    }

    /**
     * Reads the text toString writes; null for null, empty or unreadable text.
     */
    public static CropArea parse(String text) {
        return JsonUtil.fromJson(text, CropArea.class);
    }
}
