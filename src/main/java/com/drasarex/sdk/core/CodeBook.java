/*
 * Holds a native codebook handle; release frees it through releaseCodeBook.
 */
package com.drasarex.sdk.core;

public class CodeBook extends Object {
    protected CodeBook(long self) {
        this.self = self;
    }

    @Override
    public void release() {
        NativeInterface.releaseCodeBook(this.self);
    }
}
