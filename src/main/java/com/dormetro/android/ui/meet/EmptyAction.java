package com.dormetro.android.ui.meet;

import d7.v_2;

import n7.a_2;

import o7.l_2;

/**
 * No-op callback with no arguments, handed to the feed adapter as its empty-state action.
 */
final class EmptyAction extends l_2 implements a_2 {
    public static final EmptyAction INSTANCE = new EmptyAction();

    public Object a() {
       run();
        return v_2.a;
    }

    public final void run() {
    }

    EmptyAction() {
        super(0);
    }
}
