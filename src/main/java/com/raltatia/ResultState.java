/*
 * Five outcomes, each exposing a fixed int code, 0 through 4, via getValue.
 */
package com.raltatia;

public enum ResultState {
    UNKNOWN(0),
    NOT_PERFORMED(1),
    ERROR(2),
    YES(3),
    NO(4);

    private final int value;

    ResultState(int v) {
        value = v;
    }

    public final int getValue() {
        return value;
    }
}
