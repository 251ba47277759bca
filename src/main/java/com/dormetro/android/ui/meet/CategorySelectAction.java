package com.dormetro.android.ui.meet;

import com.dormetro.android.enumtype.MeetCategory;

import d7.v_2;

import kotlin.jvm.internal.Intrinsics;
import o7.l_2;

/**
 * Category selection callback handed to the feed adapter; it only checks the argument for null and
 * does nothing more.
 */
final class CategorySelectAction extends l_2 implements n7.l_2 {
    public static final CategorySelectAction INSTANCE = new CategorySelectAction();

    public Object g(Object category) {
       onCategorySelected((MeetCategory) category);
        return v_2.a;
    }

    public final void onCategorySelected(MeetCategory it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    CategorySelectAction() {
        super(1);
    }
}
