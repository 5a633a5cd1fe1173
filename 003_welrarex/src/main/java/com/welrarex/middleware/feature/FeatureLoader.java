/*
 * Loads every feature entry from FeatureSource into one FeatureResult. Above 200 entries, a worker
 * thread takes the second half while the calling thread loads the first. The caller then takes the
 * lock and loads the second half itself if the worker has not started, setting cancelled so the
 * worker skips it. Both flags change only under the lock, so the second half loads exactly once.
 * Because the worker loads while holding the lock, the caller also waits for it before calling
 * finish().
 */
package com.welrarex.middleware.feature;

import com.welrarex.middleware.bean.FeatureResult;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FeatureLoader {


    private ReentrantLock lock = new ReentrantLock();
    /**
     * The same object is reset by init on each call and returned to the caller.
     */
    public FeatureResult result = new FeatureResult();

    private boolean secondHalfStarted = false;
    private boolean cancelled = false;

    public FeatureLoader() {
    }

    public FeatureResult loadFeatures(final ProgressListener progressListener) {
        List<String> averages = FeatureSource.getInstance().getAverageList();
        final int total = FeatureSource.getInstance().getTotal();

        result.init(total, progressListener);
        result.setAverages(averages);

        LogcatManager.printLogcat("BranchFeatureLoader start load %d", total);
        if (total > 200) {
            // For a total of 301, startIdx is 150. The first half loads 150 entries from 0 and the
            // second loads 151 from 150, so an odd extra entry falls in the second half.
            final int startIdx = total / 2;
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    // Set when the calling thread has already taken over the second half, so the
                    // worker must not load it again. Both flags are read and set under the lock.
                    lock.lock();
                    if (cancelled) {
                        LogcatManager.printLogcat("已拦截");
                        lock.unlock();
                        return;
                    }
                    secondHalfStarted = true;
                    FeatureSource.getInstance().loadRange(result, total - startIdx, startIdx);
                    lock.unlock();
                    LogcatManager.printLogcat("BranchFeatureLoader2 unlock");
                }
            });
            FeatureSource.getInstance().loadRange(result, startIdx, 0);
            LogcatManager.printLogcat("BranchFeatureLoader1 unlock");
            // Taken after the first half is done. If the worker is mid-load this blocks until it
            // releases the lock, so finish() never overlaps the second half.
            lock.lock();
            if (!secondHalfStarted) {
                cancelled = true;
                LogcatManager.printLogcat("开始加载剩余特征值");
                FeatureSource.getInstance().loadRange(result, total - startIdx, startIdx);
            }
            lock.unlock();
        } else {
            FeatureSource.getInstance().loadRange(result, total, 0);
        }


        // Runs only after both halves are in, whichever thread loaded the second.
        result.finish();
        LogcatManager.printLogcat("BranchFeatureLoader load end %d", result.features.size());
        return result;
    }
}
