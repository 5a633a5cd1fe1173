package com.welrarex.middlewareInterface.bean;

/**
 * A product to pre-learn: its SKU and the path of its picture.
 */
public class Product {
    private final String sku;
    private final String url;

    public Product(String sku, String url) {
        this.sku = sku;
        this.url = url;
    }

    public String getSku() {
        return sku;
    }

    public String getUrl() {
        return url;
    }
}
