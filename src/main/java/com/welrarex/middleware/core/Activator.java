/*
 * Drives a device activation handshake with a remote service. It gets or reuses a stored token,
 * then sends either an activation code or the device details, and turns each server reply into one
 * integer for ActivationCallback. The single RequestCallback field is the listener for every
 * request, so each response comes back into the flow and may start the next request. State shared
 * between steps lives in PreferenceConfig (the token and its time) and in the activationCode
 * field.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.net.NetError;
import com.welrarex.middleware.net.RequestCallback;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.Tool;

/**
 * Every result and failure is reported through callback.onResult. setCallback must receive one
 * before any request starts.
 */
public class Activator {
    private ActivationCallback callback;
    private final String deviceSerial;
    /**
     * Kept so that, when a fresh token arrives for a TOKEN_ACTIVATION request, the listener can
     * resume activate with the same code.
     */
    private String activationCode;
    private final String vid;
    private final String pid;
    private final String appVersion;
    /**
     * Branches are chosen by RequestAction ordinal, so the case numbers depend on the declaration
     * order of that enum.
     */
    private final RequestCallback<String> listener =
        new RequestCallback<String>() {
            @Override
            public void onResult(String result,
                RequestAction action) {
                Log.e("Activator",
                    action.name());
                // 0, 1: token requests; 2: device data; 4: base result
                switch (action.ordinal()) {
                    case 0:
                    case 1:
                        OsTokenResult tokenResult = JsonUtil.fromJson(result, OsTokenResult.class);
                        // Storing the token with the current date value makes isTokenValid pass on
                        // the follow-up call, so that call goes straight to the report instead of
                        // asking for another token.
                        if (tokenResult != null && tokenResult.ok) {
                            ///保存token
                            PreferenceConfig.encode("TOKEN", tokenResult.token);
                            PreferenceConfig.encode("TOKEN_TIME", TimeUtil.getCurrentDateMillis());
                            ///执行激活流程
                            if (action == RequestAction.TOKEN_ACTIVATION) {
                                activate(activationCode);
                            } else {
                                // A TOKEN_DEVICE reply continues with requestToken, which now
                                // finds a valid token and calls reportDevice.
                                requestToken();
                            }
                        } else {
                            // A failed or unparsable token reply drops the stored token and
                            // reports code 2.
                            PreferenceConfig.remove("TOKEN");
                            callback.onResult(2);
                        }
                        break;
                    case 2:
                        OsDeviceResult deviceResult = JsonUtil.fromJson(result, OsDeviceResult.class);
                        if (deviceResult != null && deviceResult.data != null) {
                            // Replies whose code is not "200" skip the token checks below and
                            // still end with code 0.
                            if (TextUtils.equals("200", deviceResult.data.code)) {
                                // The expiry is set only when a token is present and the current
                                // time has reached server_date; a server_date one hour ahead of
                                // the device clock takes the else branch and reports code 1.
                                if (!TextUtils.isEmpty(deviceResult.data.token) && System
                                    .currentTimeMillis() >= TimeUtil.toMillis(deviceResult.data.server_date)) {
                                    // The native side receives the uppercased token's bytes as
                                    // unwrapped Base64; an expiry that cannot be parsed reads back
                                    // as 0, which is below any current time and gives code 1.
                                    OSNN.setExpireTime(Base64.encodeToString(
                                        Tool.toByteArray(deviceResult.data.token.toUpperCase()), Base64.NO_WRAP));
                                    if(OSNN.getExpireTime() < System.currentTimeMillis()) {
                                        callback.onResult(1);
                                        return;
                                    }
                                    // Reached only when the expiry is not yet past, so the device
                                    // data is applied before code 0 is reported.
                                    ModelManager.getInstance().applyDeviceResult(deviceResult);
                                } else {
                                    OSNN.clearExpireTime();
                                    callback.onResult(1);
                                    return;
                                }
                            }
                            callback.onResult(0);
                        } else {
                            // Missing device data clears the token and reports code 3.
                            PreferenceConfig.remove("TOKEN");
                            callback.onResult(3);
                        }
                        break;
                    case 4:
                        OsBaseResult baseResult = JsonUtil.fromJson(result, OsBaseResult.class);
                        // An accepted activation is followed by a device report with the stored
                        // token, and that reply then goes through case 2.
                        if (baseResult != null && baseResult.ok) {
                            ReportClient.reportDevice(PreferenceConfig.decodeString("TOKEN"), deviceSerial,
                                appVersion,vid,pid, listener);
                        } else {
                            // A rejected or unparsable activation reply clears the token and
                            // reports code 7.
                            PreferenceConfig.remove("TOKEN");
                            callback.onResult(7);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(String api, RequestAction action,
                NetError error) {
                // Network failures for token or device requests clear the token and report code 4.
                // A failed activation request instead falls back to reporting the device, so no
                // failure code is sent for it.
                switch (action.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                        PreferenceConfig.remove("TOKEN");
                        callback.onResult(4);
                        break;
                    case 4:
                        ReportClient.reportDevice(PreferenceConfig.decodeString("TOKEN"), deviceSerial,
                            appVersion,vid,pid, listener);
                        break;
                    default:
                        break;
                }
            }
        };

    public Activator(Context appContext, String serial,String vid,String pid) {
        deviceSerial = serial;
        this.vid = vid;
        this.pid = pid;
        appVersion = getAppVersion(appContext);
    }

    String getAppVersion() {
        return appVersion;
    }

    /**
     * Reads the installed package's versionName and keeps the "3.1.2" fallback when the package
     * name is empty or the lookup throws NameNotFoundException.
     */
    private String getAppVersion(Context appContext) {
        String appVersion = "3.1.2";
        String packageVersionName;
        if (!TextUtils.isEmpty(appContext.getPackageName())) {
            PackageManager packageManager = appContext.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                    appContext.getPackageName(), 0);
                packageVersionName = packageInfo.versionName;
                appVersion = packageVersionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appVersion;
    }

    /**
     * A token counts as valid only when it is non-empty and its saved TOKEN_TIME equals what
     * TimeUtil.getCurrentDateMillis returns now; a token saved under an earlier value forces a new
     * token request.
     */
    private boolean isTokenValid() {
        if (!TextUtils.isEmpty(PreferenceConfig.decodeString("TOKEN"))
            && PreferenceConfig.decodeLong("TOKEN_TIME")
            == TimeUtil.getCurrentDateMillis()) {
            return true;
        }
        return false;
    }

    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the device-report path. Without a valid token, the reply arrives as a TOKEN_DEVICE
     * action and the listener calls this method again.
     */
    public void requestToken() {
        if (isTokenValid()) {
            ReportClient.reportDevice(PreferenceConfig.decodeString("TOKEN"), deviceSerial, appVersion,vid,pid,
                listener);
        } else {
            ReportClient.requestToken(deviceSerial, RequestAction.TOKEN_DEVICE, listener);
        }
    }

    /**
     * Sends the code along with the store name, phone number and user name read from preferences,
     * each defaulting to an empty string.
     */
    public void activate(String activationCode) {
        this.activationCode = activationCode;
        if (isTokenValid()) {
            ReportClient.reportActivation(PreferenceConfig.decodeString("TOKEN"),
                deviceSerial, activationCode,
                PreferenceConfig.decodeString("STORE_NAME", ""),
                PreferenceConfig.decodeString("PHONE_NUMBER", ""),
                PreferenceConfig.decodeString("USER_NAME", ""), listener);
        } else {
            ReportClient.requestToken(deviceSerial, RequestAction.TOKEN_ACTIVATION, listener);
        }
    }

    /**
     * Receives 0 on success, 1 when the device token is missing, not yet valid or expired, and 2,
     * 3, 4 or 7 for the failures handled in the listener.
     */
    public interface ActivationCallback {
        void onResult(int code);
    }
}
