/*
 * One entry of a mixed feed that holds either a board post or a meet, chosen by type, and sorts
 * newest first by that item's creation time.
 */
package com.dormetro.android.data;

import java.io.Serializable;

public final class Feed implements Serializable, Comparable<Feed> {

    private int type;     // 0: board, otherwise meet

    private Board board;
    private Meet meet;

    //type이 board면 board만, type이 meet이면 meet만 사용

    public Feed(int type, Board board, Meet meet) {
        this.type = type;
        this.board = board;
        this.meet = meet;
    }

    private final long getItemTimestamp(Feed item){
        // Any nonzero type reads from meet, so the object that matches the type must be non-null.
        return (Long) ((item.type == 0) ? item.board.getCreateOn(): item.meet.getCreateOn());
    }

    public final Board getBoard() {
        return board;
    }

    public final Meet getMeet() {
        return meet;
    }

    public final int getType() {
        return type;
    }

    public final void setBoard(Board board) {
        this.board = board;
    }

    public final void setMeet(Meet meet) {
        this.meet = meet;
    }

    public final void setType(int type) {
        this.type = type;
    }

    @Override
    public int compareTo(Feed o) {
        long thisTime = getItemTimestamp(this);
        long otherTime = getItemTimestamp(o);

        // Descending order: a creation time of 500 against 300 gives -1, which puts this feed
        // ahead.
        return  (thisTime > otherTime ) ? -1 : (thisTime < otherTime) ? 1 : 0;
    }

}
