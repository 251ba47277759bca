/*
 * Shows the installed version label and the latest version reported by the app service, and offers
 * a button that opens the app's store page. onViewCreated sets the toolbar title and the current
 * label, wires the button, and starts the version check 200 ms later if the fragment is still
 * added. handleVersionResponse compares the server's version code with a fixed code and enables
 * the button only when the server's code is higher. openMarket tries a market: link, then a web
 * link, then shows a toast. findCachedView caches view lookups until onDestroyView clears them.
 */
package app.bookmark

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.setting.SettingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VersionFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_version, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (this.getActivity() as SettingActivity).setToolbarTitleText(this.getString(R.string.setting_item_version))
        (this.findCachedView(R.id.current_version_text) as TextView).text = "v 1.8.10"
        // Runs the check once per view creation, 200 ms later, and skips it if the fragment has
        // been removed in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({
            if (this.isAdded) {
                this.startVersionCheck()
            }
        }, 200)
        (this.findCachedView(R.id.update_button) as Button).setOnClickListener(this::openMarket)
    }

    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Called from onDestroyView so a new view never receives views of the old hierarchy.
     */
    override fun clearViewCache() {
        this.viewCache.clear()
    }

    /**
     * Works like MyListFragment.findCachedView: a cached view is returned directly, and only
     * non-null lookups are stored.
     */
    fun findCachedView(resId: Int): View? {
        val viewCache: View? = this.viewCache[resId]
        if (viewCache != null) {
            return viewCache
        }
        val view: View? = this.view?.findViewById(resId)
        if (view != null) {
            this.viewCache.put(resId, view)
        }
        return view
    }

    private fun startVersionCheck() {
        this.requestRecentVersion()
    }

    /**
     * Shows the loading indicator and asks for the latest version for "ANDROID" on the io
     * scheduler, then handles the result on the main thread. The subscription is tied to the
     * activity through addDisposable.
     */
    private fun requestRecentVersion() {
        (this.getActivity() as BaseActivity).showLoading()
        (this.getActivity() as BaseActivity).addDisposable(SisApp.getAppService().getRecentVer("ANDROID").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ this.handleVersionResponse(it) }, { this.handleVersionError(it) }))
    }

    /**
     * Hides the indicator before branching. On success it shows the latest version name, and
     * enables the button with update_available only if recentVerCode is greater; an equal or lower
     * code disables it. On failure it hides the latest-version text and shows the server message,
     * or a fixed fallback, as an alert and as the button text.
     */
    private fun handleVersionResponse(response: BaseResponse?) {
        (this.getActivity() as BaseActivity).hideLoading()
        // A null response makes the !! throw here instead of taking the failure branch.
        // recentVerCode must also be present and numeric for toInt.
        if (response?.isSuccess!!) {
            (this.findCachedView(R.id.latest_version_text) as TextView).text = "최신 버전 " + response.getResultItem("recentVerName")
            // 78 is the version code of this build
            if (78 < response.getResultItem("recentVerCode")!!.toInt()) {
                (this.findCachedView(R.id.update_button) as Button).isEnabled = true
                (this.findCachedView(R.id.update_button) as Button).text = this.getString(R.string.update_available)
            } else {
                (this.findCachedView(R.id.update_button) as Button).isEnabled = false
                (this.findCachedView(R.id.update_button) as Button).text = this.getString(R.string.latest_version)
            }
        } else {
            (this.findCachedView(R.id.latest_version_text) as TextView).visibility = View.GONE
            (this.getActivity() as SettingActivity).showAlert(response.resultMessage ?: "최신 버전 정보 조회 오류")
            (this.findCachedView(R.id.update_button) as Button).text = "최신 버전 정보 조회 오류"
        }
    }

    /**
     * Only hides the indicator and defers to the activity, so the update button keeps its layout
     * state.
     */
    private fun handleVersionError(e: Throwable) {
        (this.getActivity() as BaseActivity).hideLoading()
        if (!(this.getActivity() as BaseActivity).handleError(e!!)) {
            e.printStackTrace()
        }
    }

    /**
     * Tries the market: scheme first if an app handles it, then an http store page, and shows a
     * toast when neither resolves.
     */
    private fun openMarket(view: View) {
        val marketIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dormetro.android"))
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        // resolveActivity returns null when no installed app accepts the intent, so startActivity
        // is called only when something can handle it.
        if (marketIntent.resolveActivity((this.getActivity() as SettingActivity).getPackageManager()) != null) {
            (this.getActivity() as SettingActivity).startActivity(marketIntent)
        } else {
            // The fallback intent carries none of the flags set above.
            val viewIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dormetro.android"))
            if (viewIntent.resolveActivity((this.getActivity() as SettingActivity).getPackageManager()) != null) {
                (this.getActivity() as SettingActivity).startActivity(viewIntent)
            } else {
                (this.getActivity() as SettingActivity).showToastDefault("지원할 수 있는 앱이 없습니다.")
            }
        }
    }
}
