/*
 * Lets the user write a new meet or edit an existing one, with the mode taken from the launch
 * extras. onCreate reads the extras, fills the form and wires the listeners. Two bottom-sheet list
 * dialogs write the chosen category and time into the shared meet object through selectCategory
 * and selectTime; the place and contents text are copied into it only at submit time. submitMeet
 * checks the form, then sends the meet as a write or an update off the main thread, and both
 * success handlers hand the meet's id back to the caller as the activity result. A back press
 * while any field is filled asks for confirmation before the screen closes.
 */
package com.dormetro.android.ui.meet

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.base.BaseActivity
import app.dialog.TwoButtonDialogFragment
import app.base.BaseBottomSheetDialog

import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Meet
import com.dormetro.android.enumtype.MeetCategory
import com.dormetro.android.enumtype.MeetTime
import com.dormetro.android.enumtype.MeetCategory.Companion as MeetCategories
import com.dormetro.android.enumtype.MeetTime.Companion as MeetTimes
import com.dormetro.android.network.data.response.MeetResponse
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.view.BottomSheetListView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MeetAddActivity : BaseActivity() {
    companion object

    /**
     * Enforced by the LengthFilter set on the place field in onCreate, so typing stops at 8
     * characters.
     */
    private val maxPlaceLength = 8
    /**
     * Used both as the contents LengthFilter cap and as the counter's denominator, so a full field
     * reads "300 / 300".
     */
    private val maxContentsLength = 300
    /**
     * Each dialog is created once with the activity and reused for every show.
     */
    private val categoryDialog = CategoryDialogFragment()
    private val whenDialog = TimeDialogFragment()
    /**
     * Holds the picked category and time between dialog clicks and submit. In modify mode onCreate
     * replaces it with the passed item, so fields this screen does not edit go to the update
     * unchanged.
     */
    private var meet = Meet()
    private var viewType = 0 // 0: add, 1: modify

    private fun bindClickListeners() {
        // Bind click listeners to views
        findViewById<TextView>(R.id.text_meetadd_category).setOnClickListener { showCategoryDialog(it) }
        findViewById<TextView>(R.id.tvWhen).setOnClickListener { showWhenDialog(it) }
        findViewById<Button>(R.id.button_meetadd_submit).setOnClickListener { onSubmitClick(it) }
    }

    /**
     * Skips showing while the activity is finishing.
     */
    private fun showCategoryDialog(view: View) {
        if (!isFinishing) categoryDialog.show(supportFragmentManager, "categoryDialog")
    }

    private fun showWhenDialog(view: View) {
        if (!isFinishing) whenDialog.show(supportFragmentManager, "whenDialog")
    }

    private fun onSubmitClick(view: View) {
        submitMeet()
    }

    /**
     * A field holding only whitespace counts as empty. In modify mode onCreate fills all three
     * fields, so a back press there always shows the confirm dialog.
     */
    private fun hasDraft(): Boolean {
        return !findViewById<TextView>(R.id.tvWhen).text.isBlank() ||
                !findViewById<EditText>(R.id.etWhere).text.isBlank() ||
                !findViewById<EditText>(R.id.etContents).text.isBlank()
    }

    /**
     * Finds the confirm dialog by the same "dialog" tag onBackPressed shows it under, and leaves
     * the user on the form.
     */
    private fun dismissDraftDialog(view: View) {
        val dialog = supportFragmentManager.findFragmentByTag("dialog")
        if (dialog != null && dialog is TwoButtonDialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Dismisses the confirm dialog first, then closes the screen without a result.
     */
    private fun discardDraftAndFinish(view: View) {
        val dialog = supportFragmentManager.findFragmentByTag("dialog")
        if (dialog != null && dialog is TwoButtonDialogFragment) {
            dialog.dismiss()
        }
        finish()
    }

    /**
     * validateInput runs before showLoading, so a failed check never shows the loading state.
     * Category and time are already in meet from the dialogs or the extras; only the two text
     * fields are read here.
     */
    private fun submitMeet() {
        if (!validateInput()) return

        showLoading()

        if (viewType == 0) {
            // Add mode
            meet.place = findViewById<EditText>(R.id.etWhere).text.toString()
            meet.contents = findViewById<EditText>(R.id.etContents).text.toString()

            // Logged before the request is sent, so it fires even when the write later fails.
            // Modify mode logs no event.
            AnalyticsUtils.logEvent("meet_reg_complete")

            // The request runs on the io scheduler and its callbacks run on the main thread, so
            // the handlers can touch views directly.
            val disposable = SisApp.getMeetService().write(meet)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> handleCreateResponse(response) },
                    { error -> handleCreateError(error) }
                )

            // Registers the subscription with the base class's disposable tracking.
            addDisposable(disposable)
        } else {
            // Modify mode
            meet.place = findViewById<EditText>(R.id.etWhere).text.toString()
            meet.contents = findViewById<EditText>(R.id.etContents).text.toString()

            val disposable = SisApp.getMeetService().update(meet)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> handleUpdateResponse(response) },
                    { error -> handleUpdateError(error) }
                )

            addDisposable(disposable)
        }
    }

    /**
     * On success, the activity's own launching intent is reused as the result intent, with the new
     * meet's id added under the refresh key, and the screen finishes with RESULT_OK. Otherwise the
     * server's message is shown and the form stays open.
     */
    private fun handleCreateResponse(response: MeetResponse?) {
        hideLoading()
        if (response?.isSuccess!!) {
            // Return to list with result
            val intent = intent
            val meet = response.meet
            val meetIdx = meet!!.id!!
            intent.putExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", meetIdx)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            showAlert(response.resultMessage!!)
        }
    }

    /**
     * hideLoading runs first so the form is usable again. The stack trace is printed only when the
     * base handleError reports the error as not handled.
     */
    private fun handleCreateError(error: Throwable) {
        hideLoading()
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    /**
     * Returns the updated meet's id in the same way as handleCreateResponse, so the caller handles
     * both modes alike.
     */
    private fun handleUpdateResponse(response: MeetResponse?) {
        hideLoading()
        if (response?.isSuccess!!) {
            // Return to list with result
            val intent = intent
            val meet = response.meet
            val meetIdx = meet!!.id!!
            intent.putExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", meetIdx)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            showAlert(response.resultMessage!!)
        }
    }

    private fun handleUpdateError(error: Throwable) {
        hideLoading()
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    /**
     * Checks run in the order time, place, contents and stop at the first failure, so only one
     * toast appears. Focus moves only for the two text fields. The time check reads the label
     * text, not meet.time.
     */
    private fun validateInput(): Boolean {
        // Check if meet time is selected
        if (findViewById<TextView>(R.id.tvWhen).text.isBlank()) {
            showToastDefault(R.string.ma_msg_0)
            return false
        }

        // Check if place is entered
        if (findViewById<EditText>(R.id.etWhere).text.isBlank()) {
            showToastDefault(R.string.ma_msg_1)
            findViewById<EditText>(R.id.etWhere).requestFocus()
            return false
        }

        // Check if content is entered
        if (findViewById<EditText>(R.id.etContents).text.isBlank()) {
            showToastDefault(R.string.ma_msg_2)
            findViewById<EditText>(R.id.etContents).requestFocus()
            return false
        }

        return true
    }

    /**
     * Called by CategoryDialogFragment. It updates both the visible label and the meet that is
     * sent on submit.
     */
    fun selectCategory(item: MeetCategory) {
        findViewById<TextView>(R.id.text_meetadd_category).text = item.categoryName
        meet.category = item
    }

    /**
     * Called by TimeDialogFragment. The label text it sets is what validateInput and hasDraft
     * test.
     */
    fun selectTime(item: MeetTime) {
        findViewById<TextView>(R.id.tvWhen).text = item.text
        meet.time = item
    }

    /**
     * The dialog's first callback keeps the user on the form and the second discards the input and
     * finishes. The "dialog" tag is how both callbacks find the dialog again.
     */
    override fun onBackPressed() {
        if (hasDraft()) {
            TwoButtonDialogFragment(
                "",
                "작성중인 글이 있습니다.\n글작성을 취소하고 나가시겠습니까?",
                { view -> dismissDraftDialog(view) },
                { view -> discardDraftAndFinish(view) },
            ).show(supportFragmentManager, "dialog")
        } else {
            finish()
        }
    }

    /**
     * Shows every category's text as a list; tapping a row passes the matching constant to the
     * host activity and closes the sheet.
     */
    class CategoryDialogFragment : BaseBottomSheetDialog() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate dialog layout
            val view = layoutInflater.inflate(R.layout.dialog_list, container).rootView
            val btnNegative = view.findViewById<Button>(R.id.button_dialog_list_cancel)

            // Setup click listeners
            btnNegative.setOnClickListener { onCancelClick(it) }

            // Setup list view
            view.findViewById<BottomSheetListView>(R.id.list_dialog_list)
                .setAdapter(ArrayAdapter(requireActivity(), R.layout.row_dialog_list_item, MeetCategories.textValues()))

            // The row position indexes straight into MeetCategory.values(), so the adapter's
            // textValues() must list the categories in that same order; position 0 picks the first
            // constant.
            view.findViewById<BottomSheetListView>(R.id.list_dialog_list)
                .setOnItemClickListener { parent, view, position, id ->
                    onItemClick(parent, view, position, id)
                }

            return view
        }

        private fun onCancelClick(view: View) {
            dismiss()
        }

        private fun onItemClick(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            // The cast throws if the sheet is hosted by any other activity.
            val activity = activity as MeetAddActivity
            activity.selectCategory(MeetCategory.values()[position])
            dismiss()
        }
    }

    /**
     * Same flow as CategoryDialogFragment, but it lists MeetTime texts and reports the choice
     * through selectTime.
     */
    class TimeDialogFragment : BaseBottomSheetDialog() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate dialog layout
            val view = layoutInflater.inflate(R.layout.dialog_list, container).rootView
            val btnNegative = view.findViewById<Button>(R.id.button_dialog_list_cancel)

            // Setup click listeners
            btnNegative.setOnClickListener { onCancelClick(it) }

            // Setup list view
            view.findViewById<BottomSheetListView>(R.id.list_dialog_list)
                .setAdapter(ArrayAdapter(requireContext(), R.layout.row_dialog_list_item, MeetTimes.textValues()))

            view.findViewById<BottomSheetListView>(R.id.list_dialog_list)
                .setOnItemClickListener { parent, view, position, id ->
                    onItemClick(parent, view, position, id)
                }

            return view
        }

        private fun onCancelClick(view: View) {
            dismiss()
        }

        private fun onItemClick(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            val activity = activity as MeetAddActivity
            // The position maps to MeetTime.values() by index, so row order must match constant
            // order.
            activity.selectTime(MeetTime.values()[position])
            dismiss()
        }
    }

    /**
     * Launch extras are required. Bundle.getInt returns 0 for a missing key, so a missing view
     * type means add mode and a missing ordinal selects the first category.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_meetadd)

        // Setup toolbar with back button
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.baseline_keyboard_backspace_24)

        // Check if we're in edit mode or create mode
        val extras: Bundle = intent.extras!!

        val extraCategoryOrdinal = extras.getInt("extra_category_ordinal")
        viewType = extras.getInt("extra_view_type")

        if (viewType == 1) {
            // Only view type 1 loads the passed item; otherwise meet stays a fresh instance.
            meet = extras.getSerializable("extra_item") as Meet
        }

        LogUtil.logDebug("onCreate, EXTRA category : $extraCategoryOrdinal")
        LogUtil.logDebug("onCreate, viewType : $viewType")
        LogUtil.logDebug("onCreate, meet : $meet")

        bindClickListeners()

        // Setup data
        if (viewType == 1) {
            // Edit existing meet
            findViewById<TextView>(R.id.text_meetadd_header_title).setText(R.string.ma_mm)
            // A meet passed in for editing must carry a non-null time, and the label set here is
            // what validateInput later checks.
            findViewById<TextView>(R.id.tvWhen).text = meet.time!!.text
            findViewById<EditText>(R.id.etWhere).setText(meet.place)
            findViewById<EditText>(R.id.etContents).setText(meet.contents)
        } else {
            // Create new meet
            meet.category = MeetCategory.values()[extraCategoryOrdinal]
        }

        // Runs after both branches, so the category comes from the extras ordinal when adding and
        // from the passed meet when editing.
        findViewById<TextView>(R.id.text_meetadd_category).setText(meet.category!!.categoryName)

        // Setup input filters
        findViewById<EditText>(R.id.etWhere).filters = arrayOf(
            InputFilter.LengthFilter(maxPlaceLength)
        )

        findViewById<EditText>(R.id.etContents).filters = arrayOf(
            InputFilter.LengthFilter(maxContentsLength)
        )

        // Setup text change listener for contents
        findViewById<EditText>(R.id.etContents).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // s?.length gives the current character count, e.g. 12 typed characters show "12 /
            // 300".
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.text_meetadd_count).text = "${s?.length} / ${maxContentsLength}"
            }
        })

        if (viewType == 1) {
            // The watcher was attached after the modify branch filled the contents, so it did not
            // fire for that text and the counter is set by hand here.
            findViewById<TextView>(R.id.text_meetadd_count).text = "${findViewById<EditText>(R.id.etContents).text.length} / ${maxContentsLength}"
            findViewById<EditText>(R.id.etContents).requestFocus()
            // Puts the cursor after the existing text so editing continues at the end.
            findViewById<EditText>(R.id.etContents).setSelection(findViewById<EditText>(R.id.etContents).text.length)
        }

        setupInsets()

        applyInsetsPadding(findViewById<LinearLayout>(R.id.container))
    }

    /**
     * The toolbar's home button goes through onBackPressed, so it gets the same draft check as the
     * system back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Handle back button click - show draft dialog if needed
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
