/*
 * Supplies one shared callback that takes a MeetCategory and does nothing, returning Unit; the
 * board category screen hands INSTANCE to its feed adapter.
 */
package com.dormetro.android.ui.board;

import com.dormetro.android.enumtype.MeetCategory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class IgnoreMeetCategory extends Lambda implements Function1 {
    public static final IgnoreMeetCategory INSTANCE= new IgnoreMeetCategory();

    public final void accept(MeetCategory it) {
        // Meet category selection is not used on this screen.
    }

    @Override
    public Object invoke(Object value) {
        // The cast throws ClassCastException for non-MeetCategory arguments.
        this.accept((MeetCategory) value);
        return Unit.INSTANCE;
    }

    IgnoreMeetCategory() {
        super(1);
    }
}
