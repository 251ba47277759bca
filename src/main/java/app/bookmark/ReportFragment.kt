/*
 * A settings screen form that lets the user pick a top category and, for some categories, a
 * second-level item, then either registers a coupon or sends a report or inquiry to the server.
 * The choice lives in topIdx and middleIdx, and the nested bottom sheet writes back to them by
 * calling selectTopOption or selectMiddleOption on the fragment that the hosting activity reports
 * as current. submitReport reads the on-screen text, maps it to a HelpType and routes it by the
 * substrings of referenceInfo to one of four Rx calls. Each call shows loading, registers its
 * disposable with the activity and handles the result on the main thread. The host must be a
 * SettingActivity, since the handlers cast activity to it.
 */
package app.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dormetro.android.R
import app.base.BaseActivity
import app.base.BaseFragment
import app.base.BaseBottomSheetDialog
import app.ui.KeyboardUtils
import com.dormetro.android.SisApp
import com.dormetro.android.enumtype.BoardActivityType
import com.dormetro.android.enumtype.BoardItemType
import com.dormetro.android.enumtype.HelpType
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.view.BottomSheetListView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReportFragment : BaseFragment() {
    /**
     * topIdx indexes topCategories, 0 to 3, with -1 meaning nothing is chosen; middleIdx indexes
     * reportReasons when topIdx is 1 and inquiryTypes when it is 2.
     */
    private var topIdx = -1
    private var middleIdx = -1

    /**
     * referenceInfo is matched by substring in submitReport and in sendInquiry's success handler,
     * and it is also sent with setHelp; referenceId is the board, comment or meet id those paths
     * use.
     */
    private var referenceInfo: String = ""
    private var referenceId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each key falls back on its own default, so a bundle with only top_idx still leaves
        // middleIdx at -1.
        arguments?.let {
            topIdx = requireArguments().getInt("top_idx", -1)
            middleIdx = requireArguments().getInt("middle_idx", -1)
            referenceInfo = requireArguments().getString("reference_info", "")
            referenceId = requireArguments().getLong("reference_id", -1L)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.report_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_item_report))

        (activity as SettingActivity).showButtonWithListener { submitReport() }

        view.findViewById<TextView>(R.id.tvTypeTop).setOnClickListener {
            LogUtil.logDebug("tvTypeTop")
            // Type 0 always makes the sheet list topCategories, so the -1 index has no effect
            // there.
            ReportOptionDialog(0, -1).show((activity as SettingActivity).supportFragmentManager, "topDialog")
        }
        view.findViewById<TextView>(R.id.tvTypeCenter).setOnClickListener {
            // The sheet gets the current topIdx to choose its list: 1 gives reportReasons, and any
            // other value, including -1, gives inquiryTypes.
            ReportOptionDialog(1, topIdx).show((activity as SettingActivity).supportFragmentManager, "middleDialog")
        }
        // 초기 선택
        if (topIdx != -1 && middleIdx != -1) {
            // selectTopOption must run first, because it sets the topIdx that selectMiddleOption
            // branches on and resets the center text to item 0. For example, top 1 and middle 2
            // end with reportReasons[2] on screen.
            selectTopOption(topIdx)
            selectMiddleOption(middleIdx)
        }
    }


    fun selectTopOption(idx: Int) {
        // 쿠폰등록에서 다른 탭으로 이동할 때, 텍스트 날림
        if (topIdx == 3) {
            resetInputs()
            requireView().findViewById<EditText>(R.id.etContents).visibility = View.VISIBLE
        }

        topIdx = idx

        // An idx outside 0 to 3 throws here, before topIdx is used.
        requireView().findViewById<TextView>(R.id.tvTypeTop).text = topCategories[idx]

        when (topIdx) {
            0 -> {  // 광고/제휴
                requireView().findViewById<TextView>(R.id.tvTypeCenter).visibility = View.GONE
            }

            1 -> {  // 신고하기
                // A new top pick shows the first item on screen but does not reset middleIdx, so
                // middleIdx can point at an item of the previous list.
                requireView().findViewById<TextView>(R.id.tvTypeCenter).text = reportReasons[0]
                requireView().findViewById<TextView>(R.id.tvTypeCenter).visibility = View.VISIBLE
            }

            2 -> {  // 이용문의
                requireView().findViewById<TextView>(R.id.tvTypeCenter).text = inquiryTypes[0]
                requireView().findViewById<TextView>(R.id.tvTypeCenter).visibility = View.VISIBLE
            }

            3 -> {  // 쿠폰등록
                requireView().findViewById<TextView>(R.id.tvTypeCenter).visibility = View.GONE
                // Content is hidden and cleared, so a coupon submit never carries stale report
                // text.
                requireView().findViewById<EditText>(R.id.etContents).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.etContents).text.clear()
                requireView().findViewById<LinearLayout>(R.id.llCoupon).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llTopNoCoupon).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only categories 1 and 2 have a second-level list to show; for 0 or 3 the index is stored and
     * nothing on screen changes.
     */
    fun selectMiddleOption(idx: Int) {
        middleIdx = idx
        when (topIdx) {
            1 -> { requireView().findViewById<TextView>(R.id.tvTypeCenter).text = reportReasons[idx] }
            2 -> { requireView().findViewById<TextView>(R.id.tvTypeCenter).text = inquiryTypes[idx] }
        }
    }

    private fun submitReport() {

        // The keyboard is hidden from whichever input is visible in the current mode.
        if(topIdx == 3) {
            KeyboardUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.etCoupon))
        } else {
            KeyboardUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.etContents))
        }

        val content = requireView().findViewById<EditText>(R.id.etContents).text.toString()

        // helpType stays null when topIdx is -1, which triggers the "select an item" toast below.
        var helpType: HelpType? = null

        when (topIdx) {
            0 -> { helpType = HelpType.PARTNER }
            1, 2 -> { // 신고, 문의 -> 선택된 항목 텍스트로 타입 확인
                // The type comes from the displayed text rather than from middleIdx, so the labels
                // in the companion arrays must match what findTypeByText recognises; a null result
                // falls into the same toast.
                helpType = HelpType.findTypeByText(requireView().findViewById<TextView>(R.id.tvTypeCenter).text.toString())
            }
            3 -> {
                val couCode = requireView().findViewById<EditText>(R.id.etCoupon).text.toString().trim()

                when {
                    (couCode.isBlank()) -> {
                        (activity as SettingActivity).showToastDefault("쿠폰코드를 입력해 주세요.")
                        return
                    }
                }

                // The coupon path returns here on both branches, so the helpType and content
                // checks below never apply to coupons.
                registerCoupon(couCode)
                return
            }
        }

        when {
            (helpType == null) -> {
                (activity as SettingActivity).showToastDefault("항목을 선택해 주세요.")
                return
            }
            (content.trim().isBlank()) -> {
                (activity as SettingActivity).showToastDefault("내용을 입력해 주세요.")
                return
            }
        }

        // The branches are tested in order and the first substring match wins. "recomment" also
        // contains "comment", so it is tested first.
        if(referenceInfo.contains("board")) {
            reportBoard(referenceId, helpType, content)
        } else if(referenceInfo.contains("recomment")) {
            reportComment(BoardItemType.RECOMMENT, referenceId, helpType, content)
        } else if(referenceInfo.contains("comment")) {
            reportComment(BoardItemType.COMMENT, referenceId, helpType, content)
        } else if(referenceInfo.contains("meet")) {
            // The meet case calls the same method as the fallback; the only difference comes
            // later, in sendInquiry's success handler, which tests referenceInfo again.
            sendInquiry(helpType, content)
        } else {
            sendInquiry(helpType, content)
        }
    }

    /**
     * Reports a board post through the shared board activity endpoint with the REPORT action and
     * the trimmed text.
     */
    private fun reportBoard(boardId: Long, helpType: HelpType, content: String) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getBoardService()
            .activity(
                BoardItemType.BOARD,
                boardId,
                BoardActivityType.REPORT,
                helpType,
                content.trim()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (activity as BaseActivity).hideLoading()
                if (it?.isSuccess()!!) {

                    // The board id is stored before the alert is shown, and the activity then
                    // closes through finishWithReportComplete rather than a plain finish.
                    AppPref.addReportBoard(boardId)
                    (activity as SettingActivity).showAlertWithListener("신고가 완료되었습니다.",
                        onClickListener = {
                            (activity as SettingActivity).finishWithReportComplete()
                        }
                    )
                } else {
                    (activity as SettingActivity).showAlert( it.resultMessage ?: getString(R.string.msg_retry_error))
                }
            }, {
                (activity as BaseActivity).hideLoading()
                // handleError decides whether the error was dealt with; only unhandled errors are
                // printed.
                if (!(activity as BaseActivity).handleError(it)) {
                    it.printStackTrace()
                }
            })
        )
    }

    /**
     * Uses the same endpoint as reportBoard with the caller's item type, COMMENT or RECOMMENT. On
     * success it stores no id and closes with a plain finish.
     */
    private fun reportComment(boardItemType: BoardItemType, commentId: Long, helpType: HelpType, content: String) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getBoardService()
            .activity(
                boardItemType,
                commentId,
                BoardActivityType.REPORT,
                helpType,
                content.trim()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (activity as BaseActivity).hideLoading()
                if (it?.isSuccess()!!) {
                    (activity as SettingActivity).showAlertWithListener("신고가 완료되었습니다.",
                        onClickListener = {
                            (activity as SettingActivity).finish()
                        }
                    )

                } else {
                    (activity as SettingActivity).showAlert( it.resultMessage ?: getString(R.string.msg_retry_error))
                }
            }, {
                (activity as BaseActivity).hideLoading()
                if (!(activity as BaseActivity).handleError(it)) {
                    it.printStackTrace()
                }
            })
        )
    }

    /**
     * Sends the trimmed coupon code. Success reads the "message" result item and shows the
     * completion dialog only when that item is present; otherwise loading just ends with no
     * dialog.
     */
    private fun registerCoupon(couponCode: String) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService()
            .registCoupon(
                couponCode
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (activity as BaseActivity).hideLoading()
                if (it?.isSuccess()!!) {
                    val msg: String? = it.getResultItem("message")
                    msg?.let {
                        showCompleteDialog(msg)
                    }
                } else {
                    // Falls back to the retry text when the server gives no message.
                    it.resultMessage?.let {
                        (activity as SettingActivity).showAlert( it)
                    } ?: run {
                        (activity as SettingActivity).showAlert( getString(R.string.msg_retry_error))
                    }
                }
            }, {
                (activity as BaseActivity).hideLoading()
                if (!(activity as BaseActivity).handleError(it)) {
                    it.printStackTrace()
                }
            })
        )
    }

    /**
     * Sends the help request with the trimmed content and the raw referenceInfo.
     */
    private fun sendInquiry(helpType: HelpType, content: String) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService()
            .setHelp(
                helpType,
                content.trim(),
                referenceInfo
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (activity as BaseActivity).hideLoading()
                if (it?.isSuccess()!!) {
                    (activity as SettingActivity).showAlertWithListener("문의/신고하기가 완료되었습니다.",
                        onClickListener = {
                            if(referenceInfo.contains("meet")) {
                                // The meet id is stored only when the user dismisses the success
                                // alert, and the screen then closes with finishWithReportComplete.
                                AppPref.addReportMeet(referenceId)
                                (activity as SettingActivity).finishWithReportComplete()
                            } else {
                                (activity as SettingActivity).finish()
                            }
                        }
                    )
                } else {
                    (activity as SettingActivity).showAlert( it.resultMessage ?: getString(R.string.msg_retry_error))
                }
            }, {
                (activity as BaseActivity).hideLoading()
                if (!(activity as BaseActivity).handleError(it)) {
                    it.printStackTrace()
                }
            })
        )
    }

    /**
     * Undoes the coupon mode layout and clears the code; the caller is expected to make the
     * content box visible again.
     */
    private fun resetInputs() {
        requireView().findViewById<LinearLayout>(R.id.llCoupon).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llTopNoCoupon).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.etCoupon).text.clear()
    }

    /**
     * Shows the server's text with a fixed coupon-registered title and closes the activity once it
     * is dismissed.
     */
    private fun showCompleteDialog(msg: String) {
        (activity as SettingActivity).showAlertWithTitle(msg, "쿠폰등록 완료",
            onClickListener = {
                (activity as SettingActivity).finish()
            }
        )
    }

    /**
     * selectedType and initialIndex are set through the secondary constructor, which keeps the type
     * in the arguments too, so a sheet the system re-creates through the no-arg constructor gets it
     * back in onCreate. The index is not kept (the re-created fragment's topIdx starts over), so
     * there it stays null: a middle sheet then shows inquiryTypes, and a pick is routed to
     * selectMiddleOption.
     */
    class ReportOptionDialog(): BaseBottomSheetDialog() {
        private var initialIndex: Int? = null
        private var selectedType: Int? = null

        constructor(type: Int, index: Int): this() {
            this.selectedType = type
            this.initialIndex = index
            // Only the type goes into the bundle; the index lives only in the field.
            arguments = Bundle().apply { putInt("type", type) }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // getInt returns 0 for a missing key, but arguments are only set by the secondary
            // constructor, which always writes "type".
            arguments?.let { selectedType = it.getInt("type") }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The layout is inflated with no parent, so the sheet's root view is the layout's own
            // root.
            val view = layoutInflater.inflate(R.layout.radio_list_bottomsheet, null).rootView
            view.findViewById<Button>(R.id.btnClose).setOnClickListener { dismiss() }

            // 상위 항목
            if(selectedType != null && selectedType == 0) {
                view.findViewById<BottomSheetListView>(R.id.listView).apply {
                    adapter = ArrayAdapter(requireActivity(), R.layout.simple_list_item, getTopCategories())
                }

                // 상위 항목이 아닐 때는 분기 처리
            } else if(initialIndex == null || (initialIndex != 1)) {
                view.findViewById<BottomSheetListView>(R.id.listView).apply {
                    adapter = ArrayAdapter(requireActivity(), R.layout.simple_list_item, getInquiryTypes())
                }
            } else {
                view.findViewById<BottomSheetListView>(R.id.listView).apply {
                    adapter = ArrayAdapter(requireActivity(), R.layout.simple_list_item, getReportReasons())
                }
            }

            // position indexes the array this sheet listed, which must be the same array that
            // selectMiddleOption or selectTopOption indexes. The cast requires the activity's
            // current fragment to be a ReportFragment.
            view.findViewById<BottomSheetListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
                if(selectedType == null || (selectedType != 0)) {
                    ((activity as SettingActivity).currentBaseFragment as ReportFragment).selectMiddleOption(position)
                } else {
                    ((activity as SettingActivity).currentBaseFragment as ReportFragment).selectTopOption(position)
                }
                // The sheet closes after each pick, so each selection needs a new sheet.
                dismiss()
            }

            return view
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    companion object {
        /**
         * The order of topCategories must match the when branches for 0 to 3 in selectTopOption
         * and submitReport.
         */
        private val topCategories = arrayOf("광고/제휴", "신고하기", "이용문의", "쿠폰등록")
        private val reportReasons = arrayOf("아웃팅", "남자/미성년자", "사진도용", "불쾌감을 주는 사진", "스팸신고", "기타")
        private val inquiryTypes = arrayOf("인증", "오류신고", "결제/상품문의", "개선/건의사항", "기타")

        /**
         * These return the arrays themselves, so writing into a returned array changes the labels
         * for every user of these lists.
         */
        fun getTopCategories() = topCategories
        fun getReportReasons() = reportReasons
        fun getInquiryTypes() = inquiryTypes
    }
}
