/*
 * Collects features and indexes them by PLU: addFeature appends each one to features and files an
 * Info with its id and score under its PLU, in exactIndex when the score is 0 and in scoredIndex
 * otherwise, with each PLU's Infos held in a set ordered by numeric id.
 */
package com.welrarex.middleware.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FeatureInfo {

    public Map<String, SortedSet<Info>> exactIndex;

    public Map<String, SortedSet<Info>> scoredIndex;

    public List<Feature> features;

    public FeatureInfo() {
        exactIndex = new HashMap<>();
        scoredIndex = new HashMap<>();
        features = new ArrayList<>();
    }

    public void addFeature(Feature feature, float score) {
        // A score of exactly 0 marks the feature dynamic; any other score, negatives too, goes to
        // scoredIndex.
        feature.setDynamic(score == 0);
        features.add(feature);
        Info info = new Info();
        info.score = score;
        info.id = feature.id();
        Map<String, SortedSet<Info>> index = score == 0f ? exactIndex : scoredIndex;
        SortedSet<Info> pluInfos = index.get(feature.getPlu());
        // A PLU becomes a key only with its first feature, and a null PLU is kept under the null
        // key.
        if (pluInfos == null) {
            pluInfos = new TreeSet<>(ID_ORDER);
            pluInfos.add(info);
            index.put(feature.getPlu(), pluInfos);
        } else {
            pluInfos.add(info);
        }
    }

    public Map<String, SortedSet<Info>> getExactIndex() {
        // Only the outer map is new; the sets are shared with exactIndex, so changing one changes
        // this index too.
        Map<String, SortedSet<Info>> index = new HashMap<>();
        for (String plu : exactIndex.keySet()) {
            index.put(plu, exactIndex.get(plu));
        }
        return index;
    }

    public Map<String, SortedSet<Info>> getScoredIndex() {
        Map<String, SortedSet<Info>> index = new HashMap<>();
        for (String plu : scoredIndex.keySet()) {
            index.put(plu, scoredIndex.get(plu));
        }
        return index;
    }


    /**
     * Ids are compared as integers, so a non-numeric id throws NumberFormatException once its set
     * holds another Info; distinct Infos never compare equal, so two with id "7" are both kept.
     */
    public static final Comparator<Info> ID_ORDER = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        int i = Integer.parseInt(o1.id);
        int j = Integer.parseInt(o2.id);
        return i > j ? 1 : -1;
    };


    public static class Info {
        public float score;
        public String id;

        @Override
        public String toString() {
            return "Info{" +
                    "scores=" + score +
                    ", id='" + id + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Info info = (Info) o;

            return id != null ? id.equals(info.id) : info.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
