/*
 * A Parcelable holder of middleware details such as version, SDK, firmware, device serial and CPU
 * architecture, so they can travel in a Parcel. writeToParcel and the Parcel constructor must keep
 * the same order: ver, expireTime, sdk, firmware, featureCount, deviceSerial, cpuArch. Parcel data
 * carries no field names, so only the order matches values to fields.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MiddlewareInfo implements Parcelable {

    private String ver;
    /**
     * Epoch time in milliseconds, compared with System.currentTimeMillis in isActivator.
     */
    private long expireTime;
    private String sdk;
    private String firmware;
    private boolean probation;
    private String featureCount;
    private String deviceSerial;
    private String cpuArch;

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
     * True only while expireTime is later than now; the default 0 reads as not active.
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

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public MiddlewareInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field has to go into both methods at
     * the same position.
     */
    protected MiddlewareInfo(Parcel in) {
        ver = in.readString();
        expireTime = in.readLong();
        sdk = in.readString();
        firmware = in.readString();
        featureCount = in.readString();
        deviceSerial = in.readString();
        cpuArch = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver);
        dest.writeLong(expireTime);
        dest.writeString(sdk);
        dest.writeString(firmware);
        dest.writeString(featureCount);
        dest.writeString(deviceSerial);
        dest.writeString(cpuArch);
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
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

}
