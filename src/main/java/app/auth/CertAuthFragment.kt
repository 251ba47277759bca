/*
 * Runs the phone-certification step of signup. onViewCreated turns two phrases in the description
 * into tappable, colored links, one opening a mail client and one opening a chat page, and wires
 * the main button to onActionClick. What that button does depends on two flags: loginMode, set by
 * showAlreadyRegistered, and finishMode, set by showFailure. Both methods swap the screen into a
 * notice layout; while neither flag is set, the button opens a certification dialog. Every view
 * lookup goes through findCachedView, whose cache is emptied in onDestroyView.
 */
package app.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseActivity
import app.base.BaseFragment
import app.cert.CertFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.colorOf
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
class CertAuthFragment : BaseFragment() {

    @field:JvmField
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Exact text searched for inside the layout's caption; where it is found decides the start and
     * end of the email link spans.
     */
    private val email = "auth@company.example"
    /**
     * Label searched for both in the first caption and in the notice caption built by
     * buildLinkText, to place the chat link.
     */
    private val inquiryLabel = "예시 카카오 1:1문의"

    // 이미 가입된 사용자인 경우 버튼을 "로그인"으로 처리
    var loginMode = false
        private set
    // 인증 실패 시 종료 모드("처음으로 이동")
    var finishMode = false
        private set
    /**
     * A single dialog instance is created with the fragment and reused, so its arguments are set
     * again before each show, and dismissCertDialog closes this same object.
     */
    private val certDialog = CertFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = getString(R.string.title_cert_phone)

        (activity as SignupActivity?)!!.setTitleText(title)
        (activity as SignupActivity?)!!.setActionButtonText("")

        // Reads the caption as the layout provides it, so the spans are laid over the existing
        // wording instead of rebuilding the text.
        val caption = (findCachedView(R.id.tv_cert_desc) as TextView).getText()

        // Offsets come from a plain text search; if a phrase starts at index 10 and is 20
        // characters long, both of its spans cover indices 10 to 30, end exclusive.
        val emailPos = caption.indexOf(email)
        val kakaoPos = caption.indexOf(inquiryLabel)

        val builder = SpannableStringBuilder(caption)
        // Each link takes two spans over the same range: a ClickableSpan for the tap and a
        // separate ForegroundColorSpan for the link color resource.
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    this@CertAuthFragment.sendEmail()
                }
            },
            emailPos, emailPos + email.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // SPAN_EXCLUSIVE_INCLUSIVE lets the color extend over text inserted at the span's end,
        // which the EXCLUSIVE_EXCLUSIVE click spans do not do.
        builder.setSpan(
            ForegroundColorSpan(colorOf(activity as SignupActivity, R.color.link_text)),
            emailPos, emailPos + email.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    this@CertAuthFragment.openKakaoChat()
                }
            },
            kakaoPos, kakaoPos + inquiryLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(colorOf(activity as SignupActivity, R.color.link_text)),
            kakaoPos, kakaoPos + inquiryLabel.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        (findCachedView(R.id.tv_cert_desc) as TextView).setMovementMethod(LinkMovementMethod.getInstance())
        (findCachedView(R.id.tv_cert_desc) as TextView).setText(builder, TextView.BufferType.SPANNABLE)

        (findCachedView(R.id.btn_cert) as Button).setOnClickListener { view -> this.onActionClick(view) }
    }

    /**
     * finishMode is checked before loginMode, so if both flags were set, closing the activity
     * would win over the login path.
     */
    private fun onActionClick(view: View) {
        if (finishMode) {
            // 인증 실패 상태 — SignupActivity 종료
            (activity as SignupActivity?)!!.finish()
        } else if (loginMode) {
            // 이미 가입 상태
            AnalyticsUtils.logEvent("signup_auth_login")
            (activity as SignupActivity?)!!.restartIntroWithLoginDialog()
        } else {
            // Default path: logs the event, then shows the certification dialog through the
            // activity's fragment manager with a request code in its arguments.
            AnalyticsUtils.logEvent("signup_auth_btn")
            val args = Bundle()
            args.putInt("req_code", 2010)
            certDialog.setArguments(args)

            val fm = (activity as SignupActivity?)!!.getSupportFragmentManager()
            certDialog.show(fm, "certDialog")
        }
    }

    // 카카오톡 1:1 채팅방으로 이동
    private fun openKakaoChat() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Handled by any app that accepts ACTION_VIEW for this URL; startActivity throws
        // ActivityNotFoundException if none does.
        intent.setData(Uri.parse("https://pf.kakao.com/_example/chat"))
        startActivity(intent)
    }

    // 이미 가입된 사용자 감지 시 화면을 "Already Registered" 분기로 전환
    fun showAlreadyRegistered() {
        (findCachedView(R.id.tv_cert_guide) as TextView).setVisibility(View.GONE)
        (findCachedView(R.id.layout_cert_guide) as LinearLayout).setVisibility(View.GONE)
        (findCachedView(R.id.tv_notice) as TextView).setVisibility(View.VISIBLE)
        (findCachedView(R.id.tv_notice) as TextView).setText("이미 가입된 사용자입니다.\n가입한 계정정보로 로그인해주세요.")
        (findCachedView(R.id.tv_cert_desc) as TextView).setText(buildLinkText(), TextView.BufferType.SPANNABLE)
        (activity as BaseActivity?)!!.hideActionBarUp()
        (findCachedView(R.id.btn_cert) as Button).setText("로그인")
        // Set after the screen has been swapped, so the next button tap takes the login branch of
        // onActionClick.
        loginMode = true
    }

    // 인증 실패 시 "처음으로 이동" 화면으로 전환
    // @param failMsg 실패 사유 메시지
    fun showFailure(failMsg: String) {
        (findCachedView(R.id.tv_cert_guide) as TextView).setVisibility(View.GONE)
        (findCachedView(R.id.layout_cert_guide) as LinearLayout).setVisibility(View.GONE)
        (findCachedView(R.id.tv_notice) as TextView).setVisibility(View.VISIBLE)
        (findCachedView(R.id.tv_fail_reason) as TextView).setVisibility(View.VISIBLE)
        (findCachedView(R.id.tv_fail_reason) as TextView).setText(getString(R.string.cert_fail) + " " + failMsg)
        (findCachedView(R.id.tv_cert_desc) as TextView).setText(buildLinkText(), TextView.BufferType.SPANNABLE)
        (activity as BaseActivity?)!!.hideActionBarUp()
        (findCachedView(R.id.btn_cert) as Button).setText("처음으로 이동")
        // From here on, the button's next tap finishes the signup activity instead of opening the
        // dialog.
        finishMode = true
    }

    // "1:1문의" 클릭 가능한 Text
    private fun buildLinkText(): SpannableStringBuilder {
        // Built from the string resource rather than the current caption, so the notice layout
        // carries only the chat link and no email link.
        val caption = getString(R.string.auth_desc2)
        val kakaoPos = caption.indexOf(inquiryLabel)

        val builder = SpannableStringBuilder(caption)
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    this@CertAuthFragment.openKakaoChat()
                }
            },
            kakaoPos, kakaoPos + inquiryLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(colorOf(activity as SignupActivity, R.color.link_text)),
            kakaoPos, kakaoPos + inquiryLabel.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        (findCachedView(R.id.tv_cert_desc) as TextView).setMovementMethod(LinkMovementMethod.getInstance())

        return builder
    }

    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The mailto: URI opens a mail composer already addressed to the fixed address.
        intent.setData(Uri.parse("mailto:" + email))
        startActivity(intent)
    }

    /**
     * Returns the cached view for this id, or looks it up in the fragment's root view and caches
     * any hit. It returns null before the view exists or when the id is absent, and callers'
     * non-null casts then throw.
     */
    fun findCachedView(viewId: Int): View? {
        var view: View? = viewCache[viewId]
        if (view == null) {
            val rootView = getView()
            if (rootView != null) {
                view = rootView.findViewById<View>(viewId)
                if (view != null) {
                    viewCache[viewId] = view
                } else {
                    view = null
                }
            }
        }
        return view
    }

    /**
     * Closes the shared dialog instance and hides the host's loading indicator in one call.
     */
    fun dismissCertDialog() {
        LogUtil.logDebugWithTag(TAG, "dismissCertDialog")
        certDialog.dismiss()
        (activity as BaseActivity?)!!.hideLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_signup_cert, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    /**
     * The fragment can outlive its view, so the cache is cleared to keep references into a
     * destroyed hierarchy from being returned later.
     */
    override fun clearCachedViews() {
        viewCache.clear()
    }

    companion object {
        /**
         * Log tag used by dismissCertDialog.
         */
        private const val TAG = "SignupCertFragment"
    }
}
