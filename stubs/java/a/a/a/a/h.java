package a.a.a.a;

import com.github.jelmerk.hnswlib.core.ProgressListener;

/**
 * Stand-in for the obfuscated HNSW library (it can't be had here): the index's progress listener,
 * told how many of all items it has indexed.
 */
public interface h extends ProgressListener {
    void reportLearnProgress(int workDone, int max);

    @Override
    default void updateProgress(int workDone, int max) {
        reportLearnProgress(workDone, max);
    }
}
