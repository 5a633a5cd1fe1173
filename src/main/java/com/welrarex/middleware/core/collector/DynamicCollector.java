package com.welrarex.middleware.core.collector;

import com.github.jelmerk.hnswlib.core.SearchResult;

import com.welrarex.middleware.bean.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic vote over search hits. Each offered hit adds its length (at least 1) to its SKU's
 * votes; the result lists the SKUs by votes, most first, ties in the order of their first hit.
 */
public class DynamicCollector {
    private final Map<String, Integer> votes = new LinkedHashMap<>();

    public void offer(SearchResult<Feature, Float> hit) {
        votes.merge(hit.item().getPlu(), Math.max(1, hit.item().getLength()), Integer::sum);
    }

    public boolean hasResult() {
        return !votes.isEmpty();
    }

    public void fillResult(List<String> result) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(votes.entrySet());
        entries.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> entry : entries) {
            result.add(entry.getKey());
        }
    }

    public void reset() {
        votes.clear();
    }
}
