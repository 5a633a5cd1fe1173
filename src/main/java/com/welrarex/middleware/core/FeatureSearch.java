/*
 * Keeps 1024-value image feature vectors in a cosine-distance HNSW index, with two maps from SKU
 * to sample ids: dynamic samples capped at dynamicLimit and scored samples capped at fixedLimit.
 * loadConfig reads the limits and sets up sample collection. load then builds the index once and
 * fills it from stored rows, from a re-extraction of stored pictures, or from a picture directory.
 * The add, remove and rename methods change the maps and the index together, some of them also
 * database rows. search turns the nearest hits into an ordered SKU list and keeps the raw hits for
 * collectSamples.
 */
package com.welrarex.middleware.core;

import com.github.jelmerk.hnswlib.core.DistanceFunctions;
import com.github.jelmerk.hnswlib.core.SearchResult;
import com.github.jelmerk.hnswlib.core.hnsw.HnswIndex;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.Picture;
import com.welrarex.middleware.callback.MiddlewareCallback;
import com.welrarex.middleware.collect.Collector;
import com.welrarex.middleware.core.collector.DynamicCollector;
import com.welrarex.middleware.core.collector.FixedCollector;
import com.welrarex.middleware.core.collector.ResultCollector;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the feature samples of each SKU in an HNSW index and answers nearest-neighbour queries.
 */
public class FeatureSearch {
    private static String TAG = "FeatureSearch";
    /**
     * These limits are static, so values read by loadConfig apply to every instance. load sizes a
     * new index from their sum, so loadConfig must run first for new limits to count.
     */
    public static int dynamicLimit = 20;
    public static int fixedLimit = 10;

    /**
     * Its ids are the same strings held as FeatureInfo.Info.id in the maps, which is why removal
     * passes those ids straight to it.
     */
    private HnswIndex<String, float[], Feature, Float> searchIndex;

    /**
     * Set true by the first load that is not interrupted, and never reset afterwards, not even by
     * clear.
     */
    private boolean loaded = false;
    /**
     * The three collectors are fed the hits of a single sv search, read, and then reset at the end
     * of that search.
     */
    private DynamicCollector dynamicCollector = new DynamicCollector();
    private FixedCollector fixedCollector = new FixedCollector(8);
    private ResultCollector resultCollector = new ResultCollector();
    private Collector collector;
    /**
     * Both maps are null until load runs, so every method that reads them needs load first. A
     * set's first element under FeatureInfo.ID_ORDER is the one evicted once the set is full.
     */
    private Map<String, SortedSet<FeatureInfo.Info>> dynamicSkus;
    private Map<String, SortedSet<FeatureInfo.Info>> fixedSkus;
    /**
     * Filled only while a collector exists; collectSamples reads it, so a search must have run
     * before it.
     */
    private List<SearchResult<Feature, Float>> lastHits = null;

    /**
     * Each subdirectory name is taken as a SKU and each file in it as one sample picture. Both
     * tables are cleared first, so a picture that fails extraction leaves no row.
     */
    private FeatureInfo loadPictureDirectory() {
        DatabaseManager.getInstance().clearFeatures();
        DatabaseManager.getInstance().clearPictures();
        FeatureInfo featureInfo = new FeatureInfo();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        File dir = middleware.getContext().getExternalFilesDir("middleware_picture");
        if (dir.exists()) {
            File[] skuDirs = dir.listFiles();
            if (skuDirs != null)
                for (File skuDir : skuDirs) {
                    File[] files = skuDir.listFiles();
                    if (files != null)
                        for (File file : files) {
                            float[] feature = new float[1024];
                            if (middleware.extractFeature(feature, file.getPath())) {
                                // round each component to six decimals and store it as a comma separated string
                                StringBuilder sb = new StringBuilder();
                                for (int j = 0; j < feature.length; j++) {
                                    if (j > 0) {
                                        sb.append(",");
                                    }
                                    // Rounding works like this: 0.12345678 times 1E6 is 123456.78,
                                    // Math.round gives 123457, and dividing back gives 0.123457.
                                    // The array itself is changed, so the index gets the same
                                    // values as the stored string.
                                    feature[j] = Math.round(feature[j] * 1E06F) / 1E06F;
                                    sb.append(feature[j]);
                                }
                                // A name with HQ after its first character scores 1 and any other
                                // name scores 0, so img_HQ.png gives 1 while HQ.png gives 0.
                                float originScore = file.getName().indexOf("HQ") > 0 ? 1 : 0;
                                long dbId = DatabaseManager.getInstance().addFeature(skuDir.getName(), file.getPath(), sb.toString(), originScore);
                                Feature featureVector = new Feature(skuDir.getName(), feature, String.valueOf(dbId));
                                featureInfo.addFeature(featureVector, originScore);
                            }
                        }
                }
        }
        return featureInfo;
    }

    /**
     * Pictures are read before both tables are cleared, since clearing first would leave nothing
     * to rebuild from. Progress is reported after every row, missing files included, so the last
     * call reports size of size. The callback must be a MiddlewareImpl.
     */
    private FeatureInfo loadFromDatabase(MiddlewareCallback callback) {
        List<Picture> pictures = DatabaseManager.getInstance().getPictures();
        DatabaseManager.getInstance().clearFeatures();
        DatabaseManager.getInstance().clearPictures();
        FeatureInfo featureInfo = new FeatureInfo();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        for (int i = 0; i < pictures.size(); i++) {
            Picture item = pictures.get(i);
            File file = new File(item.getPath());
            if (file.exists()) {
                float[] feature = new float[1024];
                if (middleware.extractFeature(feature, file.getPath())) {
                    // round each component to six decimals and store it as a comma separated string
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < feature.length; j++) {
                        if (j > 0) {
                            sb.append(",");
                        }
                        feature[j] = Math.round(feature[j] * 1E06F) / 1E06F;
                        sb.append(feature[j]);
                    }
                    long dbId = DatabaseManager.getInstance().addFeature(item.getSku(), item.getPath(), sb.toString(), item.getScore());
                    Feature featureVector = new Feature(item.getSku(), feature, String.valueOf(dbId));
                    featureInfo.addFeature(featureVector, item.getScore());
                }
            } else {
                // A missing file is only logged. Its row is already cleared, so it drops out of
                // the rebuilt tables.
                Log.e(TAG, file.getName() + " not exists");
            }
            ((MiddlewareImpl) callback).reportLoadProgress(i + 1, pictures.size());
        }
        return featureInfo;
    }

    /**
     * Each line has its spaces removed and is uppercased, so dynamic = 30 becomes DYNAMIC=30 and
     * sets dynamicLimit to 30. Everything after the key is parsed, so trailing text throws
     * NumberFormatException. A line holding both keys sets only the dynamic limit. A null line
     * list keeps the current limits.
     */
    public void loadConfig(Context context) {
        List<String> config = FileUtils.readLines(new File(context.getExternalFilesDir(null), "fs.ini"));
        if (config != null) {
            for (String line : config) {
                String target = line.replace(" ", "").toUpperCase();
                int pos;
                if ((pos = target.indexOf("DYNAMIC=")) >= 0) {
                    dynamicLimit = Integer.parseInt(target.substring(pos + 8));
                } else if ((pos = target.indexOf("FIXED=")) >= 0) {
                    fixedLimit = Integer.parseInt(target.substring(pos + 6));
                }
            }
        }
        DatabaseManager.getInstance().syncDuplicates();
        // A null collector turns off hit recording in search and all of collectSamples.
        collector = Collector.getCollector(context);
        Log.e(TAG, String.format("Dynamic=%d, Fixed=%d", dynamicLimit, fixedLimit));
    }

    /**
     * With reload, mode 0 re-extracts from the stored picture list and any other mode rebuilds
     * from the picture directory. Without reload, the stored feature rows are used as they are.
     * The index is built only on the first call, and later calls add to it. An interrupted call
     * leaves loaded unchanged, so a call after an earlier success still returns true.
     */
    public boolean load(boolean reload, int mode, MiddlewareCallback callback) {
        LogcatManager.getInstance().printLogcat("features loading...");
        if (this.searchIndex == null) {
            int dimensions = 1024;
            // With the default limits this is (20 + 10) * 2000 = 60000 items.
            int maxItemCount = (dynamicLimit + fixedLimit) * 2000;
            int withM = 16;
            int withEf = 200;
            int withConstruction = 200;
            LogcatManager.getInstance().printLogcat("dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d",
                    dimensions, maxItemCount, withM, withEf, withConstruction);
            this.searchIndex = HnswIndex.newBuilder(dimensions, DistanceFunctions.FLOAT_COSINE_DISTANCE, maxItemCount)
                    .withM(withM)
                    .withEf(withEf)
                    .withEfConstruction(withConstruction)
                    .withRemoveEnabled()
                    .build();
        }
        FeatureInfo featureInfo = null;
        if (reload) {
            if (mode == 0) {
                featureInfo = loadFromDatabase(callback);
            } else {
                featureInfo = loadPictureDirectory();
            }
        }
        if (featureInfo == null) {
            featureInfo = DatabaseManager.getInstance().getFeatureInfo(null);
        }
        this.dynamicSkus = featureInfo.getExactIndex();
        this.fixedSkus = featureInfo.getScoredIndex();
        LogcatManager.getInstance().printLogcat("dynamicMap sku count %d", dynamicSkus.size());
        LogcatManager.getInstance().printLogcat("fixedMap sku count %d", fixedSkus.size());
        try {
            // Uses one thread per available processor, and gives the callback to the library for
            // progress reports every 1000 items.
            this.searchIndex.addAll(featureInfo.features, Runtime.getRuntime().availableProcessors(), callback, 1000);
            this.loaded = true;
        } catch (InterruptedException e) {
            LogcatManager.getInstance().printLogcat("features load exception %s", e.getMessage());
        }
        return loaded;
    }

    public boolean hasSku(String plu) {
        return dynamicSkus.containsKey(plu) || fixedSkus.containsKey(plu);
    }

    /**
     * A new SKU gets a fresh set with no limit check. When the set already holds limit or more
     * ids, its first id is dropped from the set, the index and the database before the new id goes
     * in. For example, with dynamicLimit 20, a SKU holding 20 samples stays at 20. The Info score
     * is always 0 here, and search reads the dynamic flag to weight hits.
     */
    public void addFeature(Feature item, boolean scored) {
        Map<String, SortedSet<FeatureInfo.Info>> map = scored ? fixedSkus : dynamicSkus;
        int limit = scored ? fixedLimit : dynamicLimit;
        SortedSet<FeatureInfo.Info> sortedSet = map.get(item.getPlu());
        FeatureInfo.Info scoredFeature = new FeatureInfo.Info();
        scoredFeature.id = item.getFeatureId();
        scoredFeature.score = 0.0F;
        if (sortedSet == null) {
            sortedSet = new TreeSet<>(FeatureInfo.ID_ORDER);
            sortedSet.add(scoredFeature);
            map.put(item.getPlu(), sortedSet);
        } else if (sortedSet.size() < limit) {
            sortedSet.add(scoredFeature);
        } else {
            FeatureInfo.Info first = sortedSet.first();
            sortedSet.remove(first);
            searchIndex.remove(first.id, 0L);
            DatabaseManager.getInstance().deleteFeature(first.id);
            sortedSet.add(scoredFeature);
            Log.e(TAG, String.format("del %s, add %s", first.id, item.getFeatureId()));
        }
        item.setDynamic(!scored);
        boolean add = searchIndex.add(item);
        LogcatManager.getInstance().printLogcat("addFeature " + item.getFeatureId() + ", " + add);
    }

    /**
     * Only the maps and the index change; database rows and picture files are left as they are.
     */
    public void removeSku(String plu) {
        SortedSet<FeatureInfo.Info> sortedSet = dynamicSkus.remove(plu);
        if (sortedSet != null) {
            for (FeatureInfo.Info featureInfo : sortedSet) {
                searchIndex.remove(featureInfo.id, 0L);
            }
        }
        sortedSet = fixedSkus.remove(plu);
        if (sortedSet != null) {
            for (FeatureInfo.Info featureInfo : sortedSet) {
                searchIndex.remove(featureInfo.id, 0L);
            }
        }
        LogcatManager.getInstance().printLogcat("remove feature %s", plu);
    }

    /**
     * Returns false only when newPlu is already used. An unknown oldPlu changes nothing and still
     * returns true. Database categories are updated per map, with false for the dynamic set and
     * true for the scored set. Indexed items are renamed in place so that later hits carry newPlu.
     */
    public boolean renameSku(String newPlu, String oldPlu) {
        if (dynamicSkus.containsKey(newPlu) || fixedSkus.containsKey(newPlu)) {
            return false;
        }
        SortedSet<FeatureInfo.Info> dynamicSet = dynamicSkus.remove(oldPlu);
        SortedSet<FeatureInfo.Info> fixedSet = fixedSkus.remove(oldPlu);
        if (dynamicSet != null || fixedSet != null) {
            if (dynamicSet != null) {
                dynamicSkus.put(newPlu, dynamicSet);
                DatabaseManager.getInstance().updateCategory(newPlu, oldPlu, false);
            }
            if (fixedSet != null) {
                fixedSkus.put(newPlu, fixedSet);
                DatabaseManager.getInstance().updateCategory(newPlu, oldPlu, true);
            }
            this.searchIndex.items().forEach(item -> {
                if (TextUtils.equals(item.getPlu(), oldPlu)) {
                    item.setPlu(newPlu);
                }
            });
        }
        return true;
    }

    /**
     * The argument is a SKU. Only its latest sample, as reported by DatabaseManager, is removed,
     * and only when that sample is in the dynamic set. Returning right after dynamicSet.remove
     * keeps the loop from continuing over the modified set.
     */
    public boolean removeFeatureById(String plu) {
        SortedSet<FeatureInfo.Info> dynamicSet = dynamicSkus.get(plu);
        if (dynamicSet != null) {
            String pictureId = DatabaseManager.getInstance().getLatestFeatureId(plu);
            if (!TextUtils.isEmpty(pictureId)) {
                for (FeatureInfo.Info featureInfo : dynamicSet) {
                    if (TextUtils.equals(pictureId, featureInfo.id)) {
                        dynamicSet.remove(featureInfo);
                        FileUtils.deleteFile(DatabaseManager.getInstance().getPicturePath(featureInfo.id));
                        DatabaseManager.getInstance().deleteById(pictureId);
                        searchIndex.remove(featureInfo.id, 0L);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes one sample of the SKU from its set and from the index; a set left empty goes too.
     */
    public void removeFeature(String plu, String id) {
        for (Map<String, SortedSet<FeatureInfo.Info>> map : Arrays.asList(dynamicSkus, fixedSkus)) {
            SortedSet<FeatureInfo.Info> set = map.get(plu);
            if (set != null && set.removeIf(info -> TextUtils.equals(info.id, id)) && set.isEmpty()) {
                map.remove(plu);
            }
        }
        // Runs whether or not either map held the id, and no database row is deleted here.
        searchIndex.remove(id, 0L);
    }

    /**
     * Swaps in an empty index with the old one's dimensions, distance, capacity, M and ef values.
     * The database is not touched and loaded stays set, so a later load without reload refills
     * from the stored rows.
     */
    public void clear() {
        LogcatManager.getInstance().printLogcat("remove all feature");
        this.fixedSkus.clear();
        this.dynamicSkus.clear();
        this.searchIndex = HnswIndex.newBuilder(searchIndex.getDimensions(), searchIndex.getDistanceFunction(), searchIndex.getMaxItemCount())
                .withM(searchIndex.getM())
                .withEf(searchIndex.getEf())
                .withEfConstruction(searchIndex.getEfConstruction())
                .withRemoveEnabled()
                .build();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getFeatureCount() {
        return loaded ? this.searchIndex.size() : 0;
    }

    /**
     * Counts map keys, so a SKU found in both maps counts twice: 5 dynamic keys plus 3 scored keys
     * for the same SKUs gives 8.
     */
    public int getSkuCount() {
        return loaded ? (fixedSkus.size() + dynamicSkus.size()) : 0;
    }

    /**
     * Only dynamic samples count, so an unknown SKU or one below dynamicLimit may take another
     * sample.
     */
    public boolean canAddToSku(String sku) {
        SortedSet<FeatureInfo.Info> sortedSet = dynamicSkus.get(sku);
        if (sortedSet != null) {
            return sortedSet.size() < dynamicLimit;
        }
        return true;
    }

    /**
     * Returns null when there is no index or no query vector, and an empty list when the index
     * finds nothing. With sv false, the result is each distinct SKU among the 72 nearest hits, in
     * hit order. With sv true, hits are filtered by distance and passed through the collectors,
     * and the result comes from the first one that has a result: dynamic, then fixed, then
     * general.
     */
    public List<String> search(float[] feature, boolean sv) {
        if (searchIndex == null || feature == null || feature.length == 0) {
            return null;
        }
        List<String> result = new ArrayList<>();
        List<SearchResult<Feature, Float>> searchResults = this.searchIndex.findNearest(feature, 72);
        LogcatManager.getInstance().printLogcat("hnsw handle before %s", Arrays.toString(searchResults.toArray()));
        if (collector != null) {
            // The same copy-on-write list is cleared and refilled on each search.
            if (lastHits == null) {
                lastHits = new CopyOnWriteArrayList<>();
            } else {
                lastHits.clear();
            }
            lastHits.addAll(searchResults);
        }
        if (!searchResults.isEmpty()) {
            if (sv) {
                // The cutoff is the closest hit's distance plus 0.12, capped at 0.5: a best
                // distance of 0.05 gives 0.17, and a best of 0.45 gives 0.5. The loop stops at the
                // first hit past the cutoff, treating the first hit as the closest.
                float threshold = Math.min(0.12f + searchResults.get(0).distance(), 0.5f);
                for (SearchResult<Feature, Float> item : searchResults) {
                    if (item.distance() > threshold) {
                        break;
                    }
                    if (item.item().isDynamic()) {
                        // A dynamic hit is weighted by how far its SKU is below the cap. With
                        // dynamicLimit 20 and 8 samples, 20 / 8 = 2.5, which rounds to 3; a full
                        // set gives 1.
                        item.item().setLength(
                                Math.round(dynamicLimit * 1.0f / dynamicSkus.get(item.item().getPlu()).size()));
                    } else {
                        item.item().setLength(1);
                    }
                    // A true result ends the scan, and the hit that caused it is not given to the
                    // other two collectors.
                    if (fixedCollector.offer(item)) {
                        break;
                    }
                    dynamicCollector.offer(item);
                    resultCollector.offer(item);
                }
                if (dynamicCollector.hasResult()) {
                    dynamicCollector.fillResult(result);
                } else if (fixedCollector.hasResult()) {
                    fixedCollector.fillResult(result);
                } else {
                    resultCollector.fillResult(result);
                }
                resultCollector.reset();
                dynamicCollector.reset();
                fixedCollector.reset();
            } else {
                Set<String> hitSkus = new LinkedHashSet<String>();
                for (SearchResult<Feature, Float> item : searchResults) {
                    hitSkus.add(item.item().getPlu());
                }
                result.addAll(hitSkus);
            }
        }
        LogcatManager.getInstance().printLogcat("hnsw handle after %s", result.toString());
        return result;
    }

    /**
     * Queues a sample for the true SKU: a photo from savePhoto plus up to 20 of the last search's
     * hits. Each hit is marked with whether it is that SKU, with its picture path, and with
     * whether it is the id addFeature would evict next from a full dynamic set. The call is
     * skipped without a collector, without storage stats, or when under 10% of storage is free; 3
     * GB free of 32 GB is about 9%.
     */
    public void collectSamples(String actual) {
        if (collector != null) {
            StatFs statFs = Tool.getSdcardStatFs();
            if (statFs == null || (statFs.getAvailableBytes() * 1.0f / statFs.getTotalBytes()) < 0.1) {
                return;
            }
            SortedSet<FeatureInfo.Info> featureSet = dynamicSkus.get(actual);
            boolean full = featureSet != null && featureSet.size() >= dynamicLimit;
            List<CollectBean> collectItems = new ArrayList<CollectBean>(Math.min(lastHits.size(), 20));
            for (int i = 0; i < Math.min(lastHits.size(), 20); i++) {
                CollectBean collectItem = new CollectBean();
                collectItem.hit = actual.equals(lastHits.get(i).item().getPlu());
                collectItem.path = DatabaseManager.getInstance().getPicturePath(lastHits.get(i).item().getFeatureId());
                collectItem.preparation = full && TextUtils.equals(lastHits.get(i).item().getFeatureId(), featureSet.first().id);
                collectItems.add(collectItem);
            }
            // Each call gets its own directory under the collector root, named by the time in
            // milliseconds, to hold query.png.
            File temp = new File(collector.getRoot(), "temp_" + System.currentTimeMillis());
            temp.mkdir();
            File file = new File(temp, "query.png");
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            middleware.savePhoto(file.getPath());
            collector.addTask(temp, collectItems);
        }
    }

    /**
     * A new set is returned, so a SKU found in both maps appears once.
     */
    public Set<String> getSkus() {
        Set<String> result = new HashSet<>();
        result.addAll(dynamicSkus.keySet());
        result.addAll(fixedSkus.keySet());
        return result;
    }
}
