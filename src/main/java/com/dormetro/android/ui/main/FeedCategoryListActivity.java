/*
 * Shows a list of feed categories passed in as JSON and returns the one the user taps.
 * Launcher.createIntent serializes the list with Gson; onCreate decodes it in readIntentExtras,
 * then shows an alert and skips view setup when the list is missing, or builds the RecyclerView in
 * initViews. A tap in FeedAdapter2 reaches finishWithCategory, which returns RESULT_OK with the
 * category attached.
 */
package com.dormetro.android.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.feed.BottomSpaceDecoration;
import app.feed.FeedAdapter2;

import com.google.gson.Gson;
import com.dormetro.android.R;
import com.dormetro.android.data.FeedCategory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;

/**
 * 주제 리스트를 화면에 표시하고
 * 사용자가 선택한 주제를 선택한 결과를 되돌려주는 액티비티
 */
public final class FeedCategoryListActivity extends BaseActivity {

    public static final Launcher Launcher = new Launcher();

    /**
     * The type key selects the alternate title and adapter mode, the list key carries the
     * categories as JSON, and the move key carries the chosen category back.
     */
    private static final String EXTRA_FEED_CATEGORY_TYPE = "extra.feed.category.type";
    private static final String EXTRA_FEED_CATEGORY_LIST = "extra.feed.category.list";
    private static final String EXTRA_MOVE_FEED_CATEGORY = "extra.move.feed.category";

    /**
     * Read from the intent, 0 by default; the value 1 selects the second title and the adapter's
     * alternate mode.
     */
    private int categoryType;
    /**
     * Stays null when the list extra is absent, which makes onCreate stop after the alert.
     */
    private List<FeedCategory> categories;
    private FeedAdapter2 adapter;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);

        readIntentExtras(getIntent());

        if (categories == null) {
            final String message = getString(R.string.msg_empty_category);
            // Dismissing the alert presses back, so the screen closes without setting a result.
            showAlertWithListener(message, view -> FeedCategoryListActivity.this.onBackPressed());
            return;
        }

        initViews();
        setupInsets();
    }

    private void initViews() {
        if (categoryType == 1)
            ((TextView) findViewCached(R.id.tvTitle)).setText(getString(R.string.feed_category_list_title2));

        Toolbar toolbar = (Toolbar) findViewCached(R.id.toolbar);
        setupToolbar(toolbar, R.drawable.btn_top_back_bk);

        ((RecyclerView) findViewCached(R.id.rvList)).setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) findViewCached(R.id.rvList)).hasFixedSize();

        // The listener is a Kotlin function type, which is why it returns Unit.INSTANCE.
        adapter = new FeedAdapter2(categoryType == 1, item -> {
            returnSelectedCategory(item);
            return Unit.INSTANCE;
        });
        ((RecyclerView) findViewCached(R.id.rvList)).setAdapter(adapter);

        int bottomSpacingPx = getResources().getDimensionPixelSize(R.dimen.feed_categort_list_spacing);
        ((RecyclerView) findViewCached(R.id.rvList))
            .addItemDecoration(new BottomSpaceDecoration(bottomSpacingPx));

        adapter.setCategories(categories);
    }

    private void returnSelectedCategory(FeedCategory category) {
        finishWithCategory(category);
    }

    private void finishWithCategory(FeedCategory category) {
        // The category is added to the launching intent itself, so the result also carries the
        // original type and list extras.
        setResult(RESULT_OK, getIntent().putExtra(EXTRA_MOVE_FEED_CATEGORY, category));
        finish();
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            String json = intent.getStringExtra(EXTRA_FEED_CATEGORY_LIST);
            if (json != null) {
                // Gson decodes the JSON into an array, and asList wraps that array as a fixed-size
                // List.
                FeedCategory[] array = new Gson().fromJson(json, FeedCategory[].class);
                categories = ArraysKt.asList(array);
            }
        }

        if (intent != null) {
            categoryType = intent.getIntExtra(EXTRA_FEED_CATEGORY_TYPE, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // for navigate up
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back and closes without a result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same lazy cache as elsewhere: a found view is stored, and a missing id returns null and is
     * not stored.
     */
    public View findViewCached(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                cache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    public static final class Launcher {
        private Launcher() {}

        /**
         * Static, so it can be called without the shared Launcher instance; the list is sent as a
         * JSON string that readIntentExtras decodes.
         */
        public static Intent createIntent(Context context, List<FeedCategory> categories, int categoryType) {
            Intent intent = new Intent(context, FeedCategoryListActivity.class);
            intent.putExtra(EXTRA_FEED_CATEGORY_TYPE, categoryType);
            intent.putExtra(EXTRA_FEED_CATEGORY_LIST, new Gson().toJson(categories));
            return intent;
        }
    }
}
