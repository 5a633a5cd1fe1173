/*
 * Immutable value for the store's three text fields, set once in the constructor; nothing here
 * checks them for null or empty text.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * The store the device serves: its name, branch number and address.
 */
public class StoreInfo {
    private final String storeName;
    private final String branchNum;
    private final String address;

    public StoreInfo(String storeName, String branchNum, String address) {
        this.storeName = storeName;
        this.branchNum = branchNum;
        this.address = address;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getBranchNum() {
        return branchNum;
    }

    public String getAddress() {
        return address;
    }
}
