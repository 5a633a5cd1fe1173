package com.welrarex.middleware.core.collector;

import com.github.jelmerk.hnswlib.core.SearchResult;

import com.welrarex.middleware.bean.Feature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The general result over search hits: each offered SKU once, in the order of its first hit.
 */
public class ResultCollector {
    private final Set<String> skus = new LinkedHashSet<>();

    public void offer(SearchResult<Feature, Float> hit) {
        skus.add(hit.item().getPlu());
    }

    public void fillResult(List<String> result) {
        result.addAll(skus);
    }

    public void reset() {
        skus.clear();
    }
}
