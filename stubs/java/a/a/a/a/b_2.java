package a.a.a.a;

import com.github.jelmerk.hnswlib.core.DistanceFunction;
import com.github.jelmerk.hnswlib.core.DistanceFunctions;

/**
 * Stand-in for the obfuscated HNSW library (it can't be had here): its distance, 1 - cos.
 */
public final class b_2 {
    public static final DistanceFunction<float[], Float> a = DistanceFunctions.FLOAT_COSINE_DISTANCE;

    private b_2() {
    }
}
