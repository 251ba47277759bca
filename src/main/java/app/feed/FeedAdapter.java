/*
 * Feeds a RecyclerView with a banner row first, an optional horizontal category list, an optional
 * row of today's meets, one row per Feed, and a footer last. getItemViewType picks a view type for
 * each position, onCreateViewHolder builds the matching holder, and onBindViewHolder fills it,
 * using toFeedIndex to find the Feed behind a position. A board or meet shows as a blocked row
 * when its id is in the blocked-id sets read from AppPref or it is reported, and as a closed row
 * when it is closed. appendFeeds, setFeedCategories and setTodayMeets each end in a full refresh,
 * and taps go out through the constructor callbacks.
 */
package app.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.SisApp;
import com.dormetro.android.data.BannerViewDTO;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.Feed;
import com.dormetro.android.data.FeedCategory;
import com.dormetro.android.data.Meet;
import com.dormetro.android.data.User;
import com.dormetro.android.enumtype.MeetCategory;
import com.dormetro.android.enumtype.MeetTime;
import com.dormetro.android.utils.AnalyticsUtils;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.utils.DateUtils;
import com.dormetro.android.view.ContainerViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Owns the feed list and the header state; the blocked-id sets are read from AppPref once at
 * construction, and refreshBlocked is the only method that reads them again.
 */
public final class FeedAdapter extends RecyclerView.Adapter {
    public static final Companion Companion = new Companion(null);
    private final Context context;
    private final Function1 onClickCategory;
    private final Function0 onClickBoardAdd;
    private final Function1 onClickBanner;
    private final Function2 clickListener;
    /**
     * Holds the last non-null banner passed to appendFeeds; a later null banner keeps this one, so
     * the banner row stays empty only until a banner first arrives.
     */
    private BannerViewDTO banner;
    /**
     * Set by markReset; the next appendFeeds clears feeds before adding, so a reload replaces the
     * list in one refresh instead of emptying it first.
     */
    private boolean resetPending;
    private List feeds;
    /**
     * Snapshots of reported ids from AppPref, checked in getItemViewType to turn a row into the
     * blocked type 3.
     */
    private Set meetBlockedIds;
    private Set boardBlockedIds;
    /**
     * Once hideCountViews sets this it stays true, and bind then hides the label views of meet,
     * closed and board rows.
     */
    private boolean hideCounts;
    /**
     * Loaded once from the feedHeaderTitleArray resource; the sub-header row shows a random entry
     * on each bind.
     */
    private final String[] headerTitles;
    /**
     * These three callbacks stay null under the five-argument constructor; a null
     * onClickFeedCategory removes the category row and changes the offset of every feed index.
     */
    private Function1 onClickFeedCategory;
    private Function0 onClickAddMeet;
    private Function1 onClickTodayMeet;
    /**
     * Both start null and are filled by setFeedCategories and setTodayMeets; a null or empty
     * todayMeets drops the today-meets row.
     */
    private List feedCategories;
    private List todayMeets;

    /**
     * Rejects null arguments, starts with an empty mutable feed list, and leaves the category and
     * today-meet callbacks null, so no category row is shown.
     */
    public FeedAdapter(Context context, Function1 onClickCategory, Function0 onClickBoardAdd, Function1 onClickBanner, Function2 clickListener) {
        super();

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onClickCategory, "onClickCategory");
        Intrinsics.checkNotNullParameter(onClickBoardAdd, "onClickBoardAdd");
        Intrinsics.checkNotNullParameter(onClickBanner, "onClickBanner");
        Intrinsics.checkNotNullParameter(clickListener, "clickListener");

        this.context = context;
        this.onClickCategory = onClickCategory;
        this.onClickBoardAdd = onClickBoardAdd;
        this.onClickBanner = onClickBanner;
        this.clickListener = clickListener;
        this.feeds = (List)(new ArrayList());
        String[] titles = context.getResources().getStringArray(R.array.feedHeaderTitleArray);
        Intrinsics.checkNotNullExpressionValue(titles, "context.resources.getStr….feed_header_title_array)");
        this.headerTitles = titles;
        AppPref pref = AppPref.instance;
        this.boardBlockedIds = pref.getReportingBoardIds();
        this.meetBlockedIds = pref.getReportingMeetIds();
    }

    /**
     * Runs the base constructor first, so the titles and blocked ids are loaded, then stores the
     * callbacks that enable the category row and the today-meets holder.
     */
    public FeedAdapter(Context context, Function1 onClickCategory, Function0 onClickBoardAdd, Function1 onClickBanner, Function2 clickListener, Function1 onClickFeedCategory, Function0 onClickAddMeet, Function1 onClickTodayMeet) {
        this(context, onClickCategory, onClickBoardAdd, onClickBanner, clickListener);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onClickCategory, "onClickCategory");
        Intrinsics.checkNotNullParameter(onClickBoardAdd, "onClickBoardAdd");
        Intrinsics.checkNotNullParameter(onClickBanner, "onClickBanner");
        Intrinsics.checkNotNullParameter(clickListener, "clickListener");
        Intrinsics.checkNotNullParameter(onClickFeedCategory, "onClickFeedCategory");
        Intrinsics.checkNotNullParameter(onClickAddMeet, "onClickAddMeet");
        Intrinsics.checkNotNullParameter(onClickTodayMeet, "onClickTodayMeet");
        this.onClickFeedCategory = onClickFeedCategory;
        this.onClickAddMeet = onClickAddMeet;
        this.onClickTodayMeet = onClickTodayMeet;
    }

    /**
     * Row tap handlers: each forwards the bound index and its Feed to clickListener, so the caller
     * decides what a tap on a board or meet row does.
     */
    private static final void onMeetDetailClick(FeedAdapter adapter, int index, Feed data, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(data, "$data");
        adapter.clickListener.invoke(index, data);
    }

    private static final void onBoardClick(FeedAdapter adapter, int index, Feed data, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(data, "$data");
        adapter.clickListener.invoke(index, data);
    }

    /**
     * Hands the banner captured at bind time to onClickBanner.
     */
    private static final void onBannerClick(FeedAdapter adapter, BannerViewDTO bannerViewDTO, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(bannerViewDTO, "$bannerViewDTO");
        adapter.onClickBanner.invoke(bannerViewDTO);
    }

    private static final void onMeetClick(FeedAdapter adapter, int index, Feed data, View v) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(data, "$data");
        adapter.clickListener.invoke(index, data);
    }

    /**
     * Logs the board_qbtn analytics event first, then calls onClickBoardAdd.
     */
    private static final void onAddBoardClick(FeedAdapter adapter, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        AnalyticsUtils.instance.logEvent("board_qbtn");
        adapter.onClickBoardAdd.invoke();
    }

    /**
     * Adds feedList to the end of feeds, clearing it first if markReset was called since the last
     * append. For example, with 20 feeds shown, markReset followed by appendFeeds(null, 10 items)
     * leaves 10 feeds and keeps the old banner.
     */
    public final void appendFeeds(BannerViewDTO banner, List feedList) {
        Intrinsics.checkNotNullParameter(feedList, "feedList");
        if (this.resetPending) {
            this.feeds.clear();
            this.resetPending = false;
        }

        this.feeds.addAll(feedList);
        if (banner != null) {
            this.banner = banner;
        }

        // A full refresh is used because a reset can shrink the list, so any position after the
        // header rows may change.
        this.notifyDataSetChanged();
    }

    /**
     * Defers the clear to the next appendFeeds, so the current rows stay visible until new data
     * arrives.
     */
    public final void markReset() {
        this.resetPending = true;
    }

    @Override
    public int getItemCount() {
        // Four extra rows are banner, categories, today meets and footer. Three extra rows are
        // banner, categories and footer; two without a category listener. For example, 10 feeds
        // with a category listener and 3 today meets gives 14 rows.
        return this.onClickFeedCategory != null && this.todayMeets != null && !((Collection)this.todayMeets).isEmpty() ? this.feeds.size() + 4 : this.feeds.size() + (this.onClickFeedCategory != null ? 3 : 2);
    }

    /**
     * View types: 7 banner, 8 category list, 9 today meets, 5 footer, 0 open board, 1 open meet, 2
     * closed item, 3 blocked or reported item. The checks run from the top rows down, so a
     * position is a feed row only when it matches no header row and is not the last one.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 7;
        } else if (position == 1 && this.onClickFeedCategory != null) {
            return 8;
        } else {
            // Position 2 is the today-meets row whenever that list is non-empty; otherwise it
            // falls through to the footer or a feed row.
            if (position == 2) {
                List meets = this.todayMeets;
                if (meets != null && !((Collection)meets).isEmpty()) {
                    return 9;
                }
            }

            // The footer check comes before the index math, so the last position never reads from
            // feeds; with no category listener, no today meets and zero feeds, the count is 2 and
            // position 1 is the footer.
            if (this.getItemCount() - 1 == position) {
                return 5;
            } else {
                // Same offsets as toFeedIndex: 3 header rows with today meets, 2 with only the
                // category row, 1 with the banner alone.
                int index;
                List meets = this.todayMeets;
                if (meets != null && !((Collection)meets).isEmpty()) {
                    index = position - 3;
                } else if (this.onClickFeedCategory != null) {
                    index = position - 2;
                } else {
                    index = position - 1;
                }

                // Feed type 0 is a board and any other type is read as a meet; a blocked id wins
                // over the reported flag, which wins over the closed flag.
                if (((Feed)this.feeds.get(index)).getType() == 0) {
                    boolean flagged;
                    if (CollectionsKt.contains((Iterable)this.boardBlockedIds, ((Feed)this.feeds.get(index)).getBoard().getId())) {
                        return 3;
                    } else {
                        flagged = ((Feed)this.feeds.get(index)).getBoard().isReport();
                        if (flagged) {
                            return 3;
                        } else {
                            flagged = ((Feed)this.feeds.get(index)).getBoard().isClose();
                            return flagged ? 2 : 0;
                        }
                    }
                } else if (CollectionsKt.contains((Iterable)this.meetBlockedIds, ((Feed)this.feeds.get(index)).getMeet().getId())) {
                    return 3;
                } else {
                    boolean flagged = ((Feed)this.feeds.get(index)).getMeet().isReport();
                    if (flagged) {
                        return 3;
                    } else {
                        flagged = ((Feed)this.feeds.get(index)).getMeet().isClose();
                        return flagged ? 2 : 1;
                    }
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy; changes made through it show only after the next
     * notify call.
     */
    public final List getFeeds() {
        return this.feeds;
    }

    public final Function1 getOnClickCategory() {
        return this.onClickCategory;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        ContainerViewHolder viewHolder;
        // Types 4, 5 and any unknown value get a footer holder.
        switch(viewType) {
            case 0:
                viewHolder = new BoardHolder(parent);
                break;
            case 1:
                viewHolder = new MeetItemViewHolder(parent);
                break;
            case 2:
                viewHolder = new SheetCloseViewHolder(parent);
                break;
            case 3:
                viewHolder = new MeetBlockViewHolder(parent);
                break;
            case 4:
            case 5:
            default:
                viewHolder = new FooterViewHolder(parent);
                break;
            case 6:
                viewHolder = new SubHeaderViewHolder(parent);
                break;
            case 7:
                viewHolder = new BannerHolder(parent);
                break;
            // Without a category listener the holder gets the no-op EmptyFeedCategoryListener and
            // setupRecyclerView is not called.
            case 8: {
                Function1 listener = this.onClickFeedCategory;
                if (listener != null) {
                    CategoryListViewHolder categoryHolder = new CategoryListViewHolder(parent, listener);
                    categoryHolder.setupRecyclerView();
                    return categoryHolder;
                }
                return new CategoryListViewHolder(parent, EmptyFeedCategoryListener.instance);
            }
            // Requires the eight-argument constructor: checkNotNull throws if onClickAddMeet or
            // onClickTodayMeet is null.
            case 9: {
                Function0 addMeet = this.onClickAddMeet;
                Intrinsics.checkNotNull(addMeet);
                Function1 todayMeet = this.onClickTodayMeet;
                Intrinsics.checkNotNull(todayMeet);
                MeetListHolder meetListHolder = new MeetListHolder(parent, addMeet, todayMeet);
                meetListHolder.setupRecycler();
                return meetListHolder;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The feed index is computed for every holder; header holders ignore it, and for them it
        // can be negative, e.g. position 0 with today meets gives -3.
        int index = this.toFeedIndex(position);
        if (holder instanceof MeetListHolder) {
            List meets = this.todayMeets;
            if (meets != null) {
                ((MeetListHolder)holder).submitMeets(meets);
            }
        } else if (holder instanceof CategoryListViewHolder) {
            List categories = this.feedCategories;
            if (categories != null) {
                ((CategoryListViewHolder)holder).setCategories(categories);
            }
        } else if (holder instanceof BannerHolder) {
            // Glide loads the banner through an authorized request built by SisApp, shows a
            // placeholder while loading, cross-fades in and center-crops; the click listener
            // forwards this same banner object.
            BannerViewDTO banner = this.banner;
            if (banner != null) {
                BannerHolder bannerHolder = (BannerHolder)holder;
                Glide.with(((ImageView)bannerHolder.findCachedView(R.id.bannerImage)).getContext())
                        .load(SisApp.Companion.createAuthorizedRequest(banner.getImageUrl()))
                        .placeholder(ContextCompat.getDrawable(this.context, R.drawable.banner_placeholder))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .centerCrop()
                        .into((ImageView)bannerHolder.findCachedView(R.id.bannerImage));
                ((ImageView)bannerHolder.findCachedView(R.id.bannerImage)).setOnClickListener(view -> onBannerClick(this, banner, view));
            }

            ((ImageView)((BannerHolder)holder).findCachedView(R.id.bannerImage)).setClipToOutline(true);
        } else {
            if (holder instanceof SubHeaderViewHolder) {
                // picks one of the emoji_1 .. emoji_6 drawables at random
                int imgIdx = ((Number) CollectionsKt.random(CollectionsKt.toList(new IntRange(1, 6)), Random.Default)).intValue();
                // The drawable id is looked up by name in the app package on each bind, so the
                // emoji can change whenever the row is rebound.
                int img = holder.itemView.getContext().getResources().getIdentifier("emoji_" + imgIdx, "drawable", holder.itemView.getContext().getPackageName());
                ((ImageView)holder.itemView.findViewById(R.id.emojiImage)).setImageResource(img);

                ((RecyclerView) holder.itemView.findViewById(R.id.meetCategoryList)).hasFixedSize();
                ((RecyclerView) holder.itemView.findViewById(R.id.meetCategoryList)).setLayoutManager((new LinearLayoutManager(context, 0, false)));

                // Adapts a MeetCategory click into the adapter's onClickCategory, read through the
                // getter at click time.
                final class CategoryClickListener extends Lambda implements Function1 {
                    CategoryClickListener() {
                        super(1);
                    }

                    public final void handleCategory(MeetCategory data) {
                        Intrinsics.checkNotNullParameter(data, "data");
                        FeedAdapter.this.getOnClickCategory()
                                .invoke(data);
                    }

                    @Override
                    public Object invoke(Object p1) {
                        handleCategory((MeetCategory) p1);
                        return Unit.INSTANCE;
                    }
                }
                ((RecyclerView)holder.itemView.findViewById(R.id.meetCategoryList)).setAdapter(new MeetCategoryAdapter(this.context, MeetCategory.values(), new CategoryClickListener()));

                Button addButton = (Button)holder.itemView.findViewById(R.id.addBoardButton);
                addButton.setOnClickListener(view -> onAddBoardClick(this, view));
                TextView titleView = (TextView)holder.itemView.findViewById(R.id.headerTitle);
                // A random header title is drawn on each bind.
                titleView.setText(ArraysKt.random(this.headerTitles, Random.Default));
            } else if (holder instanceof MeetItemViewHolder) {
                Feed data = (Feed)this.feeds.get(index);
                MeetItemViewHolder meetHolder = (MeetItemViewHolder)holder;
                // The label is only hidden, never shown again, because hideCounts cannot be unset.
                if (this.hideCounts) {
                    ((TextView)meetHolder.itemView.findViewById(R.id.meetItemLabel)).setVisibility(View.GONE);
                }

                TextView infoView = (EmojiTextView)meetHolder.itemView.findViewById(R.id.meetInfo);
                Meet meet = data.getMeet();
                // A meet row needs a non-null meet; checkNotNull throws otherwise.
                Intrinsics.checkNotNull(meet);
                infoView.setText(meet.getInfo());
                TextView titleView = (EmojiTextView)meetHolder.itemView.findViewById(R.id.meetTitle);
                meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                titleView.setText(meet.getTitle());
                meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                // Both branches set visibility because a recycled holder keeps the state of the
                // meet it showed before.
                if (meet.isToday()) {
                    ((TextView)meetHolder.itemView.findViewById(R.id.todayLabel)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView)meetHolder.itemView.findViewById(R.id.todayLabel)).setVisibility(View.GONE);
                }

                // The lambda captures index and data at bind time, so a tap reports the values
                // from the last bind until the row is rebound.
                meetHolder.itemView.setOnClickListener(view -> onMeetClick(this, index, data, view));
            } else if (holder instanceof SheetCloseViewHolder) {
                Feed data = (Feed)this.feeds.get(index);
                SheetCloseViewHolder closeHolder = (SheetCloseViewHolder)holder;
                if (this.hideCounts) {
                    ((TextView)closeHolder.itemView.findViewById(R.id.closedMeetLabel)).setVisibility(View.GONE);
                }

                TextView infoView = (EmojiTextView)closeHolder.itemView.findViewById(R.id.closedMeetInfo);
                // Builds time / place / category; a null time or category is appended by
                // StringBuilder as the text null.
                StringBuilder infoBuilder = new StringBuilder();
                Meet meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                MeetTime time = meet.getTime();
                infoBuilder = infoBuilder.append(time != null ? time.getText() : null).append(" / ");
                meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                infoBuilder = infoBuilder.append(meet.getPlace()).append(" / ");
                meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                MeetCategory category = meet.getCategory();
                infoView.setText(infoBuilder.append(category != null ? category.getCategoryName() : null).toString());
                TextView writerView = (EmojiTextView)closeHolder.itemView.findViewById(R.id.closedMeetWriter);
                StringBuilder writerBuilder = new StringBuilder();
                meet = data.getMeet();
                Intrinsics.checkNotNull(meet);
                User user = meet.getUser();
                // The writer line is nickname · relative time; createOn must be non-null or
                // checkNotNull throws.
                writerBuilder = writerBuilder.append(user != null ? user.getNickname() : null).append(" · ");
                DateUtils dateUtils = DateUtils.instance;
                Meet createdMeet = data.getMeet();
                Intrinsics.checkNotNull(createdMeet);
                Long createOn = createdMeet.getCreateOn();
                Intrinsics.checkNotNull(createOn);
                writerView.setText(writerBuilder.append(dateUtils.formatRelativeTime(createOn.longValue())).toString());
                closeHolder.itemView.setOnClickListener(view -> onMeetDetailClick(this, index, data, view));
            } else if (holder instanceof MeetBlockViewHolder) {
                // A blocked row binds no data and no click listener; its layout alone is shown.
                Feed data = (Feed)this.feeds.get(index);
                MeetBlockViewHolder blockHolder = (MeetBlockViewHolder)holder;
            } else if (holder instanceof BoardHolder) {
                Feed data = (Feed)this.feeds.get(index);
                BoardHolder boardHolder = (BoardHolder)holder;
                if (this.hideCounts) {
                    ((TextView)boardHolder.itemView.findViewById(R.id.boardCategory)).setVisibility(View.GONE);
                }

                // categoryName falls back to null when the board or its category data is missing,
                // which clears the text.
                TextView categoryView = (TextView)boardHolder.itemView.findViewById(R.id.boardCategory);
                Board board = data.getBoard();
                FeedCategory categoryData;
                String categoryName;
                if (board != null && (categoryData = board.getCategoryData()) != null) {
                    categoryName = categoryData.getName();
                } else {
                    categoryName = null;
                }
                categoryView.setText(categoryName);
                board = data.getBoard();
                if (board != null) {
                    TextView titleView;
                    String title;
                    // Boards with an image get their title wrapped by the holder's
                    // createSpannedText; a null title clears the text in both branches.
                    if (board.getHasImage()) {
                        titleView = (EmojiTextView)boardHolder.itemView.findViewById(R.id.boardTitle);
                        title = board.getTitle();
                        titleView.setText(title != null ? boardHolder.createSpannedText(title) : null);
                    } else {
                        titleView = (EmojiTextView)boardHolder.itemView.findViewById(R.id.boardTitle);
                        title = board.getTitle();
                        titleView.setText(title);
                    }
                }

                TextView infoView = (TextView)boardHolder.itemView.findViewById(R.id.boardInfo);
                // Fills the boardInfo format with four values in order: the nickname (with the
                // nicknamePrivate string passed to getNickname), the relative creation time, the
                // recommend count and the comment count; the board and its createOn must be
                // non-null.
                String format = this.context.getString(R.string.boardInfo);
                Intrinsics.checkNotNullExpressionValue(format, "context.getString(R.string.board_info)");
                Object[] args = new Object[4];
                Board infoBoard = data.getBoard();
                Intrinsics.checkNotNull(infoBoard);
                String privateNickname = this.context.getString(R.string.nicknamePrivate);
                args[0] = infoBoard.getNickname(privateNickname);
                DateUtils dateUtils = DateUtils.instance;
                infoBoard = data.getBoard();
                Intrinsics.checkNotNull(infoBoard);
                Long createOn = infoBoard.getCreateOn();
                Intrinsics.checkNotNull(createOn);
                args[1] = dateUtils.formatRelativeTime(createOn);
                infoBoard = data.getBoard();
                Intrinsics.checkNotNull(infoBoard);
                args[2] = infoBoard.getRecommendCount();
                infoBoard = data.getBoard();
                Intrinsics.checkNotNull(infoBoard);
                args[3] = infoBoard.getCommentCount();

                // Arrays.copyOf hands a copy of the four arguments to the varargs parameter.
                String info = String.format(format, Arrays.copyOf(args, 4));
                Intrinsics.checkNotNullExpressionValue(info, "format(format, *args)");
                infoView.setText(info);
                boardHolder.itemView.setOnClickListener(view -> onBoardClick(this, index, data, view));
            }
        }

    }

    // Maps an adapter position to an index in the feed list, skipping the header rows.
    private final int toFeedIndex(int position) {
        // Example: position 5 gives 2 with today meets, 3 with only the category listener, and 4
        // with neither.
        List meets = this.todayMeets;
        if (meets == null || meets.isEmpty()) {
            if (this.onClickFeedCategory != null) {
                --position;
            }

            --position;
        } else {
            position += -3;
        }

        return position;
    }

    /**
     * Position -1 is RecyclerView's no-position value and is ignored; otherwise both blocked-id
     * sets are read again from AppPref and only that row is redrawn, so getItemViewType can switch
     * it to the blocked type.
     */
    public final void refreshBlocked(int position) {
        if (position != -1) {
            AppPref pref = AppPref.instance;
            this.boardBlockedIds = pref.getReportingBoardIds();
            this.meetBlockedIds = pref.getReportingMeetIds();
            this.notifyItemChanged(position);
        }
    }

    public final void hideCountViews() {
        this.hideCounts = true;
    }

    /**
     * Replaces the category list and refreshes every row; the category holder receives the list on
     * its next bind.
     */
    public final void setFeedCategories(List feedCategoryList) {
        Intrinsics.checkNotNullParameter(feedCategoryList, "feedCategoryList");
        this.feedCategories = feedCategoryList;
        this.notifyDataSetChanged();
    }

    /**
     * An empty list removes the today-meets row and changes the feed offset, which is why every
     * row is refreshed.
     */
    public final void setTodayMeets(List todayMeetList) {
        Intrinsics.checkNotNullParameter(todayMeetList, "todayMeetList");
        this.todayMeets = todayMeetList;
        this.notifyDataSetChanged();
    }

    /**
     * Horizontal list of meet categories shown inside the sub-header row; each tap passes its
     * MeetCategory to clickListener.
     */
    private static final class MeetCategoryAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final MeetCategory[] categories;
        private final Function1 clickListener;

        public MeetCategoryAdapter(Context context, MeetCategory[] list, Function1 clickListener) {
            super();
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(list, "list");
            Intrinsics.checkNotNullParameter(clickListener, "clickListener");
            this.context = context;
            this.categories = list;
            this.clickListener = clickListener;
        }

        @Override
        public FeedAdapter.AddMeetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            return new FeedAdapter.AddMeetViewHolder(parent);
        }

        public void bind(FeedAdapter.AddMeetViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            MeetCategory category = this.categories[position];
            // the first and last items get extra outer padding
            if (position == 0) {
                // Values are raw pixels. With 5 categories, position 0 gets 50 on the left,
                // position 4 gets 50 on the right, and positions 1 to 3 get 6 on both sides; a
                // single category gets only the left inset, because the first check wins.
                holder.itemView.setPadding(50, 0, 6, 0);
            } else if (position == this.categories.length - 1) {
                holder.itemView.setPadding(6, 0, 50, 0);
            } else {
                holder.itemView.setPadding(6, 0, 6, 0);
            }

            // A fresh background drawable is fetched on each bind, and the image is clipped to its
            // outline.
            Drawable bgCircle = this.context.getDrawable(R.drawable.category_background);
            ImageView categoryImage = (ImageView)holder.itemView.findViewById(R.id.categoryImage);
            categoryImage.setBackground(bgCircle);
            categoryImage.setClipToOutline(true);
            categoryImage.setImageResource(category.getBgRes());
            ((TextView)holder.itemView.findViewById(R.id.categoryName))
                    .setText((CharSequence)category.getCategoryName());

            holder.itemView.setOnClickListener(view -> onCategoryClick(this, category, view));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((FeedAdapter.AddMeetViewHolder)holder, position);
        }

        private static final void onCategoryClick(FeedAdapter.MeetCategoryAdapter adapter, MeetCategory data, View it) {
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(data, "$data");
            adapter.clickListener.invoke(data);
        }

        @Override
        public int getItemCount() {
            return this.categories.length;
        }
    }

    /**
     * Cell holder for one category, inflated from meet_add_item without attaching it to the
     * parent.
     */
    private static final class AddMeetViewHolder extends ContainerViewHolder {

        public AddMeetViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_add_item, parent, false));
            Intrinsics.checkNotNullParameter(parent, "parent");
        }
    }

    /**
     * Holds no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
