/*
 * Holds a native code view handle; release frees it through releaseCodeView.
 */
package com.drasarex.sdk.core;

public class CodeView extends Object{
    protected CodeView(long self){
        this.self = self;
    }

    @Override
    public void release() {
        NativeInterface.releaseCodeView(this.self);
    }
}
