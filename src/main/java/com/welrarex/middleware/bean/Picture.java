/*
 * Holds one picture's file path, the SKU it belongs to and a score, with plain getters and setters
 * that check nothing.
 */
package com.welrarex.middleware.bean;

public class Picture {

    private String path;

    private String sku;

    private float score;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }


}
