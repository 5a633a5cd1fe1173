package com.welrarex.middleware.collect;

import android.content.Context;

import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.Tool;

import java.io.File;
import java.util.List;

/**
 * Keeps confirmed recognitions as samples under the app's "middleware_collect" folder: one folder
 * each, holding the query picture and hits.json with its hits.
 */
public class Collector {
    private static Collector collector;

    private final File root;

    private Collector(File root) {
        this.root = root;
    }

    /**
     * Null when the app has no external files folder to keep samples in.
     */
    public static synchronized Collector getCollector(Context context) {
        if (collector == null) {
            File root = context.getExternalFilesDir("middleware_collect");
            if (root != null) {
                collector = new Collector(root);
            }
        }
        return collector;
    }

    public File getRoot() {
        return root;
    }

    public void addTask(File dir, List<CollectBean> items) {
        Tool.write(new File(dir, "hits.json"), JsonUtil.toJson(items));
    }
}
