/*
 * Binary size constants: 1024, 1048576 and 1073741824 bytes, computed via Math.pow.
 */
package com.raltatia;

public final class ByteSizes {
    public static final int kilobyte = (int) Math.pow(2.0, 10.0);
    public static final int megabyte = (int) Math.pow(2.0, 20.0);
    public static final int gigabyte = (int) Math.pow(2.0, 30.0);
}
