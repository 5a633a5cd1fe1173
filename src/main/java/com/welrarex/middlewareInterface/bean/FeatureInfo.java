/*
 * Plain holder linking a product SKU to its recognition result id and feature file. All fields are
 * public and mutable.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 中间件的列表信息
 */
public class FeatureInfo {
    /**
     * 商品ID
     */
    public String sku;
    /**
     * 识别结果的id
     */
    public String id;
    /**
     * 商品的bin特征文件
     */
    public String file;

    public FeatureInfo(String sku, String id, String file) {
        this.sku = sku;
        this.id = id;
        this.file = file;
    }
}
