/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served as a Maven
 * artifact. It holds only what UcleanBluetoothlePlugin uses.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a Capacitor plug-in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
}
