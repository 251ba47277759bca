/*
 * Shows one comment with its replies, loaded by comment id through the board service, and lets the
 * user write replies, edit or delete their own entries, and like, report or start a chat about
 * others' entries. Each server call follows the same path: show a loader or stop the swipe
 * indicator, run the request on the io scheduler, observe on the main thread, then either replace
 * the cached board and rebuild the list through updateCommentViews, or show the server message,
 * with errors passed to handleError. Taps in the list come back through handleCommentAction, which
 * opens one of three option dialogs depending on ownership and on the board's category. Shared
 * state is the cached board, the ids read from the Intent, the report reference fields and the
 * editing flag that guards the modify panel.
 */
package com.dormetro.android.ui.board;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormetro.android.R;
import com.dormetro.android.SisApp;
import com.dormetro.android.data.Board;
import com.dormetro.android.data.Comment;
import com.dormetro.android.enumtype.BoardActivityType;
import com.dormetro.android.enumtype.BoardItemType;
import com.dormetro.android.enumtype.FirebaseAnalyticsParam;
import com.dormetro.android.enumtype.HelpType;
import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.BoardResponse;
import com.dormetro.android.network.service.BoardService;
import com.dormetro.android.ui.setting.SettingActivity;
import com.dormetro.android.utils.AnalyticsUtils;
import com.dormetro.android.utils.AppPref;
import com.dormetro.android.utils.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import app.base.BaseActivity;
import app.comment.CommentAdapter;
import app.dialog.ItemPickerSheet;
import app.dialog.ListDialogFragment;
import app.dialog.TwoButtonDialogFragment;
import app.ui.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A screen Activity for the comment view details page.
 *
 * <p>This Activity displays a comment view</p>
 */
public final class CommentViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Companion holds no state; it is created once here and exists only as a static holder.
   */
  public static final Companion companion = new Companion(null);

  /**
   * Id of the board the comment belongs to, read from the Intent; -1 means the extra was missing.
   * It is copied into new replies and sent with list reports.
   */
  private long boardId = -1;
  /**
   * Id of the comment being viewed, read from the Intent. It drives loadCommentList and becomes
   * the parentId of every reply written here. -1 means missing and blocks both refresh and
   * sending.
   */
  private long commentId = -1;
  /**
   * Set by reportComment to either "recomment" or "comment" and later forwarded by openSettings as
   * reference_info.
   */
  private String referenceType = "";
  /**
   * Id of the entry last chosen for reporting, forwarded by openSettings together with
   * referenceType.
   */
  private long referenceId = -1;
  /**
   * Latest board returned by the server. It is replaced on every successful load, write or edit,
   * and the list is rebuilt from its comments.
   */
  private Board board;
  /**
   * True while the modify panel is open; startModify returns early while it is set, so a second
   * edit cannot replace the first one's confirm listener.
   */
  private boolean editing;

  /**
   * Options dialog for this comment's owner
   */
  private final ListDialogFragment myOptionDialog = new ListDialogFragment("board_list_my_option_item");

  /**
   * Generic options dialog for this comment list
   */
  private final ListDialogFragment optionDialog = new ListDialogFragment("board_list_option_item");

  /**
   * Options dialog for boards in a nickname category
   */
  private final ListDialogFragment nicknameOptionDialog = new ListDialogFragment("board_list_option_item_for_nickname");

  /**
   * Sets up the toolbar, reads the two ids, starts the first load, then wires the input field,
   * keypad watcher and inset padding.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comment_view);

    Toolbar toolbar = findViewById(R.id.toolbar);
    Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
    setupToolbar(toolbar, R.drawable.ic_back);

    ((TextView) findViewById(R.id.tvToolbarTitle)).setText(getString(R.string.comment_view_title));

    // getExtras() is dereferenced directly, so the launching Intent must carry extras. A missing
    // key only yields the -1 default.
    boardId = getIntent().getExtras().getLong("extra_board_id", -1);
    commentId = getIntent().getExtras().getLong("extra_comment_id", -1);

    ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setOnRefreshListener(this);

    ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.swipe_refresh_first, R.color.swipe_refresh_second, R.color.swipe_refresh_third);

    // The load starts before the input listeners are attached; its result arrives later on the
    // main thread, so the order does not affect the views set up below.
    loadCommentList();

    ((TextView) findViewById(R.id.tvSend)).setOnClickListener(v -> CommentViewActivity.submitComment(this, v));

    ((EditText) findViewById(R.id.etComment)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // An empty field hides the send button with INVISIBLE rather than GONE, so the button
        // keeps its place in the layout. Any text makes it visible again. The visibility checks
        // skip redundant updates on every keystroke.
        if (Intrinsics.areEqual(Boolean.valueOf(s != null && s.length() == 0), Boolean.TRUE)) {
          if (((TextView) findViewById(R.id.tvSend)).getVisibility() == View.VISIBLE) {
            ((TextView) findViewById(R.id.tvSend)).setVisibility(View.INVISIBLE);
          }
        } else if (((TextView) findViewById(R.id.tvSend)).getVisibility() != View.VISIBLE) {
          ((TextView) findViewById(R.id.tvSend)).setVisibility(View.VISIBLE);
        }
      }
    });

    ((EditText) findViewById(R.id.etComment)).getViewTreeObserver().addOnGlobalLayoutListener(() -> CommentViewActivity.onKeypadLayoutChanged(this));

    // Inset handling from the base activity; both bottom containers then get the inset padding so
    // the reply field and the modify panel stay clear of system bars.
    setupInsets();

    ConstraintLayout editContainer = findViewById(R.id.editContainer);
    Intrinsics.checkNotNullExpressionValue(editContainer, "editContainer");
    applyInsetsPadding(editContainer);
    ConstraintLayout modifyContainer = findViewById(R.id.modifyContainer);
    Intrinsics.checkNotNullExpressionValue(modifyContainer, "modifyContainer");
    applyInsetsPadding(modifyContainer);
  }

  /**
   * The toolbar's back arrow (android.R.id.home) goes through onBackPressed, so it gets the same
   * unsent-text confirmation as the system back key.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intrinsics.checkNotNullParameter(item, "item");
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Only the reply field is checked; text typed into the modify panel does not trigger the
    // confirmation.
    if (Intrinsics.areEqual(Boolean.valueOf(((EditText) findViewById(R.id.etComment)).getText().length() > 0), Boolean.TRUE)) {
      // The first callback only dismisses the dialog, the second dismisses it and closes the
      // screen. The tag "edit_dialog" is the one both callbacks use to find the fragment again.
      new TwoButtonDialogFragment("",
        "작성중인 대댓글이 있습니다.\n글작성을 취소하고 나가시겠습니까?",
        v -> CommentViewActivity.dismissEditDialog(this, v),
        v -> CommentViewActivity.dismissEditDialogAndFinish(this, v))
        .show(getSupportFragmentManager(), "edit_dialog");
    } else {
      finish();
    }
  }

  /**
   * Loads the comment list for the current comment ID
   */
  private void loadCommentList() {
    // Fetches the comment and its replies by commentId. The same call serves the first load, swipe
    // refresh and the reload after a delete.
    Disposable disposable = SisApp.Companion.getBoardService().getCommentList(commentId)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        response -> CommentViewActivity.onCommentListLoaded(this, response),
        error -> CommentViewActivity.onCommentListError(this, error)
      );
    // Hands the subscription to the base activity's addDisposable, as every request in this class
    // does.
    addDisposable(disposable);
  }

  /**
   * Handles the list response on the main thread: stops the swipe indicator, then either caches
   * the board and rebuilds the views or shows the server message in an alert whose button and
   * dismissal both close the screen.
   */
  private static final void onCommentListLoaded(CommentViewActivity this_, BoardResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");

    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }

    // If the response itself is null, success is null and checkNotNull throws, so the code relies
    // on a non-null response.
    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      this_.board = response.getBoard();
      this_.updateCommentViews();
    } else {
      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);

      this_.showAlertWithCancel(msg,
        v -> CommentViewActivity.closeOnRetry(this_, v),
        dialog -> CommentViewActivity.closeOnDismiss(this_, dialog)
      );
    }
  }

  /**
   * Tied to the alert's button in onCommentListLoaded; it finishes the activity without retrying.
   */
  private static final void closeOnRetry(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.finish();
  }

  /**
   * Tied to the alert's dismissal, so backing out of the failure alert also closes the screen.
   */
  private static final void closeOnDismiss(CommentViewActivity this_, DialogInterface it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.finish();
  }

  /**
   * Network or parse failure for the list load. The indicator is stopped first so a failed
   * pull-to-refresh does not keep spinning. The stack trace is printed only when handleError
   * returns false.
   */
  private static final void onCommentListError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Intrinsics.checkNotNull(error);
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Rebuilds the RecyclerView from the cached board. It does nothing when the board, its comment
   * list, or the list's contents are missing, so an empty result leaves any earlier adapter in
   * place.
   */
  private void showComments() {
    if (this.board != null) {
      Board board = this.board;
      Intrinsics.checkNotNull(board);
      if (board.getComments() != null) {
        Board currentBoard = this.board;
        Intrinsics.checkNotNull(currentBoard);
        List<Comment> comments = currentBoard.getComments();
        Intrinsics.checkNotNull(comments);

        if (!comments.isEmpty()) {

          ((RecyclerView) this.findViewById(R.id.rvComment)).hasFixedSize();

          ((RecyclerView) this.findViewById(R.id.rvComment)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

          RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.rvComment);
          List<Comment> comments_ = this.board != null ? this.board.getComments() : null;
          Intrinsics.checkNotNull(comments_);

          // The adapter's Integer argument is used as an action code, not a row index:
          // handleCommentAction treats 0 as "open options" and 1 as "like".
          Function2<Comment, Integer, Unit> clickListener = (data, position) -> {
            CommentViewActivity.dispatchCommentOption(this, data, position);
            return Unit.INSTANCE;
          };

          // Second adapter callback: forwards a url, index and comment id so that sendReport can
          // post them with this board's id.
          Function3<String, Integer, String, Unit> logSender = (url, postMapIdx, cid) -> {
            CommentViewActivity.dispatchBlt(this, url, postMapIdx, cid);
            return Unit.INSTANCE;
          };

          // A new adapter is created on every rebuild, so notifyDataSetChanged elsewhere acts on
          // the adapter from the latest rebuild.
          recyclerView.setAdapter(new CommentAdapter(1, comments_, clickListener, logSender));
        }
      }
    }
  }

  /**
   * Bridges the adapter callback to the instance method; position here carries the action code.
   */
  private static final void dispatchCommentOption(CommentViewActivity this_, Comment data, int position) {
    this_.handleCommentAction(data, position);
  }

  /**
   * Bridges the adapter's second callback to sendReport.
   */
  private static final void dispatchBlt(CommentViewActivity this_, String url, int postMapIdx, String cid) {
    this_.sendReport(url, postMapIdx, cid);
  }

  /**
   * Starts the modification for comment item
   * @param comment Comment data to modify
   */
  private void startModify(Comment comment) {
    // Ignores the request while another edit is open, so the confirm listener below keeps the
    // comment it was set for.
    if (editing) {
      return;
    }
    // Opens the panel, shows the keyboard and focuses the field before the current text is copied
    // in.
    setModifyMode(true);

    ((EditText) findViewById(R.id.etCommentModify)).setText(comment.getContents());

    ((TextView) findViewById(R.id.tvModifyCancel)).setOnClickListener(v -> CommentViewActivity.cancelModify(this, v));

    ((TextView) findViewById(R.id.tvModifyConfirm)).setOnClickListener(v -> CommentViewActivity.submitModify(comment, this, v));
  }

  /**
   * Entries with a parentId are replies and go to updateRecomment; others go to updateComment.
   * Both read the new text from the modify field.
   */
  private static final void submitModify(Comment $comment, CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter($comment, "$comment");
    Intrinsics.checkNotNullParameter(this_, "this$0");
    if ($comment.getParentId() != null) {
      this_.updateRecomment($comment);
    } else {
      this_.updateComment($comment);
    }
  }

  /**
   * Closes the panel without sending. setModifyMode(false) clears the field, so the next edit
   * starts from the selected comment's text again.
   */
  private static final void cancelModify(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.setModifyMode(false);
  }

  /**
   * Deletes this comment
   * @param comment Comment data to delete
   */
  private void deleteComment(Comment comment) {
    // Shows the loader before the request; both result handlers hide it again.
    showLoading();
    BoardService boardService = SisApp.Companion.getBoardService();
    // The comment id must be set; checkNotNull throws on a null id before any request is made.
    Long id = comment.getId();
    Intrinsics.checkNotNull(id);
    Disposable disposable = boardService.commentDelete(id)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        response -> CommentViewActivity.onCommentDeleted(this, response),
        error -> CommentViewActivity.onCommentDeleteError(this, error)
      );
    addDisposable(disposable);
  }

  /**
   * On success an alert is shown and the list reloads only when its button is pressed. On failure
   * the server message is shown and the list is left as it was.
   */
  private static final void onCommentDeleted(CommentViewActivity this_, BaseResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      this_.showAlertWithListener("삭제되었습니다.", v -> CommentViewActivity.reloadAfterDelete(this_, v));
    } else {
      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);
      this_.showAlert(msg);
    }
  }

  /**
   * Fetches the list again after a delete, replacing the cached board.
   */
  private static final void reloadAfterDelete(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.loadCommentList();
  }

  /**
   * Hides the loader and passes the failure to handleError, printing the trace only when it is not
   * handled.
   */
  private static final void onCommentDeleteError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    Intrinsics.checkNotNull(error);
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Opens the report dialog for this comment
   * @param comment Comment data to report
   */
  private void reportComment(Comment comment) {
    // A parentId marks the entry as a reply. Example: a comment with parentId 42 sets
    // referenceType to "recomment".
    referenceType = comment.getParentId() != null ? "recomment" : "comment";
    // The Long id is unboxed here, so a null id throws.
    referenceId = comment.getId();

    AnalyticsUtils.instance.logEventWithEnterBy("report_board", FirebaseAnalyticsParam.DETAIL.getText());

    // Opens the picker sheet; the stored referenceType and referenceId are what openSettings later
    // sends.
    new ItemPickerSheet().show(getSupportFragmentManager(), "reportDialog");
  }

  /**
   * Sends a RECOMMEND activity for the given item and updates the local count and stored state
   * when it returns.
   */
  private void recommendItem(BoardItemType type, long typeId) {
    AnalyticsUtils.instance.logEvent("board_comment_like");

    showLoading();
    Disposable disposable = SisApp.Companion.getBoardService()
      .activity(type, typeId, BoardActivityType.RECOMMEND, HelpType.HELP_ETC, "")
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        response -> CommentViewActivity.onRecommendDone(this, typeId, response),
        error -> CommentViewActivity.onRecommendError(this, error)
      );
    addDisposable(disposable);
  }

  /**
   * On success the id is recorded in AppPref so likeComment refuses a second like, and the
   * matching comment's count goes up by one locally instead of reloading. Example: a count of 4 on
   * the comment with id 17 becomes 5 when typeId is 17.
   */
  private static final void onRecommendDone(CommentViewActivity this_, long typeId, BaseResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();

    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      AppPref.instance.addCommentRecommend(typeId);

      Board board = this_.board;

      if (board != null) {
        List<Comment> commentList = board.getComments();

        if (commentList != null) {
          for (Comment comment : commentList) {
            Long id = comment.getId();

            // The Long is unboxed only after the null check, so entries without an id are skipped.
            // The loop does not stop at the first match, so every entry with that id is
            // incremented.
            if (id != null && id == typeId) {
              Integer recommendCount = comment.getRecommendCount();
              // A matching comment must carry a recommend count; checkNotNull throws otherwise.
              Intrinsics.checkNotNull(recommendCount);
              comment.setRecommendCount(recommendCount + 1);
            }
          }
        }
      }

      // The adapter exists only if showComments has run with a non-empty list; checkNotNull throws
      // otherwise.
      RecyclerView.Adapter<?> adapter = ((RecyclerView) this_.findViewById(R.id.rvComment)).getAdapter();
      Intrinsics.checkNotNull(adapter);
      adapter.notifyDataSetChanged();
    } else {
      // For result code E1002 the id is still recorded as recommended and the list redrawn, and
      // the server message is then shown as for any failure.
      if (Intrinsics.areEqual(response.getResultCode(), "E1002")) {
        AppPref.instance.addCommentRecommend(typeId);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) this_.findViewById(R.id.rvComment)).getAdapter();
        Intrinsics.checkNotNull(adapter);
        adapter.notifyDataSetChanged();
      }

      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);
      this_.showAlert(msg);
    }
  }

  /**
   * Hides the loader and passes the failure to handleError, printing the trace only when it is not
   * handled.
   */
  private static final void onRecommendError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    Intrinsics.checkNotNull(error);
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Starts a chat with this comment's author
   * @param uid UID of target
   * @param nickname Nickname of target
   */
  private void startChat(String uid, String nickname) {
    // Both values must be non-null and not blank; otherwise nothing happens. The nickname is only
    // checked, and only the uid is passed on.
    if (uid != null && !StringsKt.isBlank(uid) && nickname != null && !StringsKt.isBlank(nickname)) {
      AnalyticsUtils.instance.logEventWithEnterBy("chat", FirebaseAnalyticsParam.BOARD_NICKNAME.getText());

      openChatWithUid(uid);
    }
  }

  /**
   * Sets the reply field's state from the first comment in the list, then rebuilds the list. Once
   * disabled, the field is not enabled again here, even when later data would allow it.
   */
  private void updateCommentViews() {
    Board board = this.board;
    if (board != null) {
      List<Comment> comments = board.getComments();

      if (comments != null && !comments.isEmpty()) {
        // A blocked first comment takes precedence; the empty-contents case is checked only when
        // it is not blocked.
        if (Intrinsics.areEqual(comments.get(0).isBlock(), Boolean.TRUE)) {
          ((EditText) this.findViewById(R.id.etComment)).setEnabled(false);
          ((EditText) this.findViewById(R.id.etComment)).setHint(getString(R.string.comment_block_hint));
        } else if (Intrinsics.areEqual(comments.get(0).getContents(), "")) {
          ((EditText) this.findViewById(R.id.etComment)).setEnabled(false);
          ((EditText) this.findViewById(R.id.etComment)).setHint(getString(R.string.comment_empty_hint));
        }
      }
    }

    this.refreshHints();
    this.showComments();
  }

  /**
   * Opens settings after adding referral information
   * @param middleIdx Index passed to the settings screen as its middle index
   */
  public final void openSettings(int middleIdx) {
    // Settings receives the values stored by reportComment plus the given middle index. If no
    // report was started, referenceType is the initial empty string and referenceId is -1.
    Bundle args = new Bundle();
    args.putInt("extra_type", 3);
    args.putInt("top_idx", 1);
    args.putInt("middle_idx", middleIdx);
    args.putString("reference_info", referenceType);
    args.putLong("reference_id", referenceId);

    Intent intent = new Intent(this, SettingActivity.class);
    intent.putExtras(args);
    startActivity(intent);
  }

  /**
   * A pull without a valid commentId stops the indicator at once and shows an alert whose button
   * closes the screen; otherwise the list is fetched again.
   */
  @Override
  public void onRefresh() {
    if (commentId == -1) {
      ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(false);
      showAlertWithListener("데이터를 새로고칠 수 없습니다", v -> CommentViewActivity.finishOnClick(this, v));
    } else {
      loadCommentList();
    }
  }

  /**
   * Tied to the alert's button in onRefresh; the screen closes because nothing can be reloaded.
   */
  private static final void finishOnClick(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.finish();
  }

  /**
   * Keeps the editing flag and the modify panel's visibility in step. Turning it off also clears
   * the field and hides the keyboard, which every successful edit relies on.
   */
  private void setModifyMode(boolean isEnabled) {
    if (isEnabled) {
      editing = true;
      ((ConstraintLayout) findViewById(R.id.modifyContainer)).setVisibility(View.VISIBLE);

      EditText editText = (EditText) findViewById(R.id.etCommentModify);
      Intrinsics.checkNotNullExpressionValue(editText, "etCommentModify");

      // The keyboard is shown before focus is requested on the same field.
      KeyboardUtils.showKeyboard(editText);

      ((EditText) findViewById(R.id.etCommentModify)).requestFocus();
    } else {
      editing = false;
      ((ConstraintLayout) findViewById(R.id.modifyContainer)).setVisibility(View.GONE);
      ((EditText) findViewById(R.id.etCommentModify)).setText("");

      EditText editText = (EditText) findViewById(R.id.etCommentModify);
      Intrinsics.checkNotNullExpressionValue(editText, "etCommentModify");

      KeyboardUtils.hideKeyboard(editText);
    }
  }

  /**
   * Finds the dialog by the tag used in onBackPressed; the instanceof check skips any other
   * fragment with that tag.
   */
  private static final void dismissEditDialog(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Fragment fragment = this_.getSupportFragmentManager().findFragmentByTag("edit_dialog");
    if (fragment != null && fragment instanceof TwoButtonDialogFragment) {
      ((TwoButtonDialogFragment) fragment).dismiss();
    }
  }

  /**
   * Dismisses the confirmation first so it does not outlive the activity, then finishes.
   */
  private static final void dismissEditDialogAndFinish(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Fragment fragment = this_.getSupportFragmentManager().findFragmentByTag("edit_dialog");
    if (fragment != null && fragment instanceof TwoButtonDialogFragment) {
      ((TwoButtonDialogFragment) fragment).dismiss();
    }
    this_.finish();
  }

  private void refreshHints() { }

  /**
   * mode is the action code from the adapter: 0 opens the options dialog for the comment, 1 tries
   * to like it.
   */
  private void handleCommentAction(Comment comment, int mode) {
    switch (mode) {
      case 0:
        showCommentOptions(comment);
        break;
      case 1:
        likeComment(comment);
        break;
      default:
        doNothingForComment(comment);
    }
  }

  private void doNothingForComment(Comment comment) { }

  /**
   * Chooses the dialog: the owner's dialog for own entries, the nickname dialog when the board's
   * category is a nickname one, and the plain options dialog otherwise. The item listener is set
   * again on each show so it acts on this comment.
   */
  private void showCommentOptions(Comment comment) {
    Boolean isMine = comment.isMine();
    // isMine must be set; checkNotNull throws on null.
    Intrinsics.checkNotNull(isMine);

    if (isMine) {
      this.myOptionDialog.show(getSupportFragmentManager(), "MyOptionDialog");
      myOptionDialog.setItemClickListener((parent, view, position, id) -> CommentViewActivity.onMyOptionSelected(this, comment, parent, view, position, id));
    } else {
      // A missing board or category data counts as not a nickname category.
      boolean isNicknameCategory = this.board != null && this.board.getCategoryData() != null && this.board.getCategoryData().isNickname();

      if (isNicknameCategory) {
        this.nicknameOptionDialog.show(getSupportFragmentManager(), "OptionDialog");
        this.nicknameOptionDialog.setItemClickListener((parent, view, position, id) -> CommentViewActivity.onNicknameOptionSelected(this, comment, parent, view, position, id));
      } else {
        this.optionDialog.show(getSupportFragmentManager(), "OptionDialog");
        optionDialog.setItemClickListener((parent, view, position, id) -> CommentViewActivity.onOptionSelected(this, comment, parent, view, position, id));
      }
    }
  }

  /**
   * Owner options: position 0 edits, position 1 deletes; other positions do nothing.
   */
  private static final void onMyOptionSelected(CommentViewActivity this_, Comment $comment, AdapterView parent, View view, int position, long id) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Intrinsics.checkNotNullParameter($comment, "$comment");
    switch (position) {
      case 0:
        this_.startModify($comment);
        break;
      case 1:
        this_.deleteComment($comment);
        break;
    }
  }

  /**
   * Nickname-category options: position 0 starts a chat with the author, position 1 reports; other
   * positions do nothing.
   */
  private static final void onNicknameOptionSelected(CommentViewActivity this_, Comment $comment, AdapterView parent, View view, int position, long id) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Intrinsics.checkNotNullParameter($comment, "$comment");
    switch (position) {
      case 0:
        this_.startChat($comment.getUid(), $comment.getNickname());
        break;
      case 1:
        this_.reportComment($comment);
        break;
    }
  }

  /**
   * Plain options: only position 0 is handled, and it reports.
   */
  private static final void onOptionSelected(CommentViewActivity this_, Comment $comment, AdapterView parent, View view, int position, long id) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Intrinsics.checkNotNullParameter($comment, "$comment");
    switch (position) {
      case 0:
        this_.reportComment($comment);
        break;
    }
  }

  /**
   * Own entries cannot be liked, and an id already stored in AppPref is refused with a toast
   * before any request is made. Only an entry that passes both checks reaches recommendItem as a
   * COMMENT.
   */
  private void likeComment(Comment comment) {
    Boolean isMine = comment.isMine();
    Intrinsics.checkNotNull(isMine);

    if (isMine) {
      showToastDefault("내글은 좋아요 할 수 없습니다.");
    } else {
      AppPref appPref = AppPref.instance;

      Long id = comment.getId();
      Intrinsics.checkNotNull(id);

      if (appPref.isCommentRecommended(id)) {
        showToastDefault("이미 좋아요 하셨습니다.");
      } else {
        BoardItemType type = BoardItemType.COMMENT;

        Long id_ = comment.getId();
        Intrinsics.checkNotNull(id_);

        this.recommendItem(type, id_);
      }
    }
  }

  /**
   * The analytics event is logged before the request, so it records the attempt and not a
   * confirmed write.
   */
  private void writeRecomment(Comment comment) {
    AnalyticsUtils.instance.logEvent("board_recomment_complete");

    EditText editText = (EditText) this.findViewById(R.id.etComment);
    Intrinsics.checkNotNullExpressionValue(editText, "etComment");
    KeyboardUtils.hideKeyboard(editText);
    this.showLoading();

    Disposable disposable = SisApp.Companion.getBoardService().commentReWrite(comment)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        response -> CommentViewActivity.onRecommentWritten(this, response),
        error -> CommentViewActivity.onRecommentWriteError(this, error)
      );
    addDisposable(disposable);
  }

  /**
   * On success the reply field is cleared and the returned board replaces the cache. On failure
   * the typed text stays so it can be sent again.
   */
  private static final void onRecommentWritten(CommentViewActivity this_, BoardResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }

    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      ((EditText) this_.findViewById(R.id.etComment)).setText("");
      this_.board = response.getBoard();
      this_.updateCommentViews();
    } else {
      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);
      this_.showAlert(msg);
    }
  }

  /**
   * Hides the loader and the swipe indicator, then passes the failure to handleError; the reply
   * field keeps its text.
   */
  private static final void onRecommentWriteError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }
    Intrinsics.checkNotNull(error);
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Blank text sends nothing and leaves the panel open. Otherwise the passed comment's contents
   * are set to the trimmed text before the request is sent.
   */
  private void updateComment(Comment comment) {
    Editable text = ((EditText) this.findViewById(R.id.etCommentModify)).getText();
    Intrinsics.checkNotNullExpressionValue(text, "etCommentModify.text");

    if (!StringsKt.isBlank(text)) {
      Editable text_ = ((EditText) this.findViewById(R.id.etCommentModify)).getText();
      Intrinsics.checkNotNullExpressionValue(text_, "etCommentModify.text");
      comment.setContents(StringsKt.trim(text_).toString());

      EditText editText = (EditText) this.findViewById(R.id.etCommentModify);
      Intrinsics.checkNotNullExpressionValue(editText, "etCommentModify");
      KeyboardUtils.hideKeyboard(editText);
      this.showLoading();
      Disposable disposable = SisApp.Companion.getBoardService().commentUpdate(1, comment)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          response -> CommentViewActivity.onCommentUpdated(this, response),
          error -> CommentViewActivity.onCommentUpdateError(this, error)
        );
      addDisposable(disposable);
    }
  }

  /**
   * On success the panel is closed before the new board is shown. On failure the panel stays open
   * with the edited text.
   */
  private static final void onCommentUpdated(CommentViewActivity this_, BoardResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }

    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      this_.setModifyMode(false);
      this_.board = response.getBoard();
      this_.updateCommentViews();
    } else {
      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);
      this_.showAlert(msg);
    }
  }

  /**
   * Hides the loader and the swipe indicator and passes the failure to handleError; the panel
   * stays open.
   */
  private static final void onCommentUpdateError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }
    Intrinsics.checkNotNull(error);
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Same flow as updateComment but sent through commentReUpdate for replies; blank text sends
   * nothing.
   */
  private void updateRecomment(Comment comment) {
    Editable text = ((EditText) this.findViewById(R.id.etCommentModify)).getText();
    Intrinsics.checkNotNullExpressionValue(text, "etCommentModify.text");

    if (!StringsKt.isBlank(text)) {
      Editable text_ = ((EditText) this.findViewById(R.id.etCommentModify)).getText();
      Intrinsics.checkNotNullExpressionValue(text_, "etCommentModify.text");
      comment.setContents(StringsKt.trim(text_).toString());

      EditText editText = (EditText) this.findViewById(R.id.etCommentModify);
      Intrinsics.checkNotNullExpressionValue(editText, "etCommentModify");
      KeyboardUtils.hideKeyboard(editText);
      this.showLoading();
      Disposable disposable = SisApp.Companion.getBoardService().commentReUpdate(1, comment)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          response -> CommentViewActivity.onRecommentUpdated(this, response),
          error -> CommentViewActivity.onRecommentUpdateError(this, error)
        );
      addDisposable(disposable);
    }
  }

  /**
   * Mirrors onCommentUpdated: close the panel, cache the returned board and rebuild, or show the
   * server message.
   */
  private static final void onRecommentUpdated(CommentViewActivity this_, BoardResponse response) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }

    Boolean success = response != null ? response.isSuccess() : null;
    Intrinsics.checkNotNull(success);
    if (success) {
      this_.setModifyMode(false);
      this_.board = response.getBoard();
      this_.updateCommentViews();
    } else {
      String msg = response.getResultMessage();
      Intrinsics.checkNotNull(msg);
      this_.showAlert(msg);
    }
  }

  /**
   * Hides the loader and the swipe indicator and passes the failure to handleError; the panel
   * stays open.
   */
  private static final void onRecommentUpdateError(CommentViewActivity this_, Throwable error) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    this_.hideLoading();
    if (((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).isRefreshing()) {
      ((SwipeRefreshLayout) this_.findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }
    Intrinsics.checkNotNull(error);
    if (!this_.handleError(error)) {
      error.printStackTrace();
    }
  }

  /**
   * Send button handler. Nothing is sent without a valid commentId or when the text is blank.
   * Otherwise a reply is built with the board id, this comment as parent and the trimmed text.
   */
  private static final void submitComment(CommentViewActivity this_, View it) {
    Intrinsics.checkNotNullParameter(this_, "this$0");
    if (this_.commentId != -1) {
      Editable text = ((EditText)this_.findViewById(R.id.etComment)).getText();
      Intrinsics.checkNotNullExpressionValue(text, "etComment.text");

      if (!StringsKt.isBlank(text)) {
        Comment comment = new Comment();
        comment.setBoardId(this_.boardId);
        comment.setParentId(this_.commentId);
        comment.setContents(StringsKt.trim(((EditText)this_.findViewById(R.id.etComment)).getText().toString()).toString());

        this_.writeRecomment(comment);
      }

    }
  }

  /**
   * Clears focus from the comment field once the keypad takes up no more than 15% of the root view
   */
  private static final void onKeypadLayoutChanged(CommentViewActivity this_) {
    // Compares the visible frame's bottom with the root view's height. Example: root height 2000
    // and bottom 1900 give a difference of 100, which is not above 300 (15%), so focus is cleared.
    // A bottom of 1200 gives 800, so focus stays.
    Intrinsics.checkNotNullParameter(this_, "this$0");
    Rect r = new Rect();
    ((EditText)this_.findViewById(R.id.etComment)).getWindowVisibleDisplayFrame(r);
    int screenHeight = ((EditText)this_.findViewById(R.id.etComment)).getRootView().getHeight();
    int heightDiff = screenHeight - r.bottom;

    LogUtil.instance.logDebugWithTag("CommentViewActivity", "keypadHeight = " + heightDiff);

    if (!((double) heightDiff > (double)screenHeight * 0.15D)) {
      ((EditText)this_.findViewById(R.id.etComment)).clearFocus();

    }
  }

  /**
   * Posts the adapter's values together with this board's id as a string. Both the response and
   * any error are dropped, so a failure here never reaches the user.
   */
  private final void sendReport(String url, int postMapIdx, String cid) {
    Disposable disposable = SisApp.Companion.getLogService().sendBlt(url, postMapIdx, String.valueOf(boardId), cid)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(CommentViewActivity::onReportSent, CommentViewActivity::ignoreError);
    addDisposable(disposable);
  }

  private static final void onReportSent(BaseResponse response) { }

  private static final void ignoreError(Throwable error) { }

  /**
   * Has no members. The public constructor takes a marker argument and delegates to the private
   * no-argument constructor.
   */
  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {
    }
  }
}
