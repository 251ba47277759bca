/*
 * Lets the user edit one field of a user profile detail, chosen by the integer "type" extra, on a
 * single layout shared by every field. onCreate reads that type, a first-edit flag and a
 * serialized UserProfileDetail from the intent, and setupFieldByType then shows, limits and
 * pre-fills only the views the chosen field needs. The save button and the overseas-residence
 * dialog both call validateAndSave, which copies the input back into userDetail and checks it. On
 * a first edit the updated detail is returned as the activity result with no network call;
 * otherwise it goes to the server through an Rx call and, on success, is written into AppPref
 * before the result is returned. The fields userDetail, maxLength and isCodeControl are the state
 * that setup, the listeners and saving share.
 */
package com.dormetro.android.ui.profile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.base.BaseActivity
import app.dialog.ConfirmDialog
import ui.DimenUtils
import app.ui.KeyboardUtils

import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.UserProfileDetail
import com.dormetro.android.enumtype.CityType
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.utils.AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.view.TitleEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Every branch looks up fixed view ids (etValue, etValue1 to etValue9, tvNumber, llRadio), so the
 * layout is expected to hold all of them even when a type leaves some hidden.
 */
class ProfileEditSubActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit_sub_other)

        // 1. 툴바 설정
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_back_202020)

        // 2. 데이터 초기화
        val extras = intent.extras!!
        // The extras!! above throws if the intent has no extras; a "type" matching none of the
        // TYPE_ constants passes through every when branch, so no field is set up and saving
        // returns the detail unchanged.
        editType = extras.getInt("type")
        isFirstEdit = extras.getBoolean("extra_is_first", false)

        // 유저 상세 정보 가져오기
        val serializable = extras.getSerializable("temp_user_detail")

        // With no detail passed, a new UserProfileDetail is built so that later reads and writes
        // have an object to work on.
        if (serializable == null) {
            LogUtil.logDebugWithTag(TAG, "onCreate, 전달받은 UserDetail 이 null 이다???")
            userDetail = UserProfileDetail("")
        } else {
            // The cast throws ClassCastException if the extra holds some other Serializable type.
            userDetail = serializable as UserProfileDetail
        }

        // 3. 화면 구성 (Type 별 분기)
        setupFieldByType()

        // 4. 저장 버튼 설정
        findViewById<Button>(R.id.btnSave).setOnClickListener { view -> onSaveClicked(view) }

        setupInsets()
        applyInsetsPadding(findViewById<ScrollView>(R.id.scrollContainer))
    }

    /**
     * UI 구성을 담당하는 메인 함수
     * 요청된 항목(성격, 좋아하는 것, 관심사, 인스타, 닉네임, 한마디, 지역) 처리
     */
    private fun setupFieldByType() {
        // Each branch sets the title and subtitle, shows the inputs it needs and copies the
        // current value from userDetail into them.
        when (editType) {
            TYPE_NICKNAME -> {
                // Nickname uses its title as the hint and is capped at 10 characters, with the "n
                // / 10" counter shown.
                showTextField("닉네임", "닉네임", "닉네임을 입력해주세요.", 10)
                findViewById<TitleEditText>(R.id.etValue).apply {
                    setText(userDetail?.nickname)
                    setInputType(InputType.TYPE_CLASS_TEXT)
                }
            }

            TYPE_SAY -> {
                // The hint is empty and the text is capped at 80 characters; maxLines below only
                // limits the visible lines, not the length.
                showTextField("한마디", "소개글을 입력해주세요.", "", 80)
                findViewById<TitleEditText>(R.id.etValue).apply {
                    setText(userDetail?.message)
                    maxLines = 4
                }
            }

            // The region editor hides the text field and builds a RadioGroup at runtime: one
            // overseas button first, then one button for each other CityType.
            TYPE_LIVE -> {
                showSimpleField("지역", "거주 지역을 선택해주세요.")
                findViewById<TitleEditText>(R.id.etValue).visibility =
                    View.GONE

                val radioGroup = RadioGroup(this).apply {
                    setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->

                        if (checkedId == R.id.radio_checkbox_0) {
                            // isCodeControl is set just before the overseas button is checked
                            // during setup. RadioGroup reports an already-checked child when it is
                            // added, so that single callback lands here and clears the flag
                            // instead of opening the dialog.
                            if (isCodeControl) {
                                LogUtil.logDebugWithTag(
                                    TAG,
                                    "radio checkbox 0, isCodeControl true.. return"
                                )
                                isCodeControl = false
                                return@setOnCheckedChangeListener
                            }

                            // Picking overseas sets live at once and leaves liveDetail to the
                            // country-name dialog.
                            userDetail?.live = CityType.FOREIGN_COUNTRY
                            showLiveDialog()
                        } else {
                            // Each other button carries its CityType in its tag; choosing one
                            // clears liveDetail so a country name typed earlier is not kept.
                            val radioButton = this@ProfileEditSubActivity.findViewById<RadioButton>(checkedId)
                            val cityType = radioButton.tag as CityType
                            LogUtil.logDebugWithTag(TAG, "click " + cityType.name)
                            userDetail?.live = cityType
                            userDetail?.liveDetail = null
                        }
                    }
                }

                // "해외" 옵션 (Radio 0, 별도 처리)
                val rbOverseas = layoutInflater.inflate(
                    R.layout.layout_profile_radio_button, null
                ) as RadioButton
                // This fixed id is how the listener and the dialog's cancel action recognise the
                // overseas button.
                rbOverseas.id = R.id.radio_checkbox_0
                rbOverseas.text = CityType.FOREIGN_COUNTRY.getText()
                rbOverseas.tag = CityType.FOREIGN_COUNTRY

                if (userDetail?.live == CityType.FOREIGN_COUNTRY) {
                    isCodeControl = true
                    rbOverseas.isChecked = true
                }

                // -1 is MATCH_PARENT: full width, 48dp tall, with a 20dp bottom margin that
                // separates overseas from the rest of the list.
                val params = LinearLayout.LayoutParams(-1, DimenUtils.dp(48))
                params.setMargins(0, 0, 0, DimenUtils.dp(20))
                rbOverseas.layoutParams = params
                radioGroup.addView(rbOverseas)

                // 나머지 지역 옵션 동적 생성
                val params2 = LinearLayout.LayoutParams(-1, DimenUtils.dp(48))
                // One params object is shared by all remaining buttons, each with a 1dp top
                // margin.
                params2.setMargins(0, DimenUtils.dp(1), 0, 0)

                // Numbering starts at 1 because radio_checkbox_0 belongs to overseas;
                // getIdentifier resolves "radio_checkbox_N" by name and returns 0 if no such id
                // resource exists.
                var rbCount = 1
                for (city in CityType.entries) {
                    // The overseas entry is skipped by its display text because it was added
                    // above.
                    if (city.getText() == "해외") continue

                    val rbItem = layoutInflater.inflate(
                        R.layout.layout_profile_radio_button, null
                    ) as RadioButton
                    rbItem.id = resources.getIdentifier(
                        "radio_checkbox_" + rbCount,
                        "id",
                        packageName
                    )

                    rbItem.layoutParams = params2
                    rbItem.text = city.getText()
                    rbItem.tag = city
                    radioGroup.addView(rbItem)
                    rbCount++
                }

                findViewById<LinearLayout>(R.id.llRadio).addView(radioGroup)

                // 초기 선택 상태 복원 (isChecked)
                for (i in 0..16) {
                    // Restoring the selection walks radio_checkbox_0 to radio_checkbox_16, 17
                    // buttons in all, so the group must hold a button with each of those ids; a
                    // missing one makes findViewById return null and the tag cast fail.
                    val resId = resources.getIdentifier(
                        "radio_checkbox_$i",
                        "id",
                        packageName
                    )
                    val rb = findViewById<RadioButton>(resId)
                    val city = rb.tag as CityType

                    LogUtil.logDebugWithTag(TAG, "radio : " + i + ", type : " + city.name)

                    // Checking a button here fires the group listener; for a domestic city that
                    // assigns the same live again and sets liveDetail to null.
                    if (userDetail?.live == city) {
                        rb.isChecked = true
                    }
                }
            }

            // --- Multiline List Types ---

            TYPE_CHARACTER, TYPE_LIKE, TYPE_INTEREST -> {
                // These three types share a list editor: etValue plus etValue1 to
                // etValue(hintNum-1), where hintNum is the maximum number of items.
                val hintLabel: String
                val hintExample: String
                val hintNum: Int
                when (editType) {
                    TYPE_CHARACTER -> {
                        showSimpleField("성격", "내 성격을 표현해주세요. (최대 5개)\n예) 섬세한, 유쾌한, 호탕한")
                        hintLabel = "성격"
                        hintExample = "유쾌한"
                        hintNum = 5
                    }

                    TYPE_LIKE -> {
                        showSimpleField(
                            "좋아하는 것",
                            "좋아하는 것들을 적어주세요. 최대 10개까지 등록 가능합니다.\n예) 펫러버, 맛집, 여행, 커피, 드라이브, 독서, 영화, 게임 등"
                        )
                        hintLabel = "좋아하는 것"
                        hintExample = "여행"
                        hintNum = 10
                    }

                    else -> {
                        showSimpleField(
                            "관심사",
                            "관심있는 것들을 적어주세요. 최대 5개까지 등록 가능합니다.\n예) 자동차, 주식, 캠핑, 게임, 운동, 페미니스트, 사회"
                        )
                        hintLabel = "관심사"
                        hintExample = "캠핑"
                        hintNum = 5
                    }
                }
                // This local cap of 10 characters per item shadows the field of the same name; the
                // field stays unchanged and tvNumber stays hidden by showSimpleField.
                val maxLength = 10

                findViewById<TitleEditText>(R.id.etValue).apply {
                    // For likes this hint reads "예) 여행 (10자 이내)".
                    hint = "예) " + hintExample + " (" + maxLength + "자 이내)"
                    filters = arrayOf<InputFilter?>(
                        InputFilter.LengthFilter(
                            10
                        )
                    )
                }

                // EditText Index 시작 (2번째 TitleEditText 부터 EditText 처럼 사용)
                for (i in 1..<hintNum) {
                    // With hintNum 10 (likes), i runs from 1 to 9 and shows etValue1 to etValue9;
                    // for character and interest it runs from 1 to 4. The hint number is i+1
                    // because etValue is item 1.
                    if (editType != TYPE_CHARACTER) {
                        LogUtil.logDebugWithTag(TAG, "item index i : " + i)
                    }
                    val matchId =
                        resources.getIdentifier(
                            "etValue" + i,
                            "id",
                            packageName
                        )
                    val tInnerEdit = findViewById<TitleEditText>(matchId)
                    // Only the first hintNum-1 extra fields are made visible; any others keep the
                    // visibility the layout gives them.
                    tInnerEdit.visibility = View.VISIBLE
                    tInnerEdit.hint = hintLabel + " " + (i + 1) + "."
                    tInnerEdit.filters = arrayOf<InputFilter?>(
                        InputFilter.LengthFilter(
                            maxLength
                        )
                    )
                }

                // 데이터 바인딩 (성격 / 좋아하는 것 / 관심사 리스트 타입 처리)
                var listIndex = 0
                // The first stored item goes into etValue, and k then points at the next extra
                // field.
                var k = 1 // etValue1 부터 사용

                // The stored list is chosen by editType, and a null list leaves every field empty.
                var list: List<*>? = null
                if (editType == TYPE_CHARACTER) list = userDetail?.characters
                else if (editType == TYPE_LIKE) list = userDetail?.likes
                else if (editType == TYPE_INTEREST) list = userDetail?.interest

                if (list != null) {
                    // Items fill the fields in order: ["a","b","c"] puts "a" in etValue, "b" in
                    // etValue1 and "c" in etValue2.
                    for (s in list as ArrayList<String>) {
                        if (listIndex++ == 0) {
                            findViewById<TitleEditText>(R.id.etValue)
                                .setText(s)
                        } else {
                            findViewById<TitleEditText>(
                                resources.getIdentifier(
                                    "etValue" + (k++),
                                    "id",
                                    packageName
                                )
                            ).setText(s)
                        }
                    }
                }
            }


            // --- 인스타그램 계정 ---
            TYPE_INSTAGRAM -> {
                // A maxLength of 0 hides the counter and skips showTextField's filter; the
                // 30-character limit is set below instead.
                showTextField(
                    "인스타그램 계정",
                    "인스타그램 계정을 입력해주세요.",
                    "@", 0)

                findViewById<TitleEditText>(R.id.etValue).apply {
                    setText(userDetail?.instagram)
                    // The email-address variation gives a keyboard that suits account names that
                    // include "@" and dots.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    filters = arrayOf<InputFilter?>(InputFilter.LengthFilter(30))
                }
            }
        }
    }

    /**
     * 해외 거주지 입력 Dialog
     */
    private var liveDialog: AlertDialog? = null
    /**
     * The dialog is built once and stored in liveDialog, then reused on later selections, so its
     * input is pre-filled from liveDetail only the first time.
     */
    private fun showLiveDialog() {
        if (liveDialog == null) {
            val confirmDialog = ConfirmDialog(this)
            confirmDialog.setCancelable2(false)
            confirmDialog.getTitle().setText("거주지 입력")
            confirmDialog.getContents().setText("거주하고 있는 나라명을 입력해주세요.")

            // InputText 설정
            val contentsEditText = confirmDialog.getInputText()
            contentsEditText.setText(userDetail?.liveDetail)

            // Cancelling unchecks the overseas button.
            confirmDialog.setOnCancelAction {
                LogUtil.logDebugWithTag(TAG, "TextInputDialog cancel")
                findViewById<RadioButton>(R.id.radio_checkbox_0).isChecked = false
            }
            // Confirming copies the typed country into liveDetail and saves at once; blank text is
            // then rejected by validateAndSave with a toast.
            confirmDialog.setOnConfirmAction {
                LogUtil.logDebugWithTag(TAG, "TextInputDialog confirm")
                val userProfileDetail = this@ProfileEditSubActivity.userDetail
                if (userProfileDetail != null) {
                    userProfileDetail.liveDetail = confirmDialog.getInputText().getText().toString()
                }
                saveFromDialog()
            }
            liveDialog = confirmDialog.createDialog()
        }

        liveDialog?.show()
    }

    // ========================================================================
    // Common Logic & Handlers
    // ========================================================================

    private fun showSimpleField(title: String, subtitle: String) {
        // Used by the region and list types, which show no character counter.
        findViewById<TextView>(R.id.tvIDTitle).text = title
        findViewById<TextView>(R.id.tvIDSubTitle).text = subtitle
        findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
    }

    /**
     * A maxLength of 0 means no length filter and a hidden counter; any other value sets both.
     */
    private fun showTextField(
        title: String, subtitle: String,
        hint: String, maxLength: Int
    ) {
        findViewById<TextView>(R.id.tvIDTitle).text = title
        findViewById<TextView>(R.id.tvIDSubTitle).text = subtitle
        findViewById<TitleEditText>(R.id.etValue).setHint(hint)
        // Kept in the field because the TextWatcher below reads it on every change.
        this.maxLength = maxLength

        if (maxLength == 0) {
            findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
        } else {
            findViewById<TitleEditText>(R.id.etValue).apply {
                filters = arrayOf<InputFilter?>(
                    InputFilter.LengthFilter(
                        this@ProfileEditSubActivity.maxLength
                    )
                )
            }
            // The counter starts at 0; the setText calls made after this in setupFieldByType
            // trigger the watcher and correct it.
            findViewById<TextView>(R.id.tvNumber).text = "0 / " + this.maxLength
        }

        // The counter shows the current length against the cap, so 4 characters with a cap of 10
        // read "4 / 10".
        findViewById<TitleEditText>(R.id.etValue).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                findViewById<TextView>(R.id.tvNumber).text = editable?.length.toString() +
                        " / " + this@ProfileEditSubActivity.maxLength
            }
        })
    }

    /**
     * Hides the soft keyboard whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        val etValue = findViewById<TitleEditText>(R.id.etValue)
        KeyboardUtils.hideKeyboard(etValue)
    }

    /**
     * 저장 버튼 클릭
     */
    private fun onSaveClicked(view: View) {
        // The save button and the dialog's confirm action both end in validateAndSave.
        validateAndSave()
    }

    /**
     * Dialog(지역) 에서 확인 버튼 클릭 시 저장 로직 호출
     */
    private fun saveFromDialog() {
        validateAndSave()
    }

    /**
     * 데이터 유효성 검사 및 저장
     */
    private fun validateAndSave() {
        // Each branch either shows a toast and returns, so nothing is sent and the screen stays
        // open, or fills userDetail and continues to the result or server step below.
        when (editType) {
            TYPE_NICKNAME -> {
                userDetail?.nickname =
                    findViewById<TitleEditText>(R.id.etValue).getText().toString()
                // Text made only of whitespace is rejected; accepted text is stored without
                // trimming.
                if (findViewById<TitleEditText>(R.id.etValue).getText().toString().isBlank()
                ) {
                    showToastDefault("닉네임을 입력해주세요.")
                    return
                }
            }

            // The message is stored with no check, so an empty message is allowed.
            TYPE_SAY -> {
                userDetail?.message =
                    findViewById<TitleEditText>(R.id.etValue).getText().toString()
            }

            TYPE_LIVE -> {
                // A region must be selected, and overseas also needs a non-blank liveDetail, so "
                // " is rejected.
                if (userDetail?.live == null) {
                    showToastDefault("지역을 선택해주세요.")
                    return
                }
                if (userDetail?.live == CityType.FOREIGN_COUNTRY) {
                    if (userDetail?.liveDetail == null || userDetail?.liveDetail!!.isBlank()) {
                        showToastDefault("지역을 입력해주세요.")
                        return
                    }
                }
            }

            // Reads the five fields etValue to etValue4 and keeps the trimmed non-blank ones in
            // order: "a", "", " b ", "", "c" gives ["a","b","c"].
            TYPE_CHARACTER -> {
                val charList: ArrayList<String> = ArrayList()
                if (!findViewById<TitleEditText>(R.id.etValue).getText().toString().trim().isBlank()
                ) charList.add(
                    findViewById<TitleEditText>(R.id.etValue).getText().toString().trim()
                )
                if (!findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim().isBlank()
                ) charList.add(findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim().isBlank()
                ) charList.add(findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim().isBlank()
                ) charList.add(findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim().isBlank()
                ) charList.add(findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim())

                // Fewer than three characters stops the save; with two filled in, the toast
                // appears.
                if (charList.size < 3) {
                    showToastDefault("최소 3가지를 작성해주세요.")
                    return
                }
                userDetail?.characters = charList
            }

            // Reads all ten fields the same way, with no minimum count.
            TYPE_LIKE -> {
                val likeList: ArrayList<String> = ArrayList()
                if (!findViewById<TitleEditText>(R.id.etValue).getText().toString().trim().isBlank()
                ) likeList.add(
                    findViewById<TitleEditText>(R.id.etValue).getText().toString().trim()
                )
                if (!findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue5).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue5).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue6).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue6).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue7).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue7).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue8).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue8).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue9).getText().toString().trim().isBlank()
                ) likeList.add(findViewById<TitleEditText>(R.id.etValue9).getText().toString().trim())
                // If every field is blank, an empty list is stored.
                userDetail?.likes = likeList
            }

            // Reads five fields with no minimum count.
            TYPE_INTEREST -> {
                val interestList: ArrayList<String> = ArrayList()
                if (!findViewById<TitleEditText>(R.id.etValue).getText().toString().trim().isBlank()
                ) interestList.add(
                    findViewById<TitleEditText>(R.id.etValue).getText().toString().trim()
                )
                if (!findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim().isBlank()
                ) interestList.add(findViewById<TitleEditText>(R.id.etValue1).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim().isBlank()
                ) interestList.add(findViewById<TitleEditText>(R.id.etValue2).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim().isBlank()
                ) interestList.add(findViewById<TitleEditText>(R.id.etValue3).getText().toString().trim())
                if (!findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim().isBlank()
                ) interestList.add(findViewById<TitleEditText>(R.id.etValue4).getText().toString().trim())
                userDetail?.interest = interestList
            }

            // The account is stored exactly as typed, with no trim or check.
            TYPE_INSTAGRAM -> {
                // 인스타그램 저장 로직
                userDetail?.instagram =
                    findViewById<TitleEditText>(R.id.etValue).getText().toString()
            }
        }

        // Result 저장 로직
        if (isFirstEdit) {
            // On a first edit the detail goes back to the calling screen as the result and the
            // activity closes without contacting the server.
            val intent = Intent()
            val extras = Bundle()
            extras.putSerializable("temp_user_detail", userDetail)
            intent.putExtras(extras)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            // 서버 업데이트
            showLoading()
            // The request runs on the io scheduler and its result is handled on the main thread;
            // the subscription is handed to addDisposable.
            val d = SisApp.getUserInfoService().setProfileDetail(userDetail!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSaveResponse, this::handleSaveError)
            addDisposable(d)
        }
    }

    /**
     * On success the detail is stored in AppPref and returned as the result; on failure the
     * server's message is shown and the screen stays open.
     */
    private fun handleSaveResponse(baseResponse: BaseResponse?) {
        hideLoading()
        // Expects a non-null response; a null one throws here.
        if (baseResponse?.isSuccess!!) {
            val appPref = AppPref.instance
            val userInfo2 = appPref.getUserInfo()
            // Replaces the detail inside the stored user info, so AppPref holds the saved values.
            userInfo2.userInfo = userDetail!!
            appPref.setUserInfo(userInfo2)

            val intent = Intent()
            val extras = Bundle()
            extras.putSerializable("temp_user_detail", userDetail)
            intent.putExtras(extras)
            KeyboardUtils.hideKeyboard(findViewById<TitleEditText>(R.id.etValue))
            setResult(RESULT_OK, intent)
            finish()
        } else {
            // Expects resultMessage to be set when isSuccess is false.
            showToastDefault(baseResponse.resultMessage!!)
        }
    }

    private fun handleSaveError(throwable: Throwable?) {
        hideLoading()
        // If handleError returns false, the stack trace is printed.
        if (!handleError(throwable!!)) {
            throwable.printStackTrace()
        }
    }

    /**
     * The toolbar back arrow acts as back; with no setResult call the caller gets RESULT_CANCELED
     * and unsaved edits are dropped.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * These codes must match the "type" values the caller puts in the intent.
     */
    companion object {
        private const val TAG = "ProfileEditSubActivity"
        private const val TYPE_NICKNAME = 0
        private const val TYPE_SAY = 1
        private const val TYPE_LIVE = 2
        private const val TYPE_CHARACTER = 3
        private const val TYPE_LIKE = 4
        private const val TYPE_INTEREST = 5
        private const val TYPE_INSTAGRAM = 6
    }

    /**
     * Holds -1 until onCreate reads the extra.
     */
    private var editType: Int = -1
    private var isFirstEdit: Boolean = false
    /**
     * Others can read it but only this class assigns it; it is non-null after onCreate.
     */
    var userDetail: UserProfileDetail? = null
        private set
    /**
     * Set only by showTextField and read by the counter watcher.
     */
    var maxLength: Int = 0
        private set

    /**
     * True only between the setup code checking the overseas button and the listener's next
     * overseas callback.
     */
    private var isCodeControl: Boolean = false // 다이얼로그 강제 오픈 방지용 플래그
}
