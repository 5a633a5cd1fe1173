package a.a.a.a.l;

import a.a.a.a.i;

import com.welrarex.middleware.bean.Feature;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the obfuscated HNSW library's collectors (they can't be had here), written from
 * their callers: the general result, each offered SKU once, in the order of its first hit.
 */
public class a_2 {
    private final Set<String> skus = new LinkedHashSet<>();

    public void a(i<Feature, Float> hit) {
        skus.add(hit.f().getPlu());
    }

    public void a(List<String> result) {
        result.addAll(skus);
    }

    public void a() {
        skus.clear();
    }
}
