/*
 * Foreground service for the camera: onCreate builds a CameraServiceHelper and at once shows its
 * notification through startForegroundNotification. Binding returns an empty LocalBinder;
 * unbinding removes the notification and stops the service, and removal of the task releases the
 * helper.
 */
package com.welrarex.middleware.camera;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welrarex.middleware.R;

/**
 * 摄像头前台服务
 */
public class CameraService extends Service {
    public interface ServiceCallback {
        void onCallback();
    }

    private CameraServiceHelper helper;

    public CameraService() {
    
    }

    /**
     * Local Service Binder
     */
    abstract public static class LocalBinder extends Binder {

    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Anonymous subclass because LocalBinder is abstract; it adds no methods.
     */
    private final LocalBinder binder = new LocalBinder() {

    };

    private void startForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentText("AI");
        builder.setContentTitle("Camera Service");

        builder.setSmallIcon(R.drawable.ic_camera);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_camera));

        // A fixed timestamp instead of the current time.
        builder.setWhen(1l);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setOngoing(false);
        builder.setVibrate(null);
        // Replaces the null pattern set just above with a one-element pattern.
        builder.setVibrate(new long[]{0});
        builder.setSound(null);
        builder.setLights(0, 0, 0);
        builder.setDefaults(8);


        // Android 8.0 and later need a channel for the notification to post, and there
        // IMPORTANCE_MIN takes the place of the priority set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            String channelId = "channelId";
            NotificationChannel channel = new NotificationChannel(channelId, "Camera Service", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        builder.setContentIntent(null);

        // Starts true so that below Android 9, where the check is skipped, the untyped start below
        // is chosen.
        boolean hasPermit = true;
        // 检查是否有权限（9.0以上版本检查）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hasPermit = checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermit) {
                Log.e("CameraService", "未申请权限FOREGROUND_SERVICE");
            }
        }
        // The camera service type is passed only on Android 11 and later when permission is
        // granted; both calls use id 1, so a later start replaces the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !hasPermit) {
            startForeground(1, builder.build());
        } else {
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application context keeps the helper from holding on to this service.
        helper = new CameraServiceHelper(this.getApplicationContext());
        startForegroundNotification();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("CameraService", "onUnbind");
        // true also removes the notification from the status bar before the service stops.
        stopForeground(true);
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("CameraService", "onTaskRemoved");
        // Only the helper is released on this path; the service is not stopped here.
        this.helper.release();
    }
}
