/*
 * Abstract Runnable that carries one constructor-supplied value in public field t.
 */
package com.welrarex.middleware;

public abstract class ObjectRunnable<T> implements Runnable {

    public T t;
    public ObjectRunnable(T t) {
        this.t=t;
    }
}
