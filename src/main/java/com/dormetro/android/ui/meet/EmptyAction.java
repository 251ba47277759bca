/*
 * A shared zero-argument function whose call does nothing and returns Unit, for places that need a
 * callback.
 */
package com.dormetro.android.ui.meet;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class EmptyAction extends Lambda implements Function0 {
    public static final EmptyAction INSTANCE = new EmptyAction();

    public Object invoke() {
       run();
        return Unit.INSTANCE;
    }

    public final void run() {
    }

    EmptyAction() {
        super(0);
    }
}
