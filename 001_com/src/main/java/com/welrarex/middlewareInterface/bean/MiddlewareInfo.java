/*
 * Carries middleware licence details (protocol version, expiry time, SDK version, caller name,
 * authorised feature count, device serial and a trial flag) and moves them between components as
 * an Android Parcelable. The Parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them. CREATOR is the hook the Parcelable mechanism uses to rebuild
 * instances and typed arrays. The no-argument constructor plus setters is how a fresh object is
 * filled in.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MiddlewareInfo implements Parcelable {
    private String ver;//协议版本
    /**
     * Milliseconds since the epoch, since isActivator compares it directly with
     * System.currentTimeMillis().
     */
    private long expireTime;//过期时间
    private String sdk;//sdk 版本
    private String firmware;//调用者名字
    private String featureCount;//授权的特征总数
    private String deviceSerial;//设备序列号
    private boolean probation;//是否试用版本

    /**
     * Each read must match the type and position of the matching write in writeToParcel, or later
     * fields come back shifted or garbled.
     */
    protected MiddlewareInfo(Parcel in) {
        ver = in.readString();
        expireTime = in.readLong();
        sdk = in.readString();
        firmware = in.readString();
        featureCount = in.readString();
        deviceSerial = in.readString();
    }

    public static final Creator<MiddlewareInfo> CREATOR = new Creator<MiddlewareInfo>() {
        @Override
        public MiddlewareInfo createFromParcel(Parcel in) {
            return new MiddlewareInfo(in);
        }

        @Override
        public MiddlewareInfo[] newArray(int size) {
            return new MiddlewareInfo[size];
        }
    };

    public MiddlewareInfo() {

    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * True only while expiry lies in the future: with expireTime 1000 and a clock of 999 it gives
     * true, and at 1000 or later it gives false. An unset expireTime of 0 always gives false.
     */
    public boolean isActivator() {
        return expireTime > System.currentTimeMillis();
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public boolean isProbation() {
        return probation;
    }

    public void setProbation(boolean probation) {
        this.probation = probation;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Adding or reordering a field here requires the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver);
        dest.writeLong(expireTime);
        dest.writeString(sdk);
        dest.writeString(firmware);
        dest.writeString(featureCount);
        dest.writeString(deviceSerial);
    }
}
