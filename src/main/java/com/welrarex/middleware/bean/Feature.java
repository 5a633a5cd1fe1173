package com.welrarex.middleware.bean;

import com.github.jelmerk.hnswlib.core.Item;

/**
 * Vector keyed by featureId. id() returns the id, vector() the raw array and dimensions() its element count.
 */
public class Feature implements Item<String, float[]> {

    private final String featureId; //修改SKU时，featureId不变

    private String plu;

    private final float[] feature;

    /**
     * This is set only through setLength. dimensions() reports feature.length instead.
     */
    private int length;

    private boolean dynamic;

    public Feature(String plu, float[] feature, String featureId) {
        this.featureId = featureId;
        this.plu = plu;
        // The array is kept by reference, so later changes by the caller show through vector().
        this.feature = feature;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getPlu() {
        return plu;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public String getFeatureId() {
        return featureId;
    }

    @Override
    public String id() {
        return featureId;
    }

    @Override
    public float[] vector() {
        return feature;
    }

    @Override
    public int dimensions() {
        return feature.length;
    }

    @Override
    public String toString() {
        return "Feature{" +
                "id='" + featureId + '\'' +
                ", plu='" + plu + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feature feature = (Feature) o;

        // Equality and hash use featureId and plu only. Changing plu via setPlu changes the hash,
        // so take the object out of any hash set first.
        if (featureId != null ? !featureId.equals(feature.featureId) : feature.featureId != null) return false;
        return plu != null ? plu.equals(feature.plu) : feature.plu == null;
    }

    @Override
    public int hashCode() {
        int result = featureId != null ? featureId.hashCode() : 0;
        result = 31 * result + (plu != null ? plu.hashCode() : 0);
        return result;
    }
}
