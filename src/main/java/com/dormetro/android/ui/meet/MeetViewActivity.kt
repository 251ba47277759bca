/*
 * Loads one meet by id and shows it, choosing which buttons appear by whether the signed-in user
 * wrote it. One result launcher serves both the edit screen and the report page. Its callback
 * tells them apart by the extras in the result: a finished report closes this screen with a flag
 * for the caller, while a finished edit reloads the meet and marks this screen's result for a
 * refresh.
 */
package com.dormetro.android.ui.meet

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.dialog.ItemPickerSheet
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Meet
import com.dormetro.android.network.data.response.MeetResponse
import com.dormetro.android.ui.setting.SettingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Shows one meet, read by the id in "extra_view_id". The writer can edit it; anyone else can chat
 * with the writer or report it (the reason picked in ItemPickerSheet comes back to openSettings).
 */
class MeetViewActivity : BaseActivity() {
    /**
     * -1 when the extra is missing; the detail request is still made with it.
     */
    private var meetId = -1L
    /**
     * Null until the first successful load, so chat and edit do nothing before then.
     */
    private var meet: Meet? = null
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started.
     */
    private lateinit var launcher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_meet_view)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar), R.drawable.ic_back)
        meetId = intent.getLongExtra("extra_view_id", -1L)

        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                // Report result: this screen's own intent is returned with the flag, and the
                // screen closes.
                if (data?.getBooleanExtra("extra_reporting_complete", false) == true) {
                    // The caller marks the reported row as blocked.
                    setResult(RESULT_OK, intent.putExtra("extra_reporting_complete", true))
                    finish()
                } else if (data != null && data.getLongExtra("extra.action.DATA_REFRESH_WITH_MEET_IDX", -1L) != -1L) {
                    // Edit result: a fresh intent asks the caller to refresh, and this screen
                    // stays open and reloads the edited meet.
                    setResult(RESULT_OK, Intent().putExtra("extra.action.DATA_REFRESH", true))
                    loadMeet()
                }
            }
        }

        findViewById<Button>(R.id.meet_view_report).setOnClickListener {
            // The sheet's choice comes back through openSettings.
            ItemPickerSheet().show(supportFragmentManager, "reportDialog")
        }
        findViewById<Button>(R.id.meet_view_chat).setOnClickListener {
            // Nothing happens while the meet, its user or the uid is missing.
            meet?.user?.uid?.let { uid -> openChatWithUid(uid) }
        }
        findViewById<Button>(R.id.meet_view_update).setOnClickListener { openUpdate() }

        loadMeet()
        setupInsets()
    }

    private fun loadMeet() {
        showLoading()
        addDisposable(
            SisApp.getMeetService().detail(meetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp -> onMeetLoaded(resp) }, { err ->
                    hideLoading()
                    if (!handleError(err)) {
                        err.printStackTrace()
                    }
                })
        )
    }

    private fun onMeetLoaded(resp: MeetResponse) {
        hideLoading()
        // A success with no meet is treated like a failure: an alert, then finish when it is
        // dismissed.
        val loaded = if (resp.isSuccess) resp.meet else null
        if (loaded == null) {
            showAlertWithListener(resp.resultMessage ?: getString(R.string.msg_meet_not_found)) { finish() }
            return
        }
        meet = loaded
        findViewById<TextView>(R.id.meet_view_title).text = loaded.getTitle()
        findViewById<TextView>(R.id.meet_view_info).text = loaded.getInfo()
        findViewById<TextView>(R.id.meet_view_contents).text = loaded.contents
        // The writer gets only the edit button; anyone else gets chat and report.
        val mine = loaded.user?.uid == SisApp.getUserId()
        findViewById<Button>(R.id.meet_view_update).visibility = if (mine) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.meet_view_chat).visibility = if (mine) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.meet_view_report).visibility = if (mine) View.GONE else View.VISIBLE
    }

    private fun openUpdate() {
        val current = meet ?: return
        val bundle = Bundle()
        // Opens MeetAddActivity in edit mode with the loaded meet as the item to edit.
        bundle.putInt("extra_view_type", 1)
        bundle.putSerializable("extra_item", current)
        launcher.launch(Intent(this, MeetAddActivity::class.java).putExtras(bundle))
    }

    /** Opens the report page for this meet with the reason at [position] of the picker. */
    fun openSettings(position: Int) {
        val bundle = Bundle()
        // Same report keys as ProfileActivity.openSettings, but the reference is the word "meet"
        // plus this meet's id, and the result comes back to the launcher.
        bundle.putInt("extra_type", 3)
        bundle.putInt("top_idx", 1)
        bundle.putInt("middle_idx", position)
        bundle.putString("reference_info", "meet")
        bundle.putLong("reference_id", meetId)
        launcher.launch(Intent(this, SettingActivity::class.java).putExtras(bundle))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
