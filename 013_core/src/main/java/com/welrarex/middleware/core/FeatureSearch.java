/*
 * Keeps an in-memory HNSW nearest-neighbour index of 1024-float image features, plus two maps from
 * sku to sorted score entries ("dynamic" and "fixed") whose ids are the index keys. init must run
 * first: it reads per-sku caps from fs.ini and prepares tables and the picture cache. load then
 * builds the index and fills it either from the feature database with re-extracted pictures and
 * preset features from a bundled pre.db, or from picture folders on external storage. Later add,
 * remove and rename calls keep maps, index and database in step, search turns the 72 nearest hits
 * into an ordered sku list, and collect saves the last hits with a query picture.
 */
package com.welrarex.middleware.core;

import search.vector.hnsw.core.DistanceFunctions;
import search.vector.hnsw.core.collector.DynamicCollector;
import search.vector.hnsw.core.collector.FixedCollector;
import search.vector.hnsw.core.collector.ResultCollector;
import search.vector.hnsw.core.index.HnswIndex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.github.jelmerk.hnswlib.core.SearchResult;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.bean.Picture;
import com.welrarex.middleware.bean.PreFeature;
import com.welrarex.middleware.cache.PictureCache;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.data.FeatureDatabase;
import com.welrarex.middleware.data.FeatureLoader;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureSearch {

    /**
     * Per-sku caps on stored features. They are static so values parsed by init are the ones
     * buildIndex sizes the index with; the defaults 20 and 10 give room for (20+10)*2000 = 60000
     * items.
     */
    public static int dynamicCount = 20;
    public static int fixedCount = 10;

    /**
     * Items are keyed by feature id strings, the same ids held in the Score entries of both maps
     * and passed to remove.
     */
    private HnswIndex<String, float[], FeatureItem, Float> hnswIndex;
    /**
     * Becomes true only after addAll finishes in load, and is cleared only by release; size
     * getters report 0 until then.
     */
    private boolean indexReady = false;
    private DynamicCollector dynamicCollector = new DynamicCollector();
    private FixedCollector fixedCollector = new FixedCollector(5);
    private ResultCollector resultCollector = new ResultCollector();
    private Context context;
    /**
     * Raw hits of the latest search, kept only while recording is enabled; collect reads from this
     * list.
     */
    private List<SearchResult<FeatureItem, Float>> recentResults = null;
    private PictureCache pictureStore;
    /**
     * Each sku's set is ordered by FeatureBatch.SCORE_ORDER; addFeature evicts first() when a set
     * is full and the type-2 checks look only at first().
     */
    private Map<String, SortedSet<FeatureBatch.Score>> dynamicMap;
    private Map<String, SortedSet<FeatureBatch.Score>> fixedMap;

    private synchronized void buildIndex() {
        int dimensions = 1024;
        // Capacity grows with the caps, e.g. dynamic 30 and fixed 10 from fs.ini give 40*2000 =
        // 80000 items.
        int maxItemCount = (dynamicCount + fixedCount) * 2000;
        int withM = 16;
        int withEf = 200;
        int withEfConstruction = 200;
        LogcatManager.printLogcat("dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d", dimensions, maxItemCount, withM, withEf, withEfConstruction);
        // Removal support is required because addFeature, removeSku and the other remove methods
        // delete single items by id.
        hnswIndex = HnswIndex
                .newBuilder(dimensions, DistanceFunctions.FLOAT_DISTANCE, maxItemCount)
                .withM(withM)
                .withEf(withEf)
                .withEfConstruction(withEfConstruction)
                .withRemoveEnabled()
                .build();
    }

    /**
     * Rebuilds the feature database from the "middleware_picture" folder: each subfolder name is
     * used as the sku and each file in it is run through feature extraction, stored as a row, and
     * added to the batch with the row id as feature id. Files whose extraction fails are skipped.
     */
    private FeatureBatch loadLocalFeatures() {
        // The database is reset and prepared before any insert, so rows from earlier loads are not
        // kept.
        FeatureDatabase.getInstance().reset();
        FeatureDatabase.getInstance().prepare();

        FeatureBatch featureInfo = new FeatureBatch();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        File pictureFolder = middleware.getContext().getExternalFilesDir("middleware_picture");
        if (pictureFolder.exists()) {
            File[] plus = pictureFolder.listFiles();
            if (plus != null) {
                for (File plu : plus) {
                    File[] files = plu.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            float[] feature = new float[1024];
                            if (middleware.extractFeature(feature, file.getPath())) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < feature.length; i++) {
                                    if (i > 0) {
                                        sb.append(",");
                                    }
                                    // Rounds to six decimals, e.g. 0.12345678 -> round(123456.78)
                                    // = 123457 -> 0.123457; the rounded value goes into both the
                                    // array and the string, so the index and the stored text
                                    // agree.
                                    feature[i] = Math.round(feature[i] * 1000000f) / 1000000f;
                                    sb.append(feature[i]);
                                }
                                // A file whose name contains "HQ" gets score 1; every other file
                                // gets 0.
                                float score = file.getName().contains("HQ") ? 1 : 0;
                                long rid = FeatureDatabase.getInstance().insertFeature(
                                        plu.getName(),
                                        file.getPath(),
                                        sb.toString(),
                                        score
                                );
                                // Row id becomes the feature id, and 0 is passed as the entry
                                // type.
                                featureInfo.add(new FeatureItem(plu.getName(), feature, String.valueOf(rid)), score, 0);
                            }
                        }
                    }
                }
            }
        }
        return featureInfo;
    }

    /**
     * With update set, starts from an empty batch, re-extracts the pictures returned by
     * getPictures(true), then applies preset features from pre.db; without it, starts from
     * FeatureLoader's batch and re-extracts getPictures(false) only. Each re-extracted feature is
     * written back with the current config version.
     */
    private FeatureBatch loadFeatures(boolean update, ProgressListener listener) {
        FeatureBatch featureInfo;
        List<PreFeature> preFeatures = null;
        List<Picture> pictures;
        if (update) {
            FeatureDatabase.getInstance().resetPreFeatures();
            preFeatures = FeatureDatabase.getInstance().getPreFeatures();
            pictures = FeatureDatabase.getInstance().getPictures(true);
            featureInfo = new FeatureBatch();
        } else {
            pictures = FeatureDatabase.getInstance().getPictures(false);
            FeatureLoader loader = new FeatureLoader();
            featureInfo = loader.load(listener);
        }
        LogcatManager.printLogcat("FeatureSearch update record size = %d", pictures.size());
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();

        int progress = 0;
        // Progress counts both loops, e.g. 30 pictures and 5 pre-features give max 35.
        int max = pictures.size() + (preFeatures == null ? 0 : preFeatures.size());

        int version = Config.getInstance().getVersion();
        for (int j = 0; j < pictures.size(); j++) {
            Picture record = pictures.get(j);
            File file = new File(record.getPath());
            // A picture whose file is gone has its row deleted and adds nothing to the batch, yet
            // still advances progress.
            if (file.exists()) {
                float[] feature = new float[1024];
                if (middleware.extractFeature(feature, file.getPath())) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < feature.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        feature[i] = Math.round(feature[i] * 1000000f) / 1000000f;
                        sb.append(feature[i]);
                    }
                    FeatureDatabase.getInstance().updateFeature(record.getId(), sb.toString(), version);
                    featureInfo.add(new FeatureItem(record.getSku(), feature, record.getId()), record.getScore(), 0);
                }
            } else {
                FeatureDatabase.getInstance().deleteFeature(record.getId());
                LogcatManager.printLogcat("%s not exists,delete", file.getName());
            }
            ((MiddlewareImpl) listener).onProgress(++progress, max);
        }

        if (preFeatures != null) {
            // The asset is copied out to the temp folder on every update before being opened
            // read-write.
            File preDB = new File(context.getExternalFilesDir("middleware_temp"), "pre.db");
            FileUtils.copyAsset(context, "pre.db", preDB.getPath());
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(preDB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLException e) {
                LogcatManager.printLogcat(e);
            }
            //为空时回滚
            if (db != null) {
                for (int i = 0; i < preFeatures.size(); i++) {
                    // Only the first row for a category is used; a category with no row leaves its
                    // database row unchanged and adds nothing.
                    Cursor cursor = db.rawQuery("SELECT feature FROM T where category = ?", new String[]{preFeatures.get(i).category});
                    if (cursor.moveToFirst()) {
                        String feature = cursor.getString(0);
                        FeatureDatabase.getInstance().updateFeature(preFeatures.get(i).id, feature, version);
                        // Preset features enter with score 0 and type 2; addFeature later drops
                        // every type-2 entry of a sku once a feature of another type arrives for
                        // it.
                        featureInfo.add(new FeatureItem(preFeatures.get(i).sku, StorageUtils.parseFeature(feature), preFeatures.get(i).id), 0, 2);
                        LogcatManager.printLogcat("更新%s", preFeatures.get(i).category);
                    }
                    cursor.close();
                    ((MiddlewareImpl) listener).onProgress(++progress, max);
                }
                db.close();
            } else {
                // When pre.db cannot be opened, progress jumps to max so the listener still sees
                // completion.
                FeatureDatabase.getInstance().rollback();
                ((MiddlewareImpl) listener).onProgress(max, max);
            }
        }

        return featureInfo;
    }

    /**
     * Parses fs.ini, sets up tables and the picture cache; it must run before load, which reads
     * the context and the caps.
     */
    public void init(Context context) {
        this.context = context;
        File iniFile = new File(context.getExternalFilesDir(null), "fs.ini");
        List<String> lines = FileUtils.readLines(iniFile);
        if (lines != null) {
            String dLine;
            for (String line : lines) {
                // Spaces are removed and text upper-cased, so "dynamic = 30" becomes "DYNAMIC=30";
                // a value that is not an integer makes parseInt throw.
                dLine = line.replace(" ", "").toUpperCase();
                int dIndex = dLine.indexOf("DYNAMIC=");
                if (dIndex >= 0) {
                    // 8 is the length of "DYNAMIC=", so everything after it is parsed, e.g.
                    // "DYNAMIC=30" gives 30; a line holding both keys only sets the dynamic cap.
                    dynamicCount = Integer.parseInt(dLine.substring(dIndex + 8));
                } else {
                    int fIndex = dLine.indexOf("FIXED=");
                    if (fIndex >= 0) {
                        fixedCount = Integer.parseInt(dLine.substring(fIndex + 6));
                    }
                }
            }
        }
        FeatureDatabase.getInstance().initTables();
        pictureStore = new PictureCache(context);
        Log.e("FeatureSearch", String.format("Dynamic=%d, Fixed=%d", dynamicCount, fixedCount));
    }

    /**
     * type 0 loads through the database path, any other value rebuilds from the picture folders.
     * The index is built on first use, the maps are replaced by the batch's, and items are added
     * using one thread per available processor. If interrupted, indexReady keeps its previous
     * value.
     */
    public boolean load(boolean update, int type, ProgressListener listener) {
        LogcatManager.printLogcat("features loading update=%s, type=%d", update, type);
        if (hnswIndex == null) {
            buildIndex();
        }
        FeatureBatch featureInfo;
        if (type == 0) {
            featureInfo = loadFeatures(update, listener);
        } else {
            featureInfo = loadLocalFeatures();
        }
        dynamicMap = featureInfo.getDynamicMap();
        fixedMap = featureInfo.getFixedMap();
        LogcatManager.printLogcat("dynamicMap sku count %d", dynamicMap.size());
        LogcatManager.printLogcat("fixedMap sku count %d", fixedMap.size());
        try {
            hnswIndex.addAll(featureInfo.items, Runtime.getRuntime().availableProcessors(), listener, 1000);
            indexReady = true;
        } catch (InterruptedException e) {
            LogcatManager.printLogcat("features load exception %s", e.getMessage());
        }
        return indexReady;
    }

    public boolean containsSku(String plu) {
        return dynamicMap.containsKey(plu) || fixedMap.containsKey(plu);
    }

    /**
     * Registers one new feature for a sku in the fixed or dynamic set and in the index, evicting
     * the set's first entry from set, index and database when the set is at its cap.
     */
    public void addFeature(FeatureItem item, boolean fixed, int type) {

        // Features of type 2 are dropped as soon as a feature of another type arrives for the same sku
        if (type != 2) {
            SortedSet<FeatureBatch.Score> set = dynamicMap.get(item.getSku());
            // Only the first entry's type is checked, and only in the dynamic map.
            if (set != null && set.first().type == 2) {
                for (FeatureBatch.Score info : set) {
                    hnswIndex.remove(info.id, 0L);
                }
                dynamicMap.remove(item.getSku());
                FeatureDatabase.getInstance().removeSkuRecords(item.getSku());
            }
        }

        // The fixed flag picks both the map and the cap, e.g. fixed uses fixedCount (default 10).
        Map<String, SortedSet<FeatureBatch.Score>> scoreMap = fixed ? fixedMap : dynamicMap;
        int MAX = fixed ? fixedCount : dynamicCount;

        SortedSet<FeatureBatch.Score> set = scoreMap.get(item.getSku());
        FeatureBatch.Score info = new FeatureBatch.Score();
        info.id = item.getFeatureId();
        info.distance = 0;
        info.type = type;

        if (set == null) {
            set = new TreeSet<>(FeatureBatch.SCORE_ORDER);
            set.add(info);
            scoreMap.put(item.getSku(), set);
        } else if (set.size() < MAX) {
            set.add(info);
        } else {
            // Full set: with dynamic cap 20, the 21st add for a sku removes the current first
            // entry everywhere before inserting the new one, keeping the size at 20.
            FeatureBatch.Score del = set.first();
            set.remove(del);
            hnswIndex.remove(del.id, 0L);
            FeatureDatabase.getInstance().removeRecord(del.id);
            set.add(info);
            LogcatManager.printLogcat("delFeature %s", del.id);
        }
        // The flag is set on the item before it is indexed, so the stored item carries it.
        item.setFixed(fixed);
        boolean success = hnswIndex.add(item);
        LogcatManager.printLogcat("addFeature " + item.getFeatureId() + ", " + success);
    }

    /**
     * Drops every feature of a sku from both maps and the index; unlike eviction in addFeature, no
     * database call is made here.
     */
    public void removeSku(String plu) {
        SortedSet<FeatureBatch.Score> skuSet = dynamicMap.remove(plu);
        if (skuSet != null) {
            for (FeatureBatch.Score info : skuSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        skuSet = fixedMap.remove(plu);
        if (skuSet != null) {
            for (FeatureBatch.Score info : skuSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        LogcatManager.printLogcat("remove features %s", plu);
    }

    public void removeFixedFeature(String sku, String id) {
        SortedSet<FeatureBatch.Score> skuSet = fixedMap.get(sku);
        if (skuSet != null) {
            // Removal goes through the iterator, since removing from the set directly while
            // looping over it would throw; the sku stays in the map even if its set becomes empty.
            Iterator<FeatureBatch.Score> iterator = skuSet.iterator();
            while (iterator.hasNext()) {
                FeatureBatch.Score info = iterator.next();
                if (TextUtils.equals(id, info.id)) {
                    iterator.remove();
                    hnswIndex.remove(info.id, 0L);
                }
            }
        }
        LogcatManager.printLogcat("remove fixed feature %s", sku);
    }

    /**
     * Returns false only when newName is already in either map; an unknown oldName still returns
     * true with nothing changed. Each map that held oldName is renamed in the database too, and
     * every indexed item is relabelled because search reads the sku from the items themselves.
     */
    public boolean renameSku(String newName, String oldName) {
        if (dynamicMap.containsKey(newName) || fixedMap.containsKey(newName)) {
            return false;
        }
        SortedSet<FeatureBatch.Score> skuSetDynamic = dynamicMap.remove(oldName);
        SortedSet<FeatureBatch.Score> skuSetFixed = fixedMap.remove(oldName);
        if (skuSetDynamic != null || skuSetFixed != null) {
            if (skuSetDynamic != null) {
                dynamicMap.put(newName, skuSetDynamic);
                FeatureDatabase.getInstance().renameSku(newName, oldName, false);
            }
            if (skuSetFixed != null) {
                fixedMap.put(newName, skuSetFixed);
                FeatureDatabase.getInstance().renameSku(newName, oldName, true);
            }
            hnswIndex.forEachItem(item -> {
                if (TextUtils.equals(item.getSku(), oldName)) {
                    item.setSku(newName);
                }
            });
        }
        return true;
    }

    /**
     * Removes the single dynamic feature whose id the database reports for this sku: its picture
     * file, its row and its index entry go, and the sku leaves the map when its set empties.
     * Returns true only if that id was found in the set.
     */
    public boolean removeFeature(String plu) {
        SortedSet<FeatureBatch.Score> skuSet = dynamicMap.get(plu);
        if (skuSet != null) {
            String id = FeatureDatabase.getInstance().findFeatureId(plu);
            if (!TextUtils.isEmpty(id)) {
                Iterator<FeatureBatch.Score> iterator = skuSet.iterator();
                while (iterator.hasNext()) {
                    FeatureBatch.Score info = iterator.next();
                    if (TextUtils.equals(id, info.id)) {
                        iterator.remove();
                        FileUtils.deleteFile(FeatureDatabase.getInstance().getFeaturePath(info.id));
                        FeatureDatabase.getInstance().deleteFeature(id);
                        hnswIndex.remove(info.id, 0L);
                        if (skuSet.isEmpty()) {
                            dynamicMap.remove(plu);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like removeSku but for the fixed map only; the database is not touched.
     */
    public void removeAllFixed(String sku) {
        SortedSet<FeatureBatch.Score> skuSet = fixedMap.remove(sku);
        if (skuSet != null) {
            for (FeatureBatch.Score info : skuSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        LogcatManager.printLogcat("remove all fixed feature %s", sku);
    }

    /**
     * Empties both maps and swaps in a fresh empty index; indexReady stays as it was and the
     * database is not touched.
     */
    public void clearAll() {
        LogcatManager.printLogcat("remove all feature");
        fixedMap.clear();
        dynamicMap.clear();
        hnswIndex.close();
        buildIndex();
    }

    /**
     * After this, load has to run again to rebuild the index and maps.
     */
    public void release() {
        fixedMap.clear();
        dynamicMap.clear();
        hnswIndex.close();
        hnswIndex = null;
        indexReady = false;
    }

    public boolean isLoaded() {
        return indexReady;
    }

    public int getIndexSize() {
        return indexReady ? hnswIndex.size() : 0;
    }

    public int getSkuCount() {
        return indexReady ? (fixedMap.size() + dynamicMap.size()) : 0;
    }

    /**
     * Only the dynamic set is checked; a sku with no dynamic set can always take a feature.
     */
    public boolean canAddFeature(String plu) {
        SortedSet<FeatureBatch.Score> skuSet = dynamicMap.get(plu);
        return (skuSet != null) ? skuSet.size() < dynamicCount : true;
    }

    public boolean isSkuEmpty(String sku) {
        SortedSet<FeatureBatch.Score> set = dynamicMap.get(sku);
        return set == null || set.isEmpty();
    }

    /**
     * True when the sku's first dynamic entry has type 2, which loadFeatures assigns to preset
     * features from pre.db; search uses this to pick its ranking rule.
     */
    public boolean hasFixedFeature(String sku) {
        SortedSet<FeatureBatch.Score> set = dynamicMap.get(sku);
        if (set != null && !set.isEmpty()) {
            return set.first().type == 2;
        }
        return false;
    }

    /**
     * Returns null when there is no index or the query is empty, otherwise skus in rank order. The
     * loops below stop at the first hit past a threshold, relying on findNearest returning hits
     * nearest first.
     */
    public List<String> search(float[] feature, boolean fv) {
        if ((hnswIndex == null || feature == null || feature.length == 0)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        List<SearchResult<FeatureItem, Float>> searchResultList = (List<SearchResult<FeatureItem, Float>>) (List) hnswIndex.findNearest(feature, 72);
        LogcatManager.printLogcat("hnsw handle before %s", searchResultList.toArray(), 20);
        // The recent list is reused and cleared rather than replaced, so collect always sees the
        // latest hits.
        if (Config.getInstance().isRecordEnabled()) {
            if (recentResults == null) {
                recentResults = new CopyOnWriteArrayList<>();
            } else {
                recentResults.clear();
            }
            recentResults.addAll(searchResultList);
        }
        if (!searchResultList.isEmpty()) {
            SearchResult<FeatureItem, Float> first = searchResultList.get(0);
            // Preset sku at the top: if the nearest hit is within 0.40, up to 6 distinct skus are
            // taken from hits within 0.40, e.g. first 0.35 and third hit 0.42 stops after two
            // hits; otherwise up to 4 distinct skus are taken with no distance limit.
            if (hasFixedFeature(first.item().getSku())) {
                boolean checkPreDistance = first.distance() <= 0.40f;
                int maxCount = checkPreDistance ? 6 : 4;
                for (SearchResult<FeatureItem, Float> searchResult : searchResultList) {
                    if (checkPreDistance && searchResult.distance() > 0.40f) {
                        break;
                    }
                    if (!result.contains(searchResult.item().getSku())) {
                        result.add(searchResult.item().getSku());
                    }
                    if (result.size() == maxCount) {
                        break;
                    }
                }
            } else {
                if (fv) {
                    // Window is the nearest distance plus 0.11, capped at 0.5, e.g. 0.30 -> 0.41
                    // and 0.45 -> 0.5.
                    float maxDistance = Math.min(first.distance() + 0.11f, 0.5f);
                    for (SearchResult<FeatureItem, Float> searchResult : searchResultList) {
                        if (searchResult.distance() > maxDistance) {
                            break;
                        }
                        if (searchResult.item().isDynamic()) {
                            SortedSet<FeatureBatch.Score> skuSet = dynamicMap.get(searchResult.item().getSku());
                            if (skuSet != null && skuSet.size() > 0) {
                                // Weight is the cap divided by the sku's stored count, e.g. 20/8 =
                                // 2.5 rounds to 3, so skus with fewer samples weigh more;
                                // non-dynamic items weigh 1.
                                searchResult.item().setCount(Math.round(dynamicCount * 1f / skuSet.size()));
                            } else {
                                searchResult.item().setCount(1);
                            }
                        } else {
                            searchResult.item().setCount(1);
                        }

                        // When the fixed collector accepts the hit with true, scanning stops;
                        // otherwise the hit also goes to the dynamic and general collectors.
                        if (fixedCollector.offer(searchResult)) {
                            break;
                        } else {
                            dynamicCollector.offer(searchResult);
                            resultCollector.offer(searchResult);
                        }

                    }
                    // The first collector with a result supplies the answer, in the order dynamic,
                    // fixed, general.
                    if (dynamicCollector.hasResult()) {
                        dynamicCollector.fillResult(result);
                    } else if (fixedCollector.hasResult()) {
                        fixedCollector.fillResult(result);
                    } else {
                        resultCollector.fillResult(result);
                    }
                    // The collectors are fields shared across calls, so they must be reset before
                    // the next search.
                    resultCollector.reset();
                    dynamicCollector.reset();
                    fixedCollector.reset();
                } else {
                    // Without fv, every hit's sku is kept once, in first-seen hit order.
                    Set<String> distinct = new LinkedHashSet<>();
                    for (SearchResult<FeatureItem, Float> searchResult : searchResultList) {
                        distinct.add(searchResult.item().getSku());
                    }
                    result.addAll(distinct);
                }
            }
        }
        LogcatManager.printLogcat("hnsw handle after %s", result.toString());
        return result;
    }

    /**
     * Records training data while recording is enabled and at least 10% of storage is free, e.g. 5
     * GB free of 64 GB is 0.078 and returns early. Up to 20 recent hits become beans, a query
     * picture is taken into a new temp_ folder named by current millis, and the cache stores both.
     */
    public void collect(String sku) {
        if (Config.getInstance().isRecordEnabled()) {
            StatFs statFs = StorageUtils.getStatFs();
            if (statFs == null || statFs.getAvailableBytes() * 1.0f / statFs.getTotalBytes() < 0.1) {
                return;
            }
            SortedSet<FeatureBatch.Score> sortedSet = dynamicMap.get(sku);
            // The sku's dynamic set being at its cap means the next addFeature will evict its
            // first entry.
            boolean preparation = sortedSet != null && sortedSet.size() >= dynamicCount;
            int size = Math.min(recentResults.size(), 20);
            List<CollectBean> beans = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                CollectBean collectBean = new CollectBean();
                collectBean.matched = sku.equals(recentResults.get(i).item().getSku());
                collectBean.path = FeatureDatabase.getInstance().getFeaturePath(recentResults.get(i).item().getFeatureId());
                // Prepared marks the hit that is that first entry, i.e. the one eviction would
                // remove.
                collectBean.prepared = preparation && TextUtils.equals(recentResults.get(i).item().getFeatureId(), sortedSet.first().id);
                beans.add(collectBean);
            }
            File path = new File(pictureStore.getCacheDir(), "temp_" + System.currentTimeMillis());
            path.mkdir();
            File image = new File(path, "query.png");
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            middleware.takePicture(image.getPath());
            pictureStore.save(path, beans);
        }
    }

    /**
     * Union of both maps' skus; a sku present in both appears once.
     */
    public Set<String> getAllSkus() {
        Set<String> result = new HashSet<>();
        result.addAll(dynamicMap.keySet());
        result.addAll(fixedMap.keySet());
        return result;
    }
}
