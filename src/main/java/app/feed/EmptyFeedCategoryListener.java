/*
 * A one-argument callback that takes a FeedCategory, throws on null and does nothing else;
 * FeedAdapter passes its shared instance to the category list holder when no category listener was
 * supplied.
 */
package app.feed;

import com.dormetro.android.data.FeedCategory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EmptyFeedCategoryListener extends Lambda implements Function1 {
    public static final EmptyFeedCategoryListener instance = new EmptyFeedCategoryListener();

    EmptyFeedCategoryListener() {
        super(1);
    }

    public final void handleFeedCategory(FeedCategory it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object invoke(Object o) {
        handleFeedCategory((FeedCategory)o);
        return Unit.INSTANCE;
    }
}
