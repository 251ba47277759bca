/*
 * Shows a horizontal list of meet cards that starts with one "add" card. Each card below it is
 * tinted from a palette that is shuffled whenever a new list arrives. Position 0 opens the add
 * action. Any other position maps to meets at index position minus one and passes that meet to the
 * item callback.
 */
package app.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.android.data.Meet;

import app.ui.ColorResolver;

import com.dormetro.android.R;
import com.dormetro.android.R;
import com.dormetro.android.R;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MeetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Function0<Unit> addClickListener;
    private final Function1<? super Meet, Unit> itemClickListener;
    /**
     * The palette is resolved from ten color resources once in the constructor.
     */
    private final List<Integer> colors;
    private List<Meet> meets;

    /**
     * Binds no data. The adapter only attaches a click listener to it.
     */
    public static final class AddMeetViewHolder extends RecyclerView.ViewHolder {
        public AddMeetViewHolder(View view) {
            super(view);
        }
    }

    public static final class MeetViewHolder extends RecyclerView.ViewHolder {
        private final TextView infoView;
        private final TextView titleView;

        public MeetViewHolder(View view) {
            super(view);
            View titleTextView = view.findViewById(R.id.tvTitle);
            this.titleView = (TextView) titleTextView;
            View infoTextView = view.findViewById(R.id.tvInfo);
            this.infoView = (TextView) infoTextView;
        }

        public final void bind(Meet meet, int color) {
            this.itemView.setBackgroundTintList(ColorStateList.valueOf(color));
            this.titleView.setText(meet.getTitle());
            this.infoView.setText(meet.getInfo());
        }
    }

    public MeetAdapter(Context context, Function0<Unit> addItemClick, Function1<? super Meet, Unit> itemClick) {
        this.addClickListener = addItemClick;
        this.itemClickListener = itemClick;
        this.colors = kotlin.collections.CollectionsKt.listOf(new Integer[]{ColorResolver.resolveColor(context, R.color.meet_orange), ColorResolver.resolveColor(context, R.color.meet_deep_green), ColorResolver.resolveColor(context, R.color.meet_navy), ColorResolver.resolveColor(context, R.color.meet_red), ColorResolver.resolveColor(context, R.color.meet_green), ColorResolver.resolveColor(context, R.color.meet_blue), ColorResolver.resolveColor(context, R.color.meet_pink), ColorResolver.resolveColor(context, R.color.meet_sit_green), ColorResolver.resolveColor(context, R.color.meet_sapphire), ColorResolver.resolveColor(context, R.color.meet_purple)});
    }

    /**
     * Shuffles in place, so every setMeets call gives the cards a new color order.
     */
    private final void shuffleColors() {
        Collections.shuffle(this.colors);
    }

    private static final void handleAddClick(MeetAdapter meetAdapter, View view) {
        meetAdapter.addClickListener.invoke();
    }

    private static final void handleMeetClick(MeetAdapter meetAdapter, int i, View view) {
        // Reads meets when the tap happens, using the index captured at bind time.
        meetAdapter.itemClickListener.invoke(meetAdapter.meets.get(i));
    }

    public final void setMeets(List<Meet> list) {
        this.meets = list;
        shuffleColors();
        notifyDataSetChanged();
    }

    // Position 0 is always the "add" card.
    @Override
    public int getItemCount() {
        List<Meet> list = this.meets;
        // With a null list the count is 1, so the add card is still laid out.
        return (list != null ? list.size() : 0) + 1;
    }

    @Override
    public int getItemViewType(int i) {
        return i == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        List<Meet> list = this.meets;
        // If meets is null, nothing is bound, and the add card gets no click listener.
        if (list != null) {
            if (i == 0) {
                holder.itemView.setOnClickListener(view -> handleAddClick(this, view));
                return;
            }
            MeetViewHolder meetViewHolder = (MeetViewHolder) holder;
            // Position 3 binds meets[2] and uses colors[2].
            int meetIndex = i - 1;
            // The index wraps at 9, so meetIndex 9 uses colors[0] and meetIndex 10 uses colors[1].
            meetViewHolder.bind(list.get(meetIndex), this.colors.get(meetIndex % 9).intValue());
            holder.itemView.setOnClickListener(view -> handleMeetClick(this, meetIndex, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The view type from getItemViewType is 0 only for position 0, which is the add card.
        if (i == 0) {
            View addView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meet_add, parent, false);
            return new AddMeetViewHolder(addView);
        }
        View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meet_card, parent, false);
        return new MeetViewHolder(cardView);
    }
}
