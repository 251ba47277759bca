package com.dormetro.android.ui.find

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.cert.CertFragment
import com.dormetro.android.ui.common.DormantAccountActivity
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.colorOf

/** 아이디 찾기 / 비밀번호 찾기 화면. 인텐트의 "extra_type" 값(0: 아이디, 그 외: 비밀번호)으로 모드를 나눈다. */
class FindIdPwActivity : BaseActivity() {

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private var searchType = 0

    private val helpEmail = "help@support.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_find_id_pw_activity)
        setupToolbar(view(R.id.toolbar) as Toolbar, R.drawable.ic_toolbar_back)

        // extras is force-unwrapped, so starting this screen without any extras throws; a missing
        // "extra_type" key reads as 0 and selects the ID mode.
        searchType = intent.extras!!.getInt("extra_type")
        if (searchType == 0) applyFindTexts() else applyResetTexts()

        (view(R.id.btn_auth) as Button).setOnClickListener { onAuthClick(it) }
        (view(R.id.btn_confirm) as Button).setOnClickListener { onCloseClick(it) }

        // the help mail address in the notice text is colored and opens a mail app on tap
        val body = (view(R.id.txt_help_notice) as TextView).text
        // indexOf returns -1 when the notice text lacks the address, and setSpan then rejects the
        // negative start, so the layout text must contain helpEmail verbatim.
        val emailIdx = body.indexOf(helpEmail)
        val spannable = SpannableStringBuilder(body)
        // The clickable span needs LinkMovementMethod on the TextView, set below, or taps never
        // reach onClick.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = sendHelpEmail()
        }, emailIdx, emailIdx + helpEmail.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // INCLUSIVE at the end lets text inserted right after the address take the color too; the
        // click span above stays EXCLUSIVE.
        spannable.setSpan(ForegroundColorSpan(colorOf(this, R.color.primary)),
            emailIdx, emailIdx + helpEmail.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        (view(R.id.txt_help_notice) as TextView).movementMethod = LinkMovementMethod.getInstance()
        (view(R.id.txt_help_notice) as TextView).setText(spannable, TextView.BufferType.SPANNABLE)

        (view(R.id.txt_notice_none_id_pw) as TextView).setOnClickListener { onModeSwitchClick(it) }

        setupInsets()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /** Looks up a view by id and caches it once found. */
    fun view(id: Int): View? {
        // Only non-null lookups are cached, so an id absent from the layout is searched again on
        // every call.
        var found: View? = viewCache[id]
        if (found == null) {
            found = findViewById(id)
            if (found != null) viewCache[id] = found
        }
        return found
    }

    private fun onAuthClick(v: View) = showAuthDialog()
    private fun onCloseClick(v: View) = finish()

    /** Switches the screen to the password mode and restores the form state. */
    private fun onModeSwitchClick(v: View) {
        // The switch is one-way: nothing here returns the screen to the ID mode, and later auth
        // requests use the password code.
        searchType = 1
        applyResetTexts()
        (view(R.id.txt_special_notice) as TextView).text = ""
        (view(R.id.txt_special_notice) as TextView).visibility = View.GONE
        (view(R.id.btn_auth) as Button).visibility = View.VISIBLE
        (view(R.id.btn_confirm) as Button).visibility = View.GONE
        (view(R.id.txt_help_notice) as TextView).visibility = View.VISIBLE
        (view(R.id.layout_find_result) as LinearLayout).visibility = View.GONE
    }

    private fun showAuthDialog() {
        val f = CertFragment()
        // The request code tells CertFragment which flow started it: 1010 for ID lookup, 1020 for
        // the password mode.
        f.arguments = Bundle().apply { putInt("req_code", if (searchType == 0) 1010 else 1020) }
        f.show(supportFragmentManager, "authDialog")
    }

    /**
     * The cast is non-null, so this throws if no fragment with the "authDialog" tag is attached;
     * every result callback calls it first.
     */
    private fun dismissAuthDialog() { (supportFragmentManager.findFragmentByTag("authDialog") as CertFragment).dismiss() }

    /** Opens a mail app addressed to the help mail address. */
    private fun sendHelpEmail() {
        // A mailto: URI with ACTION_VIEW lets any mail app handle it; startActivity throws
        // ActivityNotFoundException when none is installed.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("mailto:$helpEmail")
        startActivity(intent)
    }

    /**
     * Sets the title to [title]. [withSubmitHint] is shown below it when not blank;
     * otherwise the hint view is hidden and cleared.
     */
    private fun showResult(title: String, withSubmitHint: String?) {
        (view(R.id.txt_title) as TextView).text = title
        // Null and blank hints both hide the view, and the text is cleared so a later VISIBLE
        // shows no stale hint.
        if (withSubmitHint.isNullOrBlank()) {
            (view(R.id.txt_special_notice) as TextView).visibility = View.GONE
            (view(R.id.txt_special_notice) as TextView).text = ""
        } else {
            (view(R.id.txt_special_notice) as TextView).visibility = View.VISIBLE
            (view(R.id.txt_special_notice) as TextView).text = withSubmitHint
        }
    }

    /**
     * Shows an unsuccessful identity check. [result] is "cancel" when the user cancelled,
     * otherwise a message to show, or null when no matching member was found.
     */
    fun onAuthResult(result: String?) {
        dismissAuthDialog()
        when {
            // "cancel" is checked before the mode, so a cancel message is the same in both modes.
            result == "cancel" ->
                showResult("본인인증이 취소 되었습니다.", null)
            searchType == 0 ->
                if (result != null) showResult(result, "입력한 정보가 회원정보와 일치한지 확인해주세요.")
                else showResult("일치하는 정보가 없습니다.",
                    "입력한 정보가 회원정보와 일치한지 확인해주세요.")
            else ->
                if (result != null) showResult(result, "입력한 정보가 회원정보와 일치한지 확인해주세요.")
                else showResult("일치하는 정보가 없습니다.",
                    "입력한 정보가 회원정보와 일치한지 확인해주세요.")
        }
    }

    /**
     * Shows a successful identity check: the found ID in the ID mode, or in the password mode
     * the notice that a temporary password was sent to the mail address [findId].
     */
    fun showAuthOutcome(findId: String?) {
        dismissAuthDialog()
        if (searchType == 0) {
            // The found ID goes into the title and the hint line carries the lead-in; a null
            // findId throws here in the ID mode.
            if (view(R.id.txt_special_notice) != null) showResult(findId!!, "회원님의 아이디는 다음과 같습니다.")
            (view(R.id.txt_help_notice) as TextView).visibility = View.GONE
            (view(R.id.layout_find_result) as LinearLayout).visibility = View.VISIBLE
        } else {
            // With a null address in the password mode the title is left as it was, and only the
            // buttons change below.
            if (findId != null) {
                (view(R.id.txt_special_notice) as TextView).text = ""
                (view(R.id.txt_special_notice) as TextView).visibility = View.GONE
                // The address is embedded in the message, so indexOf(findId) below always finds it
                // at its first occurrence.
                val fullMessage = "임시 비밀번호가 회원님의 메일 ${findId}로 발송되었습니다.\n메일함을 확인해보세요."
                val spannable = SpannableStringBuilder(fullMessage)
                // the mail address is highlighted in the primary color
                spannable.setSpan(ForegroundColorSpan(colorOf(this, R.color.primary)),
                    fullMessage.indexOf(findId), fullMessage.indexOf(findId) + findId.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                (view(R.id.txt_title) as TextView).setText(spannable, TextView.BufferType.SPANNABLE)
            }
            (view(R.id.txt_special_notice) as TextView).visibility = View.GONE
        }
        (view(R.id.btn_auth) as Button).visibility = View.GONE
        (view(R.id.btn_confirm) as Button).visibility = View.VISIBLE
    }

    /** A dormant account was found: hands [uid] off to [DormantAccountActivity]. */
    fun openDormantAccount(uid: String) {
        val bundle = DormantAccountActivity.Companion.createArguments(uid)
        val intent = Intent(this, DormantAccountActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /** Texts for the ID lookup mode. */
    fun applyFindTexts() {
        (view(R.id.txt_description) as TextView).text = resources.getString(R.string.app_find_idpw_desc_find)
        (view(R.id.txt_title) as TextView).text = resources.getString(R.string.app_find_idpw_title_find)
    }

    /** Texts for the password mode. */
    private fun applyResetTexts() {
        (view(R.id.txt_description) as TextView).text = resources.getString(R.string.app_find_idpw_desc_reset)
        (view(R.id.txt_title) as TextView).text = resources.getString(R.string.app_find_idpw_title_reset)
    }

    companion object
}
