/*
 * Abstract Runnable holding one public, reassignable value; subclasses supply run() to use it.
 */
package com.welrarex.middleware;

public abstract class ValueTask<T> implements Runnable {

    public T value;

    public ValueTask(T value) {
        this.value = value;
    }


}
