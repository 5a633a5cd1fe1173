/*
 * Records one new dynamic sample for a SKU. After setSku, setRootDir and setFeatures, run picks
 * the path rootDir/sku/<millis>.png, writes a feature row for it and adds the vector to the shared
 * FeatureSearch. It then saves the photo there and reports it. A null feature array only logs a
 * failure.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

class FeatureUpdateTask implements Runnable {
    private String sku;
    private String rootDir;
    private float[] features;

    public void setFeatures(float[] features) {
        this.features = features;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public void run() {
        long timeStamp = System.currentTimeMillis();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        FeatureSearch featureDatabase = middleware.getFeatureDatabase();
        String dirSku = new File(rootDir, sku).getPath();
        String path = new File(dirSku, timeStamp + ".png").getPath();
        FileUtils.createDir(dirSku);
        if (features != null) {
            // features are stored as a comma separated string
            StringBuilder sb = new StringBuilder();
            // Unlike the load paths in FeatureSearch, the values are stored without rounding.
            for (int i = 0; i < features.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(features[i]);
            }
            long dbId = DatabaseManager.getInstance().addFeature(sku, path, sb.toString(), 0);
            // Once the SKU holds dynamicLimit ids, this evicts its first sample.
            featureDatabase.addFeature(new Feature(sku, features, String.valueOf(dbId)), false);
            // The row and the index entry already exist before the photo is written to path.
            middleware.savePhoto(path);
            ReportClient.report(sku, middleware.getDeviceSerial(), path, false);
            LogcatManager.printLogcat("update path=%s, time = %dms", path, System.currentTimeMillis() - timeStamp);
        } else {
            LogcatManager.printLogcat("update fail, feature illegal");
        }
    }
}
