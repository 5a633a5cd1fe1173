package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the obfuscated HNSW library's collectors (they can't be had here), written from
 * their callers: the dynamic vote. Each offered hit adds its length (at least 1) to its SKU's
 * votes; the result lists the SKUs by votes, most first, ties in the order of their first hit.
 */
public class c {
    private final Map<String, Integer> votes = new LinkedHashMap<>();

    public void a(i<Feature, Float> hit) {
        votes.merge(hit.f().getPlu(), Math.max(1, hit.f().getLength()), Integer::sum);
    }

    public boolean b() {
        return !votes.isEmpty();
    }

    public void a(List<String> result) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(votes.entrySet());
        entries.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> entry : entries) {
            result.add(entry.getKey());
        }
    }

    public void a() {
        votes.clear();
    }
}
