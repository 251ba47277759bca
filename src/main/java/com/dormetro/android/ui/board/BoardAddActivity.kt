/*
 * Posts a new board entry or saves an edited one, then reports the outcome to the caller. onCreate
 * reads the mode and either a fixed category or none. With no category, the category list is
 * fetched and shown in the spinner, and submit picks from that list by spinner position. submit
 * validates the input, copies it into the board held in a field, and calls write or update.
 * onSubmitted either reopens the post's view screen after an edit or returns the new post's id
 * after an add. Each request is added to the activity's disposables.
 */
package com.dormetro.android.ui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Board
import com.dormetro.android.data.FeedCategory
import com.dormetro.android.network.data.response.BoardResponse
import com.dormetro.android.network.data.response.FeedCategoryResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Writes a post, or edits one when started with extra_view_type 1 and the board as extra_item.
 * Without a category extra the writable categories are loaded and picked from a spinner.
 */
class BoardAddActivity : BaseActivity() {

    private var viewType = 0 // 0: add, 1: modify
    /**
     * In add mode this starts empty. In edit mode it is replaced by the passed board, so update
     * sends that object back with its id.
     */
    private var board = Board()
    /**
     * Non-null means the category is fixed and the spinner is hidden; null means the user picks
     * one from categories.
     */
    private var category: FeedCategory? = null
    /**
     * Stays empty until loadCategories succeeds. Until then a submit finds no selection and shows
     * the category toast.
     */
    private var categories: List<FeedCategory> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_add)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar), R.drawable.ic_back)

        // A plain Intent carries no extras: add mode with no category.
        val extras = intent.extras
        // Any value other than 1 acts as add, because only viewType == 1 is tested below.
        viewType = extras?.getInt("extra_view_type", 0) ?: 0
        if (viewType == 1) {
            // The caller must supply extra_item whenever extra_view_type is 1; the non-null
            // assertion and the cast require it.
            board = extras!!.getSerializable("extra_item") as Board
            category = board.categoryData
            findViewById<EditText>(R.id.etBoardTitle).setText(board.title)
            findViewById<EditText>(R.id.etBoardContents).setText(board.contents)
        } else {
            // The nullable cast yields null when the extra is absent, which leads to
            // loadCategories below.
            category = extras?.getSerializable(EXTRA_CATEGORY) as FeedCategory?
        }

        if (category == null) {
            loadCategories()
        } else {
            findViewById<Spinner>(R.id.spinnerBoardCategory).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnBoardSubmit).setOnClickListener { submit() }
        setupInsets()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadCategories() {
        // The loading indicator is hidden again in onCategoriesLoaded or onRequestError, whichever
        // runs.
        showLoading()
        val disposable = SisApp.getBoardService().getFeedAllCategory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onCategoriesLoaded(it) }, { onRequestError(it) })
        addDisposable(disposable)
    }

    private fun onCategoriesLoaded(response: FeedCategoryResponse) {
        hideLoading()
        if (!response.isSuccess) {
            showAlert(response.resultMessage ?: getString(R.string.msg_empty_category))
            return
        }
        // The feed's pseudo categories (all, hot), the notice board and meetings take no posts here.
        categories = (response.feedCategory ?: emptyList()).filter {
            !it.isAllCategory() && !it.isHotCategory() && !it.isNoticeCategory() && !it.isMeetCategory()
        }
        // Spinner positions match indexes into categories, which submit relies on to map the
        // selection back to a FeedCategory.
        findViewById<Spinner>(R.id.spinnerBoardCategory).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories.map { it.name })
    }

    private fun submit() {
        val title = findViewById<EditText>(R.id.etBoardTitle).text.toString().trim()
        val contents = findViewById<EditText>(R.id.etBoardContents).text.toString().trim()
        // A fixed category wins. Otherwise the spinner position indexes categories, and getOrNull
        // returns null for an empty list or for a position of -1 (no selection), so that case
        // falls to the first check below.
        val selected = category ?: categories.getOrNull(findViewById<Spinner>(R.id.spinnerBoardCategory).selectedItemPosition)
        // Checks run in order: category, then title, then contents. The first failure shows its
        // toast and stops, so the board is not touched.
        when {
            selected == null -> { showToastDefault(R.string.lbl_meet_category); return }
            title.isBlank() -> { showToastDefault(R.string.board_add_title_hint); return }
            contents.isBlank() -> { showToastDefault(R.string.lbl_report_contents); return }
        }
        // The fields are written only after validation, so a rejected attempt leaves the board as
        // it was.
        board.categoryData = selected
        board.title = title
        board.contents = contents

        showLoading()
        val service = SisApp.getBoardService()
        // Edit mode updates the board passed in, which carries its id; add mode writes a new one.
        val request = if (viewType == 1) service.update(board) else service.write(board)
        val disposable = request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSubmitted(it) }, { onRequestError(it) })
        addDisposable(disposable)
    }

    private fun onSubmitted(response: BoardResponse) {
        hideLoading()
        if (!response.isSuccess) {
            showAlert(response.resultMessage ?: getString(R.string.msg_retry_error))
            return
        }
        if (viewType == 1) {
            // The edited post's screen is opened anew; CLEAR_TOP closes the one showing the old text.
            val viewIntent = Intent(this, BoardViewActivity::class.java)
            // -1 is sent when the board has no id.
            viewIntent.putExtra("extra_view_idx", board.id ?: -1L)
            viewIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(viewIntent)
        } else {
            // The list that launched this screen reloads and opens the new post.
            val boardIdx = response.board?.id ?: -1L
            // Returns this activity's own intent with the new id added. The id is -1 when the
            // response has no board or no id.
            setResult(RESULT_OK, intent.putExtra("extra.action.DATA_REFRESH_WITH_BOARD_IDX", boardIdx))
        }
        finish()
    }

    private fun onRequestError(error: Throwable) {
        hideLoading()
        // Errors that handleError does not take care of are only printed.
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    companion object {
        private const val EXTRA_CATEGORY = "extra_category"

        /**
         * Sets no extra_view_type, so the screen opens in add mode with the category fixed and the
         * spinner hidden.
         */
        fun createIntent(context: Context, category: FeedCategory): Intent {
            val intent = Intent(context, BoardAddActivity::class.java)
            intent.putExtra(EXTRA_CATEGORY, category)
            return intent
        }
    }
}
