/*
 * Checks this device's licence with a backend. It builds device-info, activation and unbind calls
 * from the serial, vid, pid and app version fixed at construction, and one shared CallbackHandler
 * handles their answers. Handlers save store and contact details in PreferenceStore, decode a
 * returned token into ExpireInfo, and record the last valid contact under OFFLINE_TIME. They turn
 * each outcome into a numeric status for the listener. An hourly heartbeat repeats the device-info
 * request through HeartbeatTask. When a call is rejected or fails, isOfflineAllowed decides
 * whether the device stays usable.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.call.ActivationCall;
import com.welrarex.middleware.http.call.DeviceInfoCall;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.http.call.UnbindCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.storage.PreferenceStore;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.TokenDecoder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceManager {
    private final String serial;
    private final String appVersion;
    private final String vid;
    private final String pid;
    private DeviceListener listener;
    /**
     * One handler instance serves requestDeviceInfo, activate and unbind, so all three share the
     * same result and status mapping.
     */
    private final CallbackHandler resultHandler = new CallbackHandler();

    public DeviceManager(Context context, String serial, String vid, String pid) {
        this.serial = serial;
        this.vid = vid;
        this.pid = pid;
        // Resolved once here and sent unchanged with every call this manager makes.
        this.appVersion = getAppVersion(context);
    }

    /**
     * Returns the fixed default version when the package name is empty or the package lookup
     * throws NameNotFoundException, and otherwise returns the installed versionName.
     */
    private String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return "3.6.2";
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "3.6.2";
    }

    // 判断pid为“03"时永远允许离线使用
    private boolean isOfflineAllowed() {
        if ("03".equals(this.pid)) return true;
        // 能够离线使用的天数
        long maxDay = PreferenceStore.getLong("OFFLINE_MAX_DAY", 0x01) * 1000L * 60 * 60 * 24;

        // The stored day count defaults to 1 and is converted to milliseconds, so 3 days gives
        // 259,200,000 ms. A stored 0 turns the limit off and always allows offline use.
        if (maxDay != 0) {
            // 上次和后台通信的时间
            long lastInteroperationTime = PreferenceStore.getLong("OFFLINE_TIME");
            // Offline use holds while now is before last contact plus the allowance. For example,
            // a last contact at 1,000 ms with one day allowed stays usable until 86,401,000 ms.
            LogcatManager.printLogcat("上次通信时间%d, 允许离线使用%d,当前时间%d", lastInteroperationTime, maxDay, System.currentTimeMillis());
            // 上次通信时间加上离线使用天数要大于当前时间
            return (lastInteroperationTime + maxDay) > System.currentTimeMillis();
        } else {
            return true;
        }
    }

    /**
     * Every status is sent by casting this listener to DeviceStatusListener, so it must implement
     * that type and be set before any call answers.
     */
    public void setCallback(DeviceListener callback) {
        this.listener = callback;
    }

    public void requestDeviceInfo() {
        DeviceInfoCall call = new DeviceInfoCall(serial, appVersion, vid, pid);
        call.setHttpCallback(resultHandler);
        call.execute();
    }

    /**
     * No callback is attached, so the answer here updates no stored details and reports no status.
     */
    public void refreshDeviceInfo() {
        DeviceInfoCall call = new DeviceInfoCall(serial, appVersion, vid, pid);
        call.execute();
    }

    public String getPid() {
        return this.pid;
    }

    /**
     * The contact details are saved before the call is made, so they stay stored even if
     * activation fails.
     */
    public void activate(String code, String store, String contactName, String contactPhone) {
        PreferenceStore.putString("STORE_NAME", store);
        PreferenceStore.putString("USER_NAME", contactName);
        PreferenceStore.putString("PHONE_NUMBER", contactPhone);
        final ActivationCall call = new ActivationCall(serial, code, store, contactPhone,
                contactName, appVersion, pid, vid);
        call.setHttpCallback(resultHandler);
        call.execute();
    }


    public void unbind() {
        UnbindCall unbindCall = new UnbindCall(serial, this.appVersion, vid, pid);
        unbindCall.setHttpCallback(resultHandler);
        unbindCall.execute();
    }

    //心跳机制handler
    private ScheduledFuture<?> heartbeatFuture = null;

    public void startHeartbeat() {
        // 心跳机制一小时执行一次
        if (heartbeatFuture == null) {
            // The null check keeps a single schedule across repeated calls. With a fixed delay,
            // the first check runs one hour after start and each later one runs an hour after the
            // previous check ends.
            heartbeatFuture = ThreadPoolExecutorUtils.scheduleWithFixedDelay(new HeartbeatTask(), 1, 1, TimeUnit.HOURS);
        }
    }

    public void stopHeartbeat() {
        if (heartbeatFuture != null) {
            // cancel(false) lets a check already running finish. Resetting the field to null lets
            // startHeartbeat schedule again.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    /**
     * Uses itself as the device-info callback, so heartbeat answers skip ResultDispatcher and
     * follow their own reporting rule.
     */
    public class HeartbeatTask implements Runnable, DeviceInfoCall.Callback {

        @Override
        public void run() {
            DeviceInfoCall call = new DeviceInfoCall(serial, appVersion, vid, pid);
            call.setHttpCallback(HeartbeatTask.this);
            call.execute();
        }

        @Override
        public void onResult(OsDeviceResult result) {
            // Status stays 0 for a non-200 answer while offline use is allowed. It becomes 1 for a
            // missing, early or expired token, and 14 for a rejection beyond the offline
            // allowance.
            int status = 0;
            // Taken before the token is refreshed, so it compares the previously held expiry, not
            // the new one, with the current time.
            final boolean warnExpired = Middleware.getInstance()
                    .getMiddlewareInfo()
                    .getExpireTime() < System.currentTimeMillis();
            if (TextUtils.equals("200", result.data.code)) {
                PreferenceStore.putString("STORE_NAME", result.data.store_name);
                PreferenceStore.putString("USER_NAME", result.data.store_contact);
                PreferenceStore.putString("PHONE_NUMBER", result.data.store_mobile);

                // 和服务器时间比较
                if (!TextUtils.isEmpty(result.data.token) &&
                        System.currentTimeMillis() >= TimeUtil.toMillis(result.data.server_date)) {
                    //解密token设置到中间件数据集中
                    byte[] decodeToken = TokenDecoder.decode(result.data.token.toUpperCase());
                    // Flag 2 is Base64.NO_WRAP, so the encoded token carries no line breaks.
                    String receiveTokenAfterDecode = Base64.encodeToString(decodeToken, 2);
                    ExpireInfo.setExpireTime(receiveTokenAfterDecode);
                    //判断是否过期
                    if (ExpireInfo.getExpireTime() < System.currentTimeMillis()) {
                        status = 1;
                    } else {
                        // 记录一下上次和后台通信的时间
                        PreferenceStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
                        // With a still-valid token the heartbeat stays silent. Status 0 is
                        // reported only if the expiry held before this answer had already passed.
                        if (!warnExpired) {
                            return;
                        }
                    }
                } else {
                    ExpireInfo.clearExpireTime();
                    status = 1;
                }
            } else {
                // 如果超过离线使用天数并且是无效设备
                if (!isOfflineAllowed()) {
                    ExpireInfo.clearExpireTime();
                    status = 14;
                }
            }
            ((DeviceStatusListener) listener).onStatus(status);
        }

        /**
         * Heartbeat errors report nothing and leave OFFLINE_TIME untouched, so repeated failures
         * use up the offline allowance.
         */
        @Override
        public void onError(HttpCall.CallError error) {

        }
    }

    /**
     * Unlike HeartbeatTask, this handler passes a valid result on to ResultDispatcher and maps
     * errors and done events to listener calls.
     */
    private class CallbackHandler implements ActivationCall.ActivationCallback, UnbindCall.Callback, DeviceInfoCall.Callback {
        @Override
        public void onResult(OsDeviceResult result) {
            int status = 0;
            if (TextUtils.equals("200", result.data.code)) {
                PreferenceStore.putString("STORE_NAME", result.data.store_name);
                PreferenceStore.putString("USER_NAME", result.data.store_contact);
                PreferenceStore.putString("PHONE_NUMBER", result.data.store_mobile);

                // 和服务器时间比较
                if (!TextUtils.isEmpty(result.data.token) &&
                        System.currentTimeMillis() >= TimeUtil.toMillis(result.data.server_date)) {
                    //解密token设置到中间件数据集中
                    byte[] decodeToken = TokenDecoder.decode(result.data.token.toUpperCase());
                    String receiveTokenAfterDecode = Base64.encodeToString(decodeToken, 2);
                    ExpireInfo.setExpireTime(receiveTokenAfterDecode);
                    //判断是否过期
                    if (ExpireInfo.getExpireTime() < System.currentTimeMillis()) {
                        status = 1;
                    } else {
                        // 记录一下上次和后台通信的时间
                        PreferenceStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
                        // Only a valid, unexpired token forwards the full result. Status 0 is
                        // still reported to the listener afterwards.
                        ResultDispatcher.getInstance().onResult(result);
                    }
                } else {
                    ExpireInfo.clearExpireTime();
                    status = 1;
                }
            } else {
                // 如果超过离线使用天数并且是无效设备
                if (!isOfflineAllowed()) {
                    ExpireInfo.clearExpireTime();
                    status = 14;
                }
            }
            ((DeviceStatusListener) listener).onStatus(status);
        }

        @Override
        public void onError(HttpCall.CallError error) {
            // 如果超过离线使用天数并且是无效设备
            if (!isOfflineAllowed()) {
                ExpireInfo.clearExpireTime();
                ((DeviceStatusListener) listener).onStatus(14);
            } else {
                // This switch relies on the declaration order of CallError constants. The first
                // two map to status 3 and all others to 4, so reordering that enum changes the
                // reported statuses.
                switch (error.ordinal()) {
                    case 0:
                    case 1:
                        ((DeviceStatusListener) listener).onStatus(3);
                        break;
                    default:
                        ((DeviceStatusListener) listener).onStatus(4);
                        break;
                }
            }
        }

        @Override
        public void onDone(boolean success, int mode) {
            // A successful done clears the stored expiry before the listener hears of it. A failed
            // one leaves the expiry as it was.
            if (success) {
                ExpireInfo.clearExpireTime();
            }
            ((DeviceStatusListener) listener).onDone(success, mode);
        }

        /**
         * Passes the status to the listener unchanged.
         */
        @Override
        public void onStatus(int status) {
            ((DeviceStatusListener) listener).onStatus(status);
        }
    }

    // 设备管理回调
    public interface DeviceListener {
    }
}
