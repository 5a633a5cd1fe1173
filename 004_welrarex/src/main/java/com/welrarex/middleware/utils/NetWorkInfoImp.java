package com.welrarex.middleware.utils;

import android.text.TextUtils;

public class NetWorkInfoImp implements NetworkUtil.NetWorkInfo {
    private String content, ip, mask, gateway, mac;
    private int networkType;

    public void setContent(String content) {
        this.content = content;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    @Override
    public String getIP() {
        return TextUtils.isEmpty(ip) ? "0.0.0.0" : ip;
    }

    @Override
    public String getNetMask() {
        return TextUtils.isEmpty(mask) ? "0.0.0.0" : mask;
    }

    @Override
    public String getGateWay() {
        return TextUtils.isEmpty(gateway) ? "0.0.0.0" : gateway;
    }

    @Override
    public String getMAC() {
        return TextUtils.isEmpty(mac) ? "00:00:00:00:00:00" : mac;
    }

    @Override
    public String getContent() {
        return TextUtils.isEmpty(content) ? "无网络" : content;
    }

    @Override
    public int getNetWorkType() {
        return networkType;
    }

    /**
     * Prints the raw fields, so unset values show as null here rather than as the getters'
     * placeholders.
     */
    @Override
    public String toString() {
        return String.format("{ip=%s, mask=%s, gateway=%s, mac=%s, content=%s, networkType=%d}", ip, mask, gateway, mac, content, networkType);
    }
}
