/*
 * Base for wrappers that hold a native handle in self.
 */
package com.drasarex.sdk.core;

public class Object {

    long self;

    protected long getCPtr() {
        return this.self;
    }

    public void release() {
        NativeInterface.release(this.self);
    }
}
