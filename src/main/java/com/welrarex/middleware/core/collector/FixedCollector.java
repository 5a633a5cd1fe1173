package com.welrarex.middleware.core.collector;

import com.github.jelmerk.hnswlib.core.SearchResult;

import com.welrarex.middleware.bean.Feature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A fixed number of distinct SKUs from search hits. An offer is true once that many SKUs were
 * seen, which ends the scan.
 */
public class FixedCollector {
    private final int capacity;
    private final Set<String> skus = new LinkedHashSet<>();

    public FixedCollector(int capacity) {
        this.capacity = capacity;
    }

    public boolean offer(SearchResult<Feature, Float> hit) {
        if (skus.size() < capacity) {
            skus.add(hit.item().getPlu());
        }
        return hasResult();
    }

    public boolean hasResult() {
        return skus.size() >= capacity;
    }

    public void fillResult(List<String> result) {
        result.addAll(skus);
    }

    public void reset() {
        skus.clear();
    }
}
