/*
 * Holds two shapes at once: an axis-aligned rectangle given by x, y, w and h, and a quadrilateral
 * given by four corner points. The fields can only be set through the constructors. isEmpty treats
 * the object as empty when neither shape carries data, and toString turns it into JSON.
 */
package com.welrarex.middlewareInterface.bean;

import com.welrarex.middleware.utils.JsonUtil;

/**
 * A rectangle (x, y, w, h) and the four corner points of a quadrilateral.
 */
public class XYWHArea {
    private int w;
    private int h;
    private int x;
    private int y;
    private int topLeftX;
    private int topLeftY;
    private int topRightX;
    private int topRightY;
    private int bottomLeftX;
    private int bottomLeftY;
    private int bottomRightX;
    private int bottomRightY;

    /**
     * Leaves every field zero, so isEmpty returns true.
     */
    public XYWHArea() {
    }

    /**
     * The arguments give size first, then position: XYWHArea(100, 50, 10, 20, ...) is a 100 by 50
     * rectangle at x 10, y 20.
     */
    public XYWHArea(int w, int h, int x, int y,
                    int topLeftX, int topLeftY,
                    int topRightX, int topRightY,
                    int bottomLeftX, int bottomLeftY,
                    int bottomRightX, int bottomRightY) {
        // The corner constructor runs first because a this(...) call must be the first statement;
        // the rectangle fields are filled in after it.
        this(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
        this.w = w;
        this.h = h;
        this.x = x;
        this.y = y;
    }

    public XYWHArea(int topLeftX, int topLeftY,
                    int topRightX, int topRightY,
                    int bottomLeftX, int bottomLeftY,
                    int bottomRightX, int bottomRightY) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.topRightX = topRightX;
        this.topRightY = topRightY;
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public int getTopRightX() {
        return topRightX;
    }

    public int getTopRightY() {
        return topRightY;
    }

    public int getBottomLeftX() {
        return bottomLeftX;
    }

    public int getBottomLeftY() {
        return bottomLeftY;
    }

    public int getBottomRightX() {
        return bottomRightX;
    }

    public int getBottomRightY() {
        return bottomRightY;
    }

    /**
     * Empty when it holds neither a rectangle of positive size nor any corner point.
     */
    public boolean isEmpty() {
        // For example, w 100 and h 0 with all corners zero is empty; w 0 with topLeftX 5 is not
        // empty; a negative width counts as having no size.
        return (w <= 0 || h <= 0) && topLeftX == 0 && topLeftY == 0 && topRightX == 0 && topRightY == 0
                && bottomLeftX == 0 && bottomLeftY == 0 && bottomRightX == 0 && bottomRightY == 0;
    }

    /**
     * The JSON text that CropArea.parse reads back.
     */
    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
