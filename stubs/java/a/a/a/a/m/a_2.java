package a.a.a.a.m;

import a.a.a.a.e;
import a.a.a.a.h;
import a.a.a.a.i;

import com.github.jelmerk.hnswlib.core.DistanceFunction;
import com.github.jelmerk.hnswlib.core.SearchResult;
import com.github.jelmerk.hnswlib.core.hnsw.HnswIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the obfuscated HNSW library (it can't be had here): the HNSW index, handed on to
 * jelmerk hnswlib's HnswIndex. f() empties it by building a new index with the same settings.
 */
public class a_2<TId, TVector, TItem extends e<TId, TVector>, TDistance extends Comparable<TDistance>> {

    private final Builder<TVector, TDistance> settings;
    private volatile HnswIndex<TId, TVector, TItem, TDistance> index;

    private a_2(Builder<TVector, TDistance> settings) {
        this.settings = settings;
        this.index = newIndex();
    }

    /** newBuilder(dimensions, distance, maxItemCount) */
    public static <TVector, TDistance extends Comparable<TDistance>> Builder<TVector, TDistance> a(
            int dimensions, DistanceFunction<TVector, TDistance> distance, int maxItemCount) {
        return new Builder<>(dimensions, distance, maxItemCount);
    }

    private HnswIndex<TId, TVector, TItem, TDistance> newIndex() {
        HnswIndex.Builder<TVector, TDistance> builder = HnswIndex.newBuilder(settings.dimensions, settings.distance, settings.maxItemCount)
                .withM(settings.m).withEf(settings.ef).withEfConstruction(settings.efConstruction);
        if (settings.removeEnabled) {
            builder.withRemoveEnabled();
        }
        return builder.build();
    }

    /** addAll(items, threads, listener, interval) */
    public void a(Collection<TItem> items, int numThreads, h listener, int progressUpdateInterval) throws InterruptedException {
        index.addAll(items, numThreads, listener, progressUpdateInterval);
    }

    /** remove(id, version) */
    public boolean a(TId id, long version) {
        return index.remove(id, version);
    }

    /** add(item) */
    public boolean a(TItem item) {
        return index.add(item);
    }

    /** Each stored item, as stored, so changes made to it stay. */
    public void a(Consumer<? super TItem> consumer) {
        index.items().forEach(consumer);
    }

    /** Empties the index. */
    public void f() {
        index = newIndex();
    }

    /** size() */
    public int g() {
        return index.size();
    }

    /** findNearest(vector, k), nearest first */
    public List<i<TItem, TDistance>> a(TVector vector, int k) {
        List<i<TItem, TDistance>> hits = new ArrayList<>();
        for (SearchResult<TItem, TDistance> result : index.findNearest(vector, k)) {
            hits.add(new i<>(result.item(), result.distance()));
        }
        return hits;
    }

    /** The index settings: c(m), a(ef), b(efConstruction), b() removes enabled, c() builds. */
    public static class Builder<TVector, TDistance extends Comparable<TDistance>> {
        private final int dimensions;
        private final DistanceFunction<TVector, TDistance> distance;
        private final int maxItemCount;
        private int m = HnswIndex.BuilderBase.DEFAULT_M;
        private int ef = HnswIndex.BuilderBase.DEFAULT_EF;
        private int efConstruction = HnswIndex.BuilderBase.DEFAULT_EF_CONSTRUCTION;
        private boolean removeEnabled;

        Builder(int dimensions, DistanceFunction<TVector, TDistance> distance, int maxItemCount) {
            this.dimensions = dimensions;
            this.distance = distance;
            this.maxItemCount = maxItemCount;
        }

        public Builder<TVector, TDistance> c(int m) {
            this.m = m;
            return this;
        }

        public Builder<TVector, TDistance> a(int ef) {
            this.ef = ef;
            return this;
        }

        public Builder<TVector, TDistance> b(int efConstruction) {
            this.efConstruction = efConstruction;
            return this;
        }

        public Builder<TVector, TDistance> b() {
            this.removeEnabled = true;
            return this;
        }

        public <TId, TItem extends e<TId, TVector>> a_2<TId, TVector, TItem, TDistance> c() {
            return new a_2<>(this);
        }
    }
}
