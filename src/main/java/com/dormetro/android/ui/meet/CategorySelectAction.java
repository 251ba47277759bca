/*
 * A shared one-argument function that casts its argument to MeetCategory, checks that it is not
 * null and otherwise does nothing, returning Unit.
 */
package com.dormetro.android.ui.meet;

import com.dormetro.android.enumtype.MeetCategory;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CategorySelectAction extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final CategorySelectAction INSTANCE = new CategorySelectAction();

    public Object invoke(Object category) {
       onCategorySelected((MeetCategory) category);
        return Unit.INSTANCE;
    }

    public final void onCategorySelected(MeetCategory it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    CategorySelectAction() {
        super(1);
    }
}
