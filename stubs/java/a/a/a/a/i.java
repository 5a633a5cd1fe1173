package a.a.a.a;

/**
 * Stand-in for the obfuscated HNSW library (it can't be had here): one search hit, its item f()
 * and its distance b().
 */
public final class i<TItem, TDistance> {
    private final TItem item;
    private final TDistance distance;

    public i(TItem item, TDistance distance) {
        this.item = item;
        this.distance = distance;
    }

    public TItem f() {
        return item;
    }

    public TDistance b() {
        return distance;
    }

    @Override
    public String toString() {
        return "SearchResult{item=" + item + ", distance=" + distance + '}';
    }
}
