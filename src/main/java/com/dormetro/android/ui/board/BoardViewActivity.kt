/*
 * Shows one board post with its images, comments, likes, bookmark state and a banner slot, and
 * lets the user comment, edit or delete their own items, like other people's items, report, or
 * start a chat. onCreate reads the post id from the launching intent, wires the views and starts
 * loadDetail. Each server call runs on the io scheduler, returns to the main thread, and hands its
 * disposable to addDisposable. Successful detail, comment-write and comment-update responses
 * replace the board field, and bindBoard redraws the screen from it. Report choices store
 * referenceType and referenceId, which openSettings forwards through the launcher registered in
 * onCreate.
 */
package com.dormetro.android.ui.board

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.DynamicDrawableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji2.widget.EmojiTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Board
import com.dormetro.android.data.Comment
import com.dormetro.android.enumtype.BoardActivityType
import com.dormetro.android.enumtype.BoardItemType
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.enumtype.HelpType
import com.dormetro.android.ui.lock.LockActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils
import com.dormetro.android.utils.LogUtil
import com.dormetro.android.utils.AppPref
import com.dormetro.android.view.ImageCardView
import com.dormetro.android.view.LinkClickMovementMethod
import app.exception.AuthException
import app.base.BaseActivity
import app.comment.CommentAdapter
import app.dialog.ItemPickerSheet
import app.dialog.LabeledButtonDialogFragment
import app.dialog.ListDialogFragment
import app.dialog.TwoButtonDialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.stfalcon.imageviewer.StfalconImageViewer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.ui.KeyboardUtils

class BoardViewActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in registerActivityLauncher during onCreate. openSettings launches through it, so
     * openSettings must not be called before onCreate has run.
     */
    private lateinit var launcher: ActivityResultLauncher<Intent>

    /**
     * Null until onCreateOptionsMenu runs, and updateBookmarkMenuIcon does nothing while it is
     * null. For that reason both bindBoard and onCreateOptionsMenu call it, and whichever finishes
     * last sets the icon.
     */
    private var menu: Menu? = null
    /**
     * Latest post from the server, null until loadDetail succeeds. Several handlers unwrap it with
     * !!, so they assume the detail has already loaded.
     */
    private var board: Board? = null
    /**
     * Seeded from the server in bindBoard and flipped only after a bookmark call succeeds.
     * onBackPressed returns this value to the caller.
     */
    private var isBookmarked = false
    /**
     * True while the modify container is open. It blocks sending a new comment and opening a
     * second editor.
     */
    private var isEditingComment = false
    /**
     * Shared by the own-comment options and the own-post menu. Each caller sets itemClickListener
     * right after show, so the last opener decides what a tap does.
     */
    private var myCommentOptionDialog = ListDialogFragment("board_list_my_option_item")
    private val commentOptionDialog = ListDialogFragment("board_list_option_item")
    private val nicknameOptionDialog = ListDialogFragment("board_list_option_item_for_nickname")
    /**
     * Post id from the intent extra; -1 means none was given, and both the send button and
     * onRefresh check for it. addBoardImage builds image URLs from this id rather than from
     * board.id.
     */
    private var boardId: Long = -1 //extra idx

    /**
     * Tag for the delete confirmation, used both to show the dialog and to find and dismiss it
     * from its buttons.
     */
    private val dialogTag = "delete_confirm_dialog"

    /**
     * Kind of item being reported: board, comment or recomment. Written by the report paths and
     * read by openSettings.
     */
    private var referenceType: String = "" //신고에서 사용
    /**
     * Id of the reported item, paired with referenceType; it stays -1 until a report is started.
     */
    private var referenceId: Long = -1 //신고에서 사용

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_view)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_arrow_left)

        // The launching intent must carry extras, because a missing bundle throws here. With no
        // extra_view_idx, boardId stays -1.
        val extra: Bundle = intent.extras!!
        boardId = extra.getLong("extra_view_idx", -1)
        // 광고 로드 전에는 기본 배너 표시
        showDefaultBanner()

        // The listener is attached before any ad request, so every later load reports its failure
        // or success through it.
        setupAdListener()

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeResources(
            R.color.recycle_color_1,
            R.color.recycle_color_2,
            R.color.recycle_color_3
        )


        // The spinner started here is closed by loadDetail, either with hideLoading or by ending
        // the swipe refresh.
        showLoading()
        loadDetail()

        // Posts a new comment built from the trimmed input. Blank input is ignored, and while the
        // modify editor is open the tap does nothing, so the two inputs never submit at once.
        findViewById<TextView>(R.id.btn_send).setOnClickListener {
            if (boardId == -1L) return@setOnClickListener
            if (!findViewById<EditText>(R.id.etComment).text.isBlank()) {
                val comment = Comment()
                comment.boardId = boardId
                comment.contents =
                    findViewById<EditText>(R.id.etComment).text.toString().trim()
                if (!isEditingComment) {
                    sendComment(comment)
                }
            }
        }

        findViewById<EditText>(R.id.etComment).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Keeps the send button invisible (it still takes layout space) while the field is
            // empty. The button becomes visible as soon as the field has any text, even only
            // spaces; the click handler still rejects blank text.
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isEmpty()) {
                    if (findViewById<TextView>(R.id.btn_send).visibility == View.VISIBLE) {
                        findViewById<TextView>(R.id.btn_send).visibility = View.INVISIBLE
                    }
                } else {
                    if (findViewById<TextView>(R.id.btn_send).visibility != View.VISIBLE) {
                        findViewById<TextView>(R.id.btn_send).visibility = View.VISIBLE
                    }
                }
            }

        })

        findViewById<EditText>(R.id.etComment).viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            findViewById<EditText>(R.id.etComment).getWindowVisibleDisplayFrame(rect)
            val screenHeight = findViewById<EditText>(R.id.etComment).rootView.height
            // Keyboard height is the root view height minus the bottom of the visible window
            // frame, and anything up to 15% of the screen counts as closed. With a 2000 px root
            // and a frame bottom at 1800, 200 ≤ 300, so focus is cleared; with a 900 px keyboard,
            // 900 > 300 and focus stays.
            val keypadHeight = screenHeight - rect.bottom
            LogUtil.instance.logDebugWithTag("BoardViewActivity", "keypadHeight = $keypadHeight")
            // 키패드가 닫히면 입력창 포커스 해제
            if (keypadHeight <= screenHeight * 0.15) {
                findViewById<EditText>(R.id.etComment).clearFocus()
            }
        }


        // Own posts cannot be liked. If the local preference already records a like, only the
        // filled icon is replayed; otherwise the server call in requestLike decides.
        findViewById<ImageButton>(R.id.btn_like).setOnClickListener {
            if (board?.isMine!!) {
                showToastDefault("내글은 좋아요 할 수 없습니다.")
            } else {
                if (AppPref.instance.isBoardRecommended(board?.id!!)) {
                    showToastDefault("이미 좋아요 하셨습니다.")
                    updateRecommendIcon()
                } else {
                    requestLike(BoardItemType.BOARD, board?.id!!)
                }
            }
        }



        // Focuses the comment field and opens the keyboard so the user goes straight to comment
        // entry.
        findViewById<ImageButton>(R.id.btn_comment).setOnClickListener {
            findViewById<EditText>(R.id.etComment).requestFocus()
            KeyboardUtils.show(findViewById<EditText>(R.id.etComment))
        }

        // Same steps as reportBoard: store the post as the report reference, log the event and
        // open the picker sheet.
        findViewById<TextView>(R.id.btn_report).setOnClickListener {
            referenceType = "board"
            referenceId = board?.id!!
            AnalyticsUtils.instance.logEventWithEnterBy(
                "report_board",
                FirebaseAnalyticsParam.DETAIL.text
            )
            val itemPickerSheet = ItemPickerSheet()
            itemPickerSheet.show(supportFragmentManager, "reportDialog")
        }

        // registerForActivityResult must run before the activity reaches STARTED, so this call
        // stays in onCreate.
        registerActivityLauncher()
        setupInsets()

        applyInsetsPadding(findViewById<ConstraintLayout>(R.id.editContainer))
        applyInsetsPadding(findViewById<ConstraintLayout>(R.id.modifyContainer))
    }

    /**
     * Needs both a non-blank uid and a non-blank nickname; otherwise it returns before logging
     * anything. The chat is logged as entered from a board nickname.
     */
    private fun startChat(uid: String?, nickname: String?) {
        if (uid == null || uid.isBlank() || nickname == null || nickname.isBlank()) return

        AnalyticsUtils.instance.logEventWithEnterBy(
            "chat",
            FirebaseAnalyticsParam.BOARD_NICKNAME.text
        )

        openChatWithUid(uid)
    }

    /**
     * Used from the options menu. It stores the post as the report target, which openSettings
     * later forwards, and opens the picker sheet.
     */
    private fun reportBoard() {
        referenceType = "board"
        referenceId = board?.id!!
        AnalyticsUtils.instance.logEventWithEnterBy(
            "report_board",
            FirebaseAnalyticsParam.DETAIL.text
        )
        val itemPickerSheet = ItemPickerSheet()
        itemPickerSheet.show(supportFragmentManager, "reportDialog")
    }

    /**
     * A comment with a parentId is reported as a recomment and any other as a comment. The comment
     * id must be non-null.
     */
    private fun reportComment(comment: Comment) {
        referenceType = if (comment.parentId != null) "recomment" else "comment"
        referenceId = comment.id!!
        AnalyticsUtils.instance.logEventWithEnterBy(
            "report_board",
            FirebaseAnalyticsParam.DETAIL.text
        )
        val itemPickerSheet = ItemPickerSheet()
        itemPickerSheet.show(supportFragmentManager, "reportDialog")
    }

    /**
     * Adult categories never request an ad and show a random notice image instead. When
     * categoryData is missing, the post counts as non-adult and an ad is requested.
     */
    private fun showAdOrBanner() {
        val isAdult = board?.categoryData?.isAdultCategory() ?: false
        if (isAdult) {
            showNoticeBanner()
        } else {
            showBanner()
        }
    }

    /**
     * Picks one of three option lists: edit or delete for own comments, chat or report when the
     * category allows nicknames, or report only. The positions in each when block must match the
     * item order of that dialog's list.
     */
    private fun showCommentOptions(comment: Comment) {
        if (comment.isMine!!) {
            //내 댓글이면
            myCommentOptionDialog.show(supportFragmentManager, "MyOptionDialog")
            myCommentOptionDialog.itemClickListener =
                AdapterView.OnItemClickListener { _, _, i, _ ->
                    when (i) {
                        0 -> { //수정
                            showReplyEditor(comment)
                        }

                        1 -> { //삭제
                            deleteComment(comment)
                        }
                    }
                }
        } else {
            //닉네임 권한일때
            val isNickname = board?.categoryData?.isNickname() ?: false
            if (isNickname) {
                //채팅 오픈
                nicknameOptionDialog.show(supportFragmentManager, "OptionDialog")
                nicknameOptionDialog.itemClickListener =
                    AdapterView.OnItemClickListener { _, _, i, _ ->
                        when (i) {
                            0 -> { // 개인채팅
                                startChat(comment.uid, comment.nickname)
                            }

                            1 -> { // 신고하기
                                reportComment(comment)
                            }
                        }
                    }
            } else {
                // 신고하기
                commentOptionDialog.show(supportFragmentManager, "OptionDialog")
                commentOptionDialog.itemClickListener =
                    AdapterView.OnItemClickListener { _, _, i, _ ->
                        when (i) {
                            0 -> { //신고하기
                                reportComment(comment)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Edits a top-level comment; a blank edit returns and leaves the editor open. The new text is
     * written into the comment object before the request. On success the returned board replaces
     * the local one and is rebound.
     */
    private fun updateComment(comment: Comment) {
        if (findViewById<EditText>(R.id.etCommentModify).text.isBlank()) {
            return
        }
        comment.contents =
            findViewById<EditText>(R.id.etCommentModify).text.trim().toString()
        KeyboardUtils.hide(findViewById<EditText>(R.id.etCommentModify))
        showLoading()
        val disposable = SisApp.getBoardService()
            .commentUpdate(0, comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // Any running swipe refresh is stopped as well, because the response rebinds the
                // whole board.
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (it?.isSuccess!!) {
                    setEditorVisible(false)
                    board = it.board
                    bindBoard()
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Opening marks editing and shows the keyboard before focusing the field. Closing also clears
     * the text, so the next edit starts from the comment's own contents.
     */
    private fun setEditorVisible(b: Boolean) {
        if (b) {
            isEditingComment = true
            findViewById<ConstraintLayout>(R.id.modifyContainer).visibility = View.VISIBLE
            KeyboardUtils.show(findViewById<EditText>(R.id.etCommentModify))
            findViewById<EditText>(R.id.etCommentModify).requestFocus()
        } else {
            isEditingComment = false
            findViewById<ConstraintLayout>(R.id.modifyContainer).visibility = View.GONE
            findViewById<EditText>(R.id.etCommentModify).setText("")
            KeyboardUtils.hide(findViewById<EditText>(R.id.etCommentModify))
        }
    }

    /**
     * Same rules as the post like button, checked against the comment preference record. Unlike
     * the post button, nothing is redrawn when the comment is already liked.
     */
    private fun likeComment(comment: Comment) {
        if (comment.isMine!!) {
            showToastDefault("내글은 좋아요 할 수 없습니다.")
        } else {
            if (AppPref.instance.isCommentRecommended(comment.id!!)) {
                showToastDefault("이미 좋아요 하셨습니다.")
            } else {
                requestLike(BoardItemType.COMMENT, comment.id!!)
            }
        }
    }

    /**
     * Redraws the like counter and the comment list from board, and a zero like count hides the
     * counter. A new CommentAdapter is built on every call, so each rebind shows the latest
     * comments. With null or empty comments, the count and the list are hidden.
     */
    private fun updateCommentList() {
        if (board?.recommendCount == 0) {
            findViewById<TextView>(R.id.object_recommend).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.object_recommend).visibility = View.VISIBLE
            findViewById<TextView>(R.id.object_recommend).text = board?.recommendCount.toString()
        }
        val comments = board?.comments
        if (comments != null && comments.isNotEmpty()) {
            findViewById<TextView>(R.id.comment_count).visibility = View.VISIBLE
            findViewById<TextView>(R.id.comment_count).text =
                String.format(getString(R.string.board_comment_count), comments.size)
            findViewById<RelativeLayout>(R.id.comment_list_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.comment_list).hasFixedSize()
            findViewById<RecyclerView>(R.id.comment_list).layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // Adapter callbacks send item actions to onCommentAction and link taps to sendLog
            // together with the comment id.
            findViewById<RecyclerView>(R.id.comment_list).adapter =
                CommentAdapter(0, comments, { data, it ->
                    onCommentAction(data, it)
                }, { url, i, cid ->
                    sendLog(url, i, cid)
                })
        } else {
            findViewById<TextView>(R.id.comment_count).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.comment_list_view).visibility = View.GONE
        }
    }

    /**
     * Option 0 opens the options dialog, 1 likes the comment, and any other value opens the thread
     * screen.
     */
    private fun onCommentAction(comment: Comment, option: Int) {
        when (option) {
            0 -> {
                showCommentOptions(comment)
            }

            1 -> {
                likeComment(comment)
            }

            else -> {
                openCommentView(comment)
            }
        }
    }

    /**
     * Replies open their parent's thread: a comment with a parentId passes that id, and a
     * top-level comment passes its own id.
     */
    private fun openCommentView(comment: Comment) {
        val intent = Intent(this, CommentViewActivity::class.java)
        val bundle = Bundle()
        bundle.putLong("extra_board_id", board?.id!!)

        if (comment.parentId == null) {
            bundle.putLong("extra_comment_id", comment.id!!)
        } else {
            bundle.putLong("extra_comment_id", comment.parentId!!)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    // 링크 클릭 로그 전송
    private fun sendLog(link: String, idx: Int, cid: String = "") {
        // Fire-and-forget: both the success and error handlers are empty, so a failed log is
        // silently dropped. board must be loaded. cid defaults to empty for links in the post
        // body.
        val disposable = SisApp.getLogService()
            .sendBlt(link, idx, board?.id!!.toString(), cid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, {
            })

        addDisposable(disposable)
    }

    /**
     * Copies the fields of board into the views. It can run again after every server response
     * because images are cleared before being re-added and the comment adapter is rebuilt.
     */
    private fun bindBoard() {
        board?.let { it ->
            isBookmarked = it.isBookmarks
            findViewById<TextView>(R.id.board_category).text = it.categoryData?.name
            // Titles of posts with images get a leading icon span. A null title leaves the
            // previous text in place.
            it.title?.let { title ->
                if (it.hasImage) {
                    findViewById<EmojiTextView>(R.id.board_title).text =
                        buildTitleWithImageIcon(title)
                } else {
                    findViewById<EmojiTextView>(R.id.board_title).text = title
                }
            }
            findViewById<TextView>(R.id.board_info).text =
                it.getInfo(getString(R.string.nickname_private))
            findViewById<EmojiTextView>(R.id.board_text).text = it.contents
            // Link taps in the post body are logged with index 0 and no comment id.
            findViewById<EmojiTextView>(R.id.board_text).movementMethod =
                LinkClickMovementMethod { url ->
                    sendLog(url, 0)

                    false
                }
            // The report button is only ever made visible here, never hidden.
            if (!it.isMine) {
                findViewById<TextView>(R.id.btn_report).visibility = View.VISIBLE
            }

            updateCommentList()

            if (it.recommendCount!! != 0) findViewById<TextView>(R.id.object_recommend).text =
                it.recommendCount!!.toString()
            // The filled like icon is restored from the local record, not from the server
            // response.
            if (!it.isMine && AppPref.instance.isBoardRecommended(it.id!!)) {
                updateRecommendIcon()
            }

            // Images are removed first so that a rebind after a refresh or a new comment does not
            // stack duplicates.
            if (it.hasImage) {
                findViewById<LinearLayout>(R.id.image_list_view).removeAllViews()
                it.images?.forEach { image ->
                    addBoardImage(boardId, image)
                }
            }

        }
        // Runs even when board is null, so the menu always reflects the current isBookmarked.
        updateBookmarkMenuIcon()
    }

    /**
     * Prefixes three spaces and spans only index 0 (start 0, end 1 exclusive) with the icon. For
     * the title "Cat" the text becomes "   Cat": the icon replaces the first space and the other
     * two leave a gap. The drawable gets its intrinsic bounds so the span can size itself.
     */
    private fun buildTitleWithImageIcon(text: String): Spannable {
        val builder = SpannableString.valueOf("   " + text)
        val range = 0..1
        builder.setSpan(object : DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_CENTER) {
            override fun getDrawable(): Drawable? {
                return this@BoardViewActivity.getDrawable(R.drawable.ic_play_square)?.apply {
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
            }
        }, range.first, range.last, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return builder
    }

    /**
     * Launches SettingActivity through the launcher with the stored report reference and with type
     * as middle_idx; the other two extras are fixed values. The result is handled in
     * registerActivityLauncher.
     */
    fun openSettings(type: Int) {
        val bundle = Bundle()
        bundle.putInt("extra_type", 3)
        bundle.putInt("top_idx", 1)
        bundle.putInt("middle_idx", type)
        bundle.putString("reference_info", referenceType)
        bundle.putLong("reference_id", referenceId)
        launcher.launch(createSettingIntent(bundle))
    }

    private fun createSettingIntent(bundle: Bundle): Intent {
        val intent = Intent(this, SettingActivity::class.java)
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Keeps the menu so that later bookmark changes can swap the icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_board_view, menu)
        this.menu = menu
        updateBookmarkMenuIcon()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home acts like back, so the bookmark result is set. The bookmark item toggles according to
     * isBookmarked. The settings item mirrors showCommentOptions for the post: edit or delete for
     * own posts, chat or report in nickname categories, otherwise report only.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.menu_bookmark -> {
                if (isBookmarked) {
                    unregisterBookmark()
                } else {
                    registerBookmark()
                }
                return true
            }

            R.id.menu_setting -> {
                //내게시물이면
                if (board?.isMine!!) {
                    myCommentOptionDialog.show(supportFragmentManager, "MyOptionDialog")
                    myCommentOptionDialog.itemClickListener =
                        AdapterView.OnItemClickListener { _, _, i, _ ->
                            when (i) {
                                0 -> { //수정
                                    openEditBoard()
                                }

                                1 -> { //삭제
                                    // Deletion runs only after the delete button of the
                                    // confirmation dialog is pressed.
                                    showDeleteConfirmDialog {
                                        deleteBoard()
                                    }
                                }
                            }
                        }
                } else {
                    //닉네임 권한일때
                    val isNickname = board?.categoryData?.isNickname() ?: false
                    if (isNickname) {
                        //채팅 오픈
                        nicknameOptionDialog.show(supportFragmentManager, "OptionDialog")
                        nicknameOptionDialog.itemClickListener =
                            AdapterView.OnItemClickListener { _, _, i, _ ->
                                when (i) {
                                    0 -> { // 개인채팅
                                        // The chat targets the post author's uid and nickname.
                                        startChat(board?.uid, board?.nickname)
                                    }

                                    1 -> { // 신고하기
                                        reportBoard()
                                    }
                                }
                            }
                    } else {
                        // 신고하기
                        commentOptionDialog.show(supportFragmentManager, "OptionDialog")
                        commentOptionDialog.itemClickListener =
                            AdapterView.OnItemClickListener { _, _, i, _ ->
                                when (i) {
                                    0 -> { //신고하기
                                        reportBoard()
                                    }
                                }
                            }
                    }
                }
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes the bookmark and returns early while no post is loaded. isBookmarked changes only on
     * success; a null response leaves everything unchanged.
     */
    private fun unregisterBookmark() {
        val boardId = board?.id ?: return

        AnalyticsUtils.instance.logEvent("board_bookmark_off")
        showLoading()
        val disposable = SisApp.getBoardService()
            .unregisterBookmarks(boardId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()

                it?.let {
                    if (it.isSuccess) {
                        showToastDefault(R.string.toast_unregister_bookmark)
                        isBookmarked = false
                        updateBookmarkMenuIcon()
                    } else {
                        it.resultMessage?.let { msg ->
                            showAlert(msg)
                        }
                    }

                }

            }, {
                hideLoading()
                if (!handleError(it)) {
                    it.printStackTrace()
                }

            })
        addDisposable(disposable)

    }

    /**
     * Mirror of unregisterBookmark that sets isBookmarked to true on success.
     */
    private fun registerBookmark() {
        val boardId = board?.id ?: return

        AnalyticsUtils.instance.logEvent("board_bookmark_on")
        showLoading()
        val disposable = SisApp.getBoardService()
            .registerBookmarks(boardId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()

                it?.let {
                    if (it.isSuccess) {
                        showToastDefault(R.string.toast_register_bookmark)
                        isBookmarked = true
                        updateBookmarkMenuIcon()
                    } else {
                        it.resultMessage?.let { msg ->
                            showAlert(msg)
                        }
                    }
                }

            }, {
                hideLoading()
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)

    }

    /**
     * Treats the first menu item as the bookmark item, so menu_board_view must keep that item
     * first.
     */
    private fun updateBookmarkMenuIcon() {
        menu?.let {
            if (isBookmarked) {
                it.getItem(0).setIcon(R.drawable.ic_bookmarks_on)
            } else {
                it.getItem(0).setIcon(R.drawable.ic_bookmarks_off)
            }
        }
    }

    // 좋아요 아이콘으로 바꾸고 애니메이션 실행
    private fun updateRecommendIcon() {
        // Setting the resource replaces the drawable each time, so the animation replays from the
        // start. A drawable that is not an animated vector is only shown.
        findViewById<ImageButton>(R.id.btn_like).setImageResource(R.drawable.ic_rec_on)
        val drawable = findViewById<ImageButton>(R.id.btn_like).drawable
        if (drawable is AnimatedVectorDrawableCompat) {
            (findViewById<ImageButton>(R.id.btn_like).drawable as AnimatedVectorDrawableCompat).start()
        } else if (drawable is AnimatedVectorDrawable) {
            (findViewById<ImageButton>(R.id.btn_like).drawable as AnimatedVectorDrawable).start()
        }
    }

    /**
     * Sends a recommend activity for a post or a comment and, on success, records the like
     * locally. For a post, the shown count becomes the loaded count plus one without changing
     * board; for example, 4 becomes 5. For a comment, the matching entry in board.comments is
     * incremented and the list is refreshed.
     */
    private fun requestLike(itemType: BoardItemType, id: Long) {
        if (itemType == BoardItemType.BOARD) {
            AnalyticsUtils.instance.logEvent("board_like")
        } else if (itemType == BoardItemType.COMMENT) {
            AnalyticsUtils.instance.logEvent("board_comment_like")
        }
        showLoading()
        val disposable = SisApp.getBoardService()
            .activity(itemType, id, BoardActivityType.RECOMMEND, HelpType.HELP_ETC, "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (it?.isSuccess!!) {
                    if (itemType == BoardItemType.BOARD) {
                        AppPref.instance.addBoardRecommend(board?.id!!)
                        findViewById<TextView>(R.id.object_recommend).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.object_recommend).text =
                            (board?.recommendCount!! + 1).toString()
                        updateRecommendIcon()
                    } else {
                        AppPref.instance.addCommentRecommend(id)
                        board?.comments?.forEach { comment ->
                            if (comment.id == id) {
                                comment.recommendCount = comment.recommendCount!! + 1
                            }
                        }
                        findViewById<RecyclerView>(R.id.comment_list).adapter?.notifyDataSetChanged()
                    }
                } else if (it.resultCode == "E1002") {
                    // 이미 좋아요한 항목
                    if (itemType == BoardItemType.BOARD) {
                        // Uses the id argument, which for a post is the post id.
                        AppPref.instance.addBoardRecommend(id)
                        updateRecommendIcon()
                    } else {
                        AppPref.instance.addCommentRecommend(id)
                        findViewById<RecyclerView>(R.id.comment_list).adapter?.notifyDataSetChanged()
                    }
                    // The like was stored locally just before this message, so later taps stop at
                    // the local check in the click handlers.
                    showAlert(it.resultMessage!!)
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Fetches the post by boardId. On success it picks the banner, binds the board and hides the
     * write controls for some categories. A failed result shows the server message and closes the
     * screen on either button. An AuthException clears stored tokens and opens the lock screen
     * with request code 0, which onActivityResult answers by loading again.
     */
    private fun loadDetail() {
        val disposable = SisApp.getBoardService()
            .detail(boardId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //새로고침 중이면 새로고침 종료, 아니면 로딩 종료
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false else hideLoading()
                if (it?.isSuccess!!) {
                    board = it.board
                    showAdOrBanner()
                    bindBoard()
                    hideWriteControlsForCategory()
                } else {
                    //실패시 : notice로 변경
                    showNoticeBanner()
                    showAlertWithCancel(it.resultMessage!!, {
                        finish()
                    }, {
                        finish()
                    })
                }
            }, {
                hideLoading()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                //실패시 :  notice로 변경
                showNoticeBanner()
                if (it is AuthException) {
                    AppPref.instance.clearAccessTokens()
                    SisApp.savedToken = ""
                    startActivityForResult(LockActivity.newIntent(this), 0)
                } else {
                    if (!handleError(it)) {
                        it.printStackTrace()
                    }
                }
            })
        addDisposable(disposable)
    }

    /**
     * Request code 0 is used only for the lock screen opened after an auth error. Any result from
     * it, including cancel, reloads the detail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 0) {
            loadDetail()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When the comment field holds any text, even only spaces, asks before leaving; the cancel
     * button only dismisses the dialog. Otherwise, if a post was loaded, returns its id and
     * current bookmark state with RESULT_OK. With no post loaded, nothing is set before finishing.
     */
    override fun onBackPressed() {
        val isWrtingComment = findViewById<EditText>(R.id.etComment).text
        if (isWrtingComment.isNotEmpty()) {
            val fragment = TwoButtonDialogFragment(
                "",
                "작성중인 댓글이 있습니다.\n글작성을 취소하고 나가시겠습니까?",
                {
                    (supportFragmentManager.findFragmentByTag("edit_dialog") as? TwoButtonDialogFragment)?.dismiss()
                },
                {
                    (supportFragmentManager.findFragmentByTag("edit_dialog") as? TwoButtonDialogFragment)?.dismiss()
                    LogUtil.instance.logDebug("jiwoo BoardViewActivity, finish from onBackPressed in 댓글작성중 팝업!!")

                    finish()
                }
            )

            // 다이얼로그 표시
            fragment.show(supportFragmentManager, "edit_dialog")
        } else {
            LogUtil.instance.logDebug("jiwoo BoardViewActivity, finish from onBackPressed")
            board?.let {
                LogUtil.instance.logDebug("jiwoo BoardViewActivity, finish from onBackPressed - set result_ok bookmarks")
                setResult(
                    RESULT_OK,
                    intent.putExtra("extra_bookmarks_board_id", it.id)
                        .putExtra("extra_bookmarks_state", isBookmarked)
                )
            }
            finish()
        }
    }

    /**
     * Hides the ad view and shows one of five notice drawables, banner_notice_0 to
     * banner_notice_4, picked at random. getIdentifier returns 0 when a name does not exist.
     */
    private fun showNoticeBanner() {
        findViewById<AdView>(R.id.adView).visibility = View.GONE
        findViewById<ImageView>(R.id.ad_image_view).visibility = View.VISIBLE
        val ran = (0..4).shuffled().first()
        val resName = "banner_notice_${ran}"
        val id = resources.getIdentifier(resName, "drawable", packageName)
        findViewById<ImageView>(R.id.ad_image_view).setImageResource(id)
    }

    private fun showBanner() {
        loadAd2()
    }

    /**
     * Placeholder shown before loading and on each refresh; onAdLoaded or showNoticeBanner later
     * change what is visible.
     */
    private fun showDefaultBanner() {
        findViewById<ImageView>(R.id.ad_image_view).setImageResource(R.drawable.banner_ad_default)
        findViewById<ImageView>(R.id.ad_image_view).visibility = View.VISIBLE
        findViewById<AdView>(R.id.adView).visibility = View.GONE

    }

    /**
     * Requests an ad into adView. The outcome arrives through the listener set in setupAdListener.
     */
    private fun loadAd2() {
        val adRequest = AdRequest.Builder().build()

        // Load the banner ad
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    /**
     * Only two callbacks change state. A failed load falls back to the notice banner and logs the
     * error fields, and a successful load makes adView visible and logs a view. Clicks are logged
     * as AD_click, and the other callbacks only write debug logs.
     */
    private fun setupAdListener() {
        // AdMob AdListener 설정
        findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked()
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdClicked"
                )
                onAdClicked2()
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                super.onAdClosed()
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdClosed"
                )
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError)
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdFailedToLoad: code=${adError.code}, Message=${adError.message}, ad_unit_id=${adError.cause?.message}, ad_unit=${adError.domain}"
                )
                showNoticeBanner()
                // The cause message, or "unknown", is logged under ad_unit_id, and the error
                // domain is logged under ad_unit.
                val bundle = Bundle().apply {
                    putString("ad_unit", adError.domain)
                    putString("ad_unit_id", adError.cause?.message ?: "unknown")
                    putInt("error_code", adError.code)
                    putString("error_message", adError.message)
                }

                // AnalyticsUtils를 통해 이벤트 로깅
                AnalyticsUtils.instance.logEventWithParams("AD_failed_to_load", bundle)

            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression()
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdImpression"
                )
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdLoaded"
                )
                findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                onAdViewed()
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                super.onAdOpened()
                LogUtil.instance.logDebugWithTag(
                    "BoardViewActivity",
                    "AdMob AdListener, onAdOpened"
                )
            }
        }
    }

    /**
     * Both ad events carry the same type and slot parameters and differ only in event name.
     */
    private fun onAdClicked2() {
        // BOARDDETAIL_MID_BANNER 액션
        val bundle = Bundle().apply {
            putString("ad_type", FirebaseAnalyticsParam.AD_TYPE_ADMOB.text)
            putString("ad_slots", FirebaseAnalyticsParam.AD_SLOTS_BOARDDETAIL_MID_BANNER.text)
        }
        AnalyticsUtils.instance.logEventWithParams("AD_click", bundle)
    }

    private fun onAdViewed() {
        // BOARDDETAIL_MID_BANNER 액션
        val bundle = Bundle().apply {
            putString("ad_type", FirebaseAnalyticsParam.AD_TYPE_ADMOB.text)
            putString("ad_slots", FirebaseAnalyticsParam.AD_SLOTS_BOARDDETAIL_MID_BANNER.text)
        }
        AnalyticsUtils.instance.logEventWithParams("AD_view", bundle)
    }

    // 공지/일기 카테고리일때 댓글 입력 숨김
    private fun hideWriteControlsForCategory() {
        // Only hides the controls and never restores them. It runs only after loadDetail succeeds,
        // not after rebinds from comment calls.
        board?.let {
            if (it.categoryData?.isNoticeCategory() == true || it.categoryData?.isDiaryCategory() == true) {
                findViewById<ImageButton>(R.id.btn_comment).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.editContainer).visibility = View.GONE
            }
        }
    }

    /**
     * Deletes the loaded post. After the success alert is dismissed, returns RESULT_OK with a
     * refresh flag and closes the screen.
     */
    private fun deleteBoard() {
        showLoading()
        val disposable = SisApp.getBoardService()
            .delete(board?.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (it?.isSuccess!!) {
                    showAlertWithListener("삭제되었습니다.") {
                        setResult(
                            RESULT_OK,
                            intent.putExtra("extra.action.DATA_REFRESH", true)
                        )
                        LogUtil.instance.logDebug("jiwoo BoardViewActivity, finish from delete board complete")
                        finish()
                    }
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Deletes a comment by id and, after the alert, reloads the full detail instead of using the
     * response body.
     */
    private fun deleteComment(comment: Comment) {
        showLoading()
        val disposable = SisApp.getBoardService()
            .commentDelete(comment.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (it?.isSuccess!!) {
                    showAlertWithListener("삭제되었습니다.") {
                        loadDetail()
                    }
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Hides the keyboard and posts the comment. On success it clears the field and rebinds from
     * the returned board; on failure the typed text is kept.
     */
    private fun sendComment(comment: Comment) {
        AnalyticsUtils.instance.logEvent("board_comment_complete")
        KeyboardUtils.hide(findViewById<EditText>(R.id.etComment))
        showLoading()
        val disposable = SisApp.getBoardService()
            .commentWrite(comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (it?.isSuccess!!) {
                    findViewById<EditText>(R.id.etComment).setText("")
                    board = it.board
                    bindBoard()
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Ignored while an edit is already open. The cancel and update listeners are replaced on each
     * call, so they always act on the comment that opened the editor. parentId decides between the
     * reply endpoint and the top-level endpoint.
     */
    private fun showReplyEditor(comment: Comment) {
        if (isEditingComment) return
        setEditorVisible(true)
        findViewById<EditText>(R.id.etCommentModify).setText(comment.contents)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            setEditorVisible(false)
        }
        findViewById<TextView>(R.id.btn_update).setOnClickListener {
            if (comment.parentId != null) {
                updateReComment(comment)
            } else {
                updateComment(comment)
            }

        }
    }

    /**
     * Same flow as updateComment, but it uses the reply update endpoint.
     */
    private fun updateReComment(comment: Comment) {
        if (findViewById<EditText>(R.id.etCommentModify).text.isBlank()) {
            return
        }
        comment.contents =
            findViewById<EditText>(R.id.etCommentModify).text.trim().toString()
        KeyboardUtils.hide(findViewById<EditText>(R.id.etCommentModify))
        showLoading()
        val disposable = SisApp.getBoardService()
            .commentReUpdate(0, comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (it?.isSuccess!!) {
                    setEditorVisible(false)
                    board = it.board
                    bindBoard()
                } else {
                    showAlert(it.resultMessage!!)
                }
            }, {
                hideLoading()
                if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) findViewById<SwipeRefreshLayout>(
                    R.id.swipe_refresh_layout
                ).isRefreshing = false
                if (!handleError(it)) {
                    it.printStackTrace()
                }
            })
        addDisposable(disposable)
    }

    /**
     * Builds the image URL from boardId, the id from the intent, and the file name. Tapping the
     * card opens a full-screen viewer with only this image, loaded through Glide with an
     * authorized request and a cross-fade, and the status bar stays visible.
     */
    private fun addBoardImage(boardId: Long, image: String) {
        val url = "https://api.example:8443/app/v1/images/board/$boardId/$image"
        val imageCardView = ImageCardView(this, null, 0)
        // 이미지를 누르면 이미지 뷰어 표시
        imageCardView.showImageWithUrl(url) {
            StfalconImageViewer.Builder<String>(this, listOf(url)) { view, imageUrl ->
                Glide.with(this)
                    .load(SisApp.createAuthorizedRequest(imageUrl))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .fitCenter()
                    .into(view)
            }
                .withHiddenStatusBar(false)
                .show(
                    false
                )
        }

        // Cards are appended in call order, so the on-screen order follows board.images.
        findViewById<LinearLayout>(R.id.image_list_view).addView(imageCardView)
    }

    /**
     * Without a valid id, the spinner is stopped and the screen closes after the alert. Otherwise
     * loadDetail ends the refresh on success.
     */
    override fun onRefresh() {
        if (boardId == -1L) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            showAlertWithListener("데이터를 새로고칠 수 없습니다") {
                finish()
            }
            return
        } else {
            //새로고침 시 default banner
            showDefaultBanner()
        }
        loadDetail()
    }

    companion object

    /**
     * Opens the post editor in edit mode with the whole board put into the extras as a
     * Serializable. It is started without a result, so this screen does not reload on return.
     */
    private fun openEditBoard() {
        AnalyticsUtils.instance.logEventWithEnterBy("board_upt", FirebaseAnalyticsParam.DETAIL.text)

        val intent = Intent(this, BoardAddActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("extra_view_type", 1)
        bundle.putSerializable("extra_item", board)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Only a RESULT_OK carrying extra_reporting_complete set to true matters: the flag is copied
     * onto this screen's intent as its own result and the screen closes. Any other result leaves
     * the screen open.
     */
    private fun registerActivityLauncher() {
        launcher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    // 신고 완료 결과를 받으면 결과를 전달하고 종료
                    val data: Intent? = result.data
                    val reportingComplete = data?.getBooleanExtra("extra_reporting_complete", false) ?: false
                    if (reportingComplete) {
                        setResult(RESULT_OK, intent.putExtra("extra_reporting_complete", true))
                        LogUtil.instance.logDebug("jiwoo BoardViewActivity, finish from 게시글 신고 완료 시..")
                        finish()
                    }

                }
            }
    }

    /**
     * Both buttons dismiss the dialog found by dialogTag; only the delete button then runs
     * confirm.
     */
    private fun showDeleteConfirmDialog(confirm: () -> Unit) {
        val dialogFragment = LabeledButtonDialogFragment(
            "",
            "글을 삭제할까요?",
            "취소",
            {
                (supportFragmentManager.findFragmentByTag(dialogTag) as? DialogFragment)?.dismiss()
            },
            "삭제하기",
            {
                (supportFragmentManager.findFragmentByTag(dialogTag) as? DialogFragment)?.dismiss()
                confirm()
            }
        )

        dialogFragment.show(supportFragmentManager, dialogTag)

    }
}
