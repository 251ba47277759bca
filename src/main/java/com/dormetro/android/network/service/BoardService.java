/*
 * Declares the Retrofit endpoints behind the feed: categories, the home, hot and per-category
 * lists, a post's detail, writing, editing and deleting posts and comments, bookmarks, activity
 * reports, search, and the user's own posts and comments. Each returns an RxJava Observable of the
 * parsed response. Posts and comments go as JSON bodies, while activity is form-encoded.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.data.Board;
import com.dormetro.android.data.Comment;
import com.dormetro.android.enumtype.BoardActivityType;
import com.dormetro.android.enumtype.BoardItemType;
import com.dormetro.android.enumtype.HelpType;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.BoardResponse;
import com.dormetro.android.network.data.response.FeedCategoryResponse;
import com.dormetro.android.network.data.response.ListResponse;
import com.dormetro.android.network.data.response.MyListResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Posts, comments, likes, reports and bookmarks. Lists page by the last id seen (0 = first page).
 * The comment edits' view flag picks the answer: 0 the whole post, 1 the edited comment's thread.
 */
public interface BoardService {
    @GET("v1/board/category")
    Observable<FeedCategoryResponse> getFeedAllCategory();

    @GET("v1/board/home")
    Observable<BoardResponse> getListHome(@Query("lastId") long lastBoardId, @Query("size") int size);

    @GET("v1/board/hot")
    Observable<BoardResponse> getListHot(@Query("lastId") long lastBoardId, @Query("size") int size);

    /**
     * Retrofit leaves out a null query value, so a null categoryCode sends no category parameter
     * at all.
     */
    @GET("v1/board/list")
    Observable<BoardResponse> getList(@Query("lastId") long lastBoardId, @Query("category") String categoryCode,
            @Query("size") int size);

    /**
     * The id is put into the path, so an id of 42 requests v1/board/42.
     */
    @GET("v1/board/{id}")
    Observable<BoardResponse> detail(@Path("id") long boardId);

    /**
     * write and update send the same Board as JSON and differ only by POST versus PUT. The post to
     * change is named only inside the body.
     */
    @POST("v1/board")
    Observable<BoardResponse> write(@Body Board board);

    @PUT("v1/board")
    Observable<BoardResponse> update(@Body Board board);

    @DELETE("v1/board/{id}")
    Observable<BaseResponse> delete(@Path("id") long boardId);

    /**
     * Bookmarking uses one path, with POST to add and DELETE to remove.
     */
    @POST("v1/board/{id}/bookmark")
    Observable<BaseResponse> registerBookmarks(@Path("id") long boardId);

    @DELETE("v1/board/{id}/bookmark")
    Observable<BaseResponse> unregisterBookmarks(@Path("id") long boardId);

    /**
     * Bookmarks page by page number, unlike the feed lists above.
     */
    @GET("v1/board/bookmarks")
    Observable<BoardResponse> getListBookmarks(@Query("page") int page, @Query("size") int size);

    /**
     * Form-encoded. The enums are sent as their string form, and a null helpType or content is
     * left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/board/activity")
    Observable<BaseResponse> activity(@Field("itemType") BoardItemType itemType, @Field("id") long id,
            @Field("type") BoardActivityType type, @Field("helpType") HelpType helpType,
            @Field("content") String content);

    @POST("v1/board/comment")
    Observable<BoardResponse> commentWrite(@Body Comment comment);

    /**
     * commentUpdate edits a comment and commentReUpdate edits a reply, each on its own path.
     */
    @PUT("v1/board/comment")
    Observable<BoardResponse> commentUpdate(@Query("view") int view, @Body Comment comment);

    @PUT("v1/board/recomment")
    Observable<BoardResponse> commentReUpdate(@Query("view") int view, @Body Comment comment);

    @DELETE("v1/board/comment/{id}")
    Observable<BaseResponse> commentDelete(@Path("id") long commentId);

    @GET("v1/board/comment/{id}")
    Observable<BoardResponse> getCommentList(@Path("id") long commentId);

    @POST("v1/board/recomment")
    Observable<BoardResponse> commentReWrite(@Body Comment comment);

    /**
     * Search pages by page number and size, and answers with a generic ListResponse of Board
     * instead of BoardResponse.
     */
    @GET("v1/board/search")
    Observable<ListResponse<Board>> searchBoard(@Query("text") String text, @Query("page") int page,
            @Query("size") int size);

    /**
     * getMyBoards and getMyComments share MyListResponse and page by the last id.
     */
    @GET("v1/board/my")
    Observable<MyListResponse> getMyBoards(@Query("lastId") long lastId, @Query("size") int size);

    @GET("v1/board/my/comments")
    Observable<MyListResponse> getMyComments(@Query("lastId") long cursorId, @Query("size") int size);
}
