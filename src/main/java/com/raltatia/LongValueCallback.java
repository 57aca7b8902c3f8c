/*
 * A single-method callback that receives one long; usable as a lambda target.
 */
package com.raltatia;

public interface LongValueCallback {
    void onValue(long value);
}
