/*
 * Stand-in for Vungle's error, with its code (9: the SDK is not initialised; 10: no ad is loaded
 * for the placement).
 */
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int code;

    public VungleException(int code) {
        super("vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }
}
