package com.dormetro.android.utils;

/**
 * Placeholder부분을 표시하기 위한 클래스
 */
public abstract class Placeholder {

    /**
     * Call this where a statement is required but nothing should happen.
     */
    public static void noOp() {
        // do nothing because of no operation
    }
}
