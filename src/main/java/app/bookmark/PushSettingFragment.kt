/*
 * Shows and edits the user's push-notification settings: a master switch, three per-type switches
 * (chat, meet, board), a preview switch and a push-terms consent switch. When the view is created,
 * it loads the settings from the user-info service and copies them into AppPref and the switches.
 * After that, each switch click sends one request, and the response handler writes the confirmed
 * value to AppPref. AppPref is the shared state: refreshSwitches redraws the master and per-type
 * switches from it, so a rejected request falls back to the last stored values. Every request
 * shows the activity's loading indicator, runs on the IO scheduler, delivers on the main thread
 * and is registered through addDisposable.
 */
package app.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.dormetro.android.R
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.SisApp
import com.dormetro.android.enumtype.PushReceiveAgreeType
import com.dormetro.android.enumtype.TermsType
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The host must be a SettingActivity, because of the casts in onViewCreated and
 * onPushSettingLoaded. Every other handler casts it to BaseActivity.
 */
class PushSettingFragment: BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_push_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SettingActivity).setToolbarTitleText( getString( R.string.setting_item_push) )

        // The load starts before the listeners are attached. Until its response arrives, the
        // switches show their layout defaults.
        loadPushSetting()

        // A Switch flips isChecked before its OnClickListener runs, so every handler reads the new
        // value. Setting isChecked from code, as refreshSwitches does, fires no click listener and
        // so sends no request.
        view.findViewById<Switch>(R.id.switch_push).setOnClickListener {
            onPushToggleClicked(it)
        }
        view.findViewById<Switch>(R.id.switch_push_chat).setOnClickListener {
            onChatSwitchClicked(it)
        }
        view.findViewById<Switch>(R.id.switch_push_meet).setOnClickListener {
            onMeetSwitchClicked(it)
        }

        view.findViewById<Switch>(R.id.switch_push_board).setOnClickListener {
            onBoardSwitchClicked(it)
        }

        view.findViewById<Switch>(R.id.switch_push_preview).setOnClickListener {
            onPreviewSwitchClicked(it)
        }
        view.findViewById<Switch>(R.id.switch_push_agree).setOnClickListener {
            onAgreeSwitchClicked(it)
        }

    }

    /**
     * The result goes to onPushSettingLoaded and a Throwable goes to onPushSettingLoadError. Both
     * run on the main thread because observeOn switches there, and both touch views.
     */
    private fun loadPushSetting() {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().pushSetting
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onPushSettingLoaded(it)
                }, {
                    onPushSettingLoadError(it)
                }
            ))
    }
    private fun onPushSettingLoaded(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if (response?.isSuccess()!!){
            val pushYn = response.getResultItem("pushYn") == "Y"
            val previewYn = response.getResultItem("previewYn") == "Y"
            val pushAgreeYn = response.getResultItem("pushAgreeYn") == "Y"
            // The date is required here: a missing item fails at !! and a non-numeric one fails at
            // toLong().
            val pushAgreeDate = response.getResultItem("pushAgreeDate")!!.toLong()

            // Per-type flags use the key "PUSH_SERVICE_" + ordinal, e.g. "PUSH_SERVICE_0" for
            // values()[0]. A "Y" stores true, any other value false.
            AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[0].ordinal, response.getResultItem(PushReceiveAgreeType.CHAT.name) == "Y")
            // These writes pair values()[1] with MEET and values()[2] with BOARD. refreshSwitches
            // reads the same indices while updatePushService writes type.ordinal, so the switches
            // stay in step only if the enum declares CHAT, MEET, BOARD in that order.
            AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[1].ordinal, response.getResultItem(PushReceiveAgreeType.MEET.name) == "Y")
            AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[2].ordinal, response.getResultItem(PushReceiveAgreeType.BOARD.name) == "Y")

            AppPref.setPushInfo(true, pushYn, previewYn, pushAgreeYn, pushAgreeDate)

            requireView().findViewById<Switch>(R.id.switch_push).isChecked = pushYn
            requireView().findViewById<Switch>(R.id.switch_push_preview).isChecked = previewYn
            requireView().findViewById<Switch>(R.id.switch_push_agree).isChecked = pushAgreeYn
            // The label shows the consent date followed by the received or withdrawn suffix,
            // chosen by pushAgreeYn.
            if (pushAgreeYn){
                requireView().findViewById<TextView>(R.id.text_push_agree_date).text = DateUtils.formatDotDateTime( pushAgreeDate) + " 모아 혜택 알림 수신"
            }
            else{
                requireView().findViewById<TextView>(R.id.text_push_agree_date).text = DateUtils.formatDotDateTime( pushAgreeDate) + " 모아 혜택 알림 수신 해제"
            }
            // The preview and consent switches were set directly above. The master and per-type
            // switches are redrawn from the AppPref values just stored.
            refreshSwitches()
        }
        else{
            (activity as SettingActivity).showAlert("정보 조회 오류입니다. 잠시 후 다시 시도해주세요.")
        }
    }
    private fun onPushSettingLoadError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        // If handleError reports that it did not handle the error, the stack trace is only
        // printed. Nothing in this handler resets a switch.
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }
    private fun onPushToggleClicked(view : View){
        val state = (view as Switch).isChecked
        requestPushState(state)
    }

    private fun onChatSwitchClicked(view : View){
        // While the master push state in AppPref is off, any per-type click turns the master on
        // instead of toggling one type. On success, onPushStateResponse sets all type flags to
        // true.
        if (!AppPref.isPushState()){
            requestPushState(true)
        }
        else{
            // This holds the state the click just produced: true asks to turn this type on, false
            // asks to turn it off.
            val check = requireView().findViewById<Switch>(R.id.switch_push_chat).isChecked
            updatePushService(check, PushReceiveAgreeType.CHAT)
        }
    }
    private fun onMeetSwitchClicked(view : View){
        if (!AppPref.isPushState()){
            requestPushState(true)
        }
        else{
            val check = requireView().findViewById<Switch>(R.id.switch_push_meet).isChecked
            updatePushService(check, PushReceiveAgreeType.MEET)
        }
    }
    private fun onBoardSwitchClicked(view : View){
        if (!AppPref.isPushState()){
            requestPushState(true)
        }
        else{
            val check = requireView().findViewById<Switch>(R.id.switch_push_board).isChecked
            updatePushService(check, PushReceiveAgreeType.BOARD)
        }
    }
    private fun onPreviewSwitchClicked(view : View){
        val state = (view as Switch).isChecked
        requestPushPreview(state)
    }
    private fun onAgreeSwitchClicked(view : View){
        val state = (view as Switch).isChecked
        requestTermsAgree(state)
    }
    /**
     * It sends the consent change for TermsType.PUSH. The reply is checked in
     * onTermsAgreeResponse.
     */
    private fun requestTermsAgree(agree : Boolean) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().termsAgree(TermsType.PUSH, agree)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onTermsAgreeResponse(it)
                }, {
                    onTermsAgreeError(it)
                }
            ))
    }
    private fun onTermsAgreeResponse(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if (response?.isSuccess()!!){
            // The server's pushAgreeYn in the reply, not the clicked state, decides the final
            // switch position and the label text.
            val agree = response.getResultItem("pushAgreeYn") == "Y"
            val date = response.getResultItem("pushAgreeDate")!!.toLong()

            // The stored flag takes the switch state as clicked, before the next line overwrites
            // the switch with the server's value.
            AppPref.setPushAgree(requireView().findViewById<Switch>(R.id.switch_push_agree).isChecked, date)
            requireView().findViewById<Switch>(R.id.switch_push_agree).isChecked = agree

            val msg: String
            if (agree){
                requireView().findViewById<TextView>(R.id.text_push_agree_date).text = DateUtils.formatDotDateTime( date) + " 모아 혜택 알림 수신"
                // The alert message adds the date as year-month-day, while the label above uses
                // formatDotDateTime.
                msg = "정보 제공 수신 동의 처리 되었습니다.\n" + DateUtils.formatYearMonthDay(date)
            }
            else{
                requireView().findViewById<TextView>(R.id.text_push_agree_date).text = DateUtils.formatDotDateTime( date) + " 모아 혜택 알림 수신 해제"
                msg = "정보 제공 수신 동의 해제 처리 되었습니다.\n" + DateUtils.formatYearMonthDay(date)
            }

            (
                    activity as BaseActivity
                    ).showAlert(
                        msg
            )
        }
        else{
            // On a rejected reply, inverting the switch undoes the user's click. The server
            // message is shown, or the generic load-error string if the message is null.
            requireView().findViewById<Switch>(R.id.switch_push_agree).isChecked = !requireView().findViewById<Switch>(R.id.switch_push_agree).isChecked
            (activity as BaseActivity).showAlert(response!!.getResultMessage() ?: getString(R.string.msg_load_error))
        }
    }
    private fun onTermsAgreeError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }
    /**
     * Turning a type on and turning it off call different endpoints with different handlers. Only
     * the off reply can also report that push is off as a whole.
     */
    private fun updatePushService(agree : Boolean, type : PushReceiveAgreeType) {
        (activity as BaseActivity).showLoading()
        if(agree) {
            (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().onPushService(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        onPushServiceResponse(type, agree, it)
                    }, {
                        onPushServiceError(it)
                    }
                ))
        } else {
            (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().offPushService(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        onPushServiceOffResponse(type, it)
                    }, {
                        onPushServiceOffError(it)
                    }
                ))
        }
    }
    private fun onPushServiceResponse(type: PushReceiveAgreeType, agree : Boolean, response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if (response?.isSuccess()!!){
            // Only the on path reaches here, so agree is always true in practice.
            AppPref.putValue("PUSH_SERVICE_" + type.ordinal, agree )
        }
        else{
            (activity as BaseActivity).showAlert(response!!.getResultMessage() ?: getString(R.string.msg_load_error))
        }
        // The switches are redrawn on success and on failure alike. After a rejected reply, this
        // puts the clicked switch back to its stored value.
        refreshSwitches()
    }
    private fun onPushServiceError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }
    private fun onPushServiceOffResponse(type: PushReceiveAgreeType, response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        // On the off path, the reply's push_yn tells whether the server also turned push off as a
        // whole. Its key is written in snake case, unlike pushYn in the load reply.
        var pushYn : String? = null
        if (response?.isSuccess()!!){
            AppPref.putValue("PUSH_SERVICE_" + type.ordinal, false )
            pushYn = response?.getResultItem("push_yn")
            // When push_yn is "N", the master state and every type flag are cleared, so all the
            // switches show off. For any other value, only this type's flag changes and nothing is
            // redrawn, since the clicked switch already shows off.
            if ( "N" == pushYn ){
                AppPref.setPushState(false)
                for( pushType in PushReceiveAgreeType.values() ){
                    AppPref.putValue("PUSH_SERVICE_" + pushType.ordinal, false )
                }
                refreshSwitches()
            }


        }
        else{
            // Redrawing from AppPref first puts the switch back on, because the type's flag was
            // not cleared.
            refreshSwitches()
            (activity as BaseActivity).showAlert(response!!.getResultMessage() ?: getString(R.string.msg_load_error))
        }
    }
    private fun onPushServiceOffError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }

    private fun requestPushPreview(preview : Boolean) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().setPushPreview(preview)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onPushPreviewResponse(it)
                }, {
                    onPushPreviewError(it)
                }
            ))
    }
    /**
     * Preview is not part of refreshSwitches. So on success the clicked state is stored, and on
     * failure the switch is inverted by hand to undo the click.
     */
    private fun onPushPreviewResponse(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if ( response?.isSuccess()!! ) {
            AppPref.setPushPreview(requireView().findViewById<Switch>(R.id.switch_push_preview).isChecked)
        }
        else{
            requireView().findViewById<Switch>(R.id.switch_push_preview).isChecked = !requireView().findViewById<Switch>(R.id.switch_push_preview).isChecked
        }
    }
    private fun onPushPreviewError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }

    /**
     * The requested state is passed on to the response handler, because the reply is checked only
     * for success.
     */
    private fun requestPushState(state : Boolean) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(SisApp.getUserInfoService().setPushState(state)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onPushStateResponse(state,it)
                }, {
                    onPushStateError(it)
                }
            ))
    }
    private fun onPushStateResponse(state : Boolean, response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if ( response?.isSuccess()!! ) {
            // A confirmed master change also sets every per-type flag to the same value. For
            // example, turning push on marks chat, meet and board as all on.
            AppPref.setPushState(state)
            if (state) {
                for (pushType in PushReceiveAgreeType.values()) {
                    AppPref.putValue("PUSH_SERVICE_" + pushType.ordinal, true)
                }
            } else {
                for (pushType in PushReceiveAgreeType.values()) {
                    AppPref.putValue("PUSH_SERVICE_" + pushType.ordinal, false)
                }
            }
            refreshSwitches()
        }
        else{
            // A rejected change stores nothing. Redrawing returns the master switch to the state
            // in AppPref.
            refreshSwitches()
        }
    }
    private fun onPushStateError(e: Throwable) {
        (activity as BaseActivity).hideLoading()
        if (!(activity as BaseActivity).handleError(e)) {
            e.printStackTrace()
        }
    }
    /**
     * Only the master and per-type switches are redrawn. A type whose key was never stored reads
     * as false, so its switch shows off.
     */
    private fun refreshSwitches() {
        requireView().findViewById<Switch>(R.id.switch_push).isChecked = AppPref.isPushState()
        requireView().findViewById<Switch>(R.id.switch_push_chat).isChecked = AppPref.getBoolean("PUSH_SERVICE_" + PushReceiveAgreeType.values()[0].ordinal, false )
        requireView().findViewById<Switch>(R.id.switch_push_meet).isChecked = AppPref.getBoolean("PUSH_SERVICE_" + PushReceiveAgreeType.values()[1].ordinal, false )
        requireView().findViewById<Switch>(R.id.switch_push_board).isChecked = AppPref.getBoolean("PUSH_SERVICE_" + PushReceiveAgreeType.values()[2].ordinal, false )
    }
}
