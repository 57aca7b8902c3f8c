/*
 * Exposes a single boolean flag, read with isFlagSet and written with setFlag.
 */
package com.raltatia;

public interface FlagHolder {
    boolean isFlagSet();

    void setFlag(boolean flag);
}
