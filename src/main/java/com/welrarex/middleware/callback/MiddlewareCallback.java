package com.welrarex.middleware.callback;

import a.a.a.a.h;

/**
 * Declares no members; all methods come from the extended h.
 */
public interface MiddlewareCallback extends h {
}
