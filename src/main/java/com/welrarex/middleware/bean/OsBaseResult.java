package com.welrarex.middleware.bean;

/**
 * What every server answer carries: whether it was accepted, and a message.
 */
public class OsBaseResult {
    public boolean ok;
    public String msg;
}
