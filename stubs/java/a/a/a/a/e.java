package a.a.a.a;

import com.github.jelmerk.hnswlib.core.Item;

/**
 * Stand-in for the obfuscated HNSW library the program was built against (it can't be had here):
 * an indexed item, handed on to jelmerk hnswlib's Item. d() is the id, e() the vector, a() its
 * dimensions.
 */
public interface e<TId, TVector> extends Item<TId, TVector> {
    TId d();

    TVector e();

    int a();

    @Override
    default TId id() {
        return d();
    }

    @Override
    default TVector vector() {
        return e();
    }

    @Override
    default int dimensions() {
        return a();
    }
}
