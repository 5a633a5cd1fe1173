package com.welrarex.middleware.bean;

/**
 * One hit of a collected sample: whether its SKU was the confirmed one, its picture, and whether
 * it is the next sample its SKU would drop.
 */
public class CollectBean {
    public boolean hit;
    public String path;
    public boolean preparation;
}
