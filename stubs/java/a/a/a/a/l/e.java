package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.Feature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the obfuscated HNSW library's collectors (they can't be had here), written from
 * their callers: a fixed number of distinct SKUs. An offer is true once that many SKUs were seen,
 * which ends the scan.
 */
public class e {
    private final int capacity;
    private final Set<String> skus = new LinkedHashSet<>();

    public e(int capacity) {
        this.capacity = capacity;
    }

    public boolean a(i<Feature, Float> hit) {
        if (skus.size() < capacity) {
            skus.add(hit.f().getPlu());
        }
        return b();
    }

    public boolean b() {
        return skus.size() >= capacity;
    }

    public void a(List<String> result) {
        result.addAll(skus);
    }

    public void a() {
        skus.clear();
    }
}
