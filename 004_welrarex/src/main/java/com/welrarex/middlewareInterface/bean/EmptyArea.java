/*
 * A feature area that always reports itself as empty by overriding isEmpty to return true.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 空的特征作用区域
 */
public class EmptyArea extends XYWHArea {

    @Override
    public boolean isEmpty() {
        return true;
    }


}
