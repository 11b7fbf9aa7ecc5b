/*
 * Mutable box that lets a callback pass a Throwable back; it is null until set.
 */
package com.renrevex.app.utils;

public class ThrowableHolder {
    Throwable t;

    public Throwable getThrowable() {
        return t;
    }

    public void setThrowable(Throwable t) {
        this.t = t;
    }
}
