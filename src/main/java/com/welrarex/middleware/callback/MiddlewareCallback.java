package com.welrarex.middleware.callback;

import com.github.jelmerk.hnswlib.core.ProgressListener;

/**
 * Declares no members; all methods come from the extended ProgressListener.
 */
public interface MiddlewareCallback extends ProgressListener {
}
