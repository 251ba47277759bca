/*
 * Gates an activity's work behind a fixed list of runtime permissions. A caller invokes
 * requestPermissions, and if anything is missing, the callback is stored and a custom explanation
 * dialog is shown. That dialog's confirm button runs checkPermissions, which either runs the
 * stored callback, sends the user to the app settings screen, or asks the system for the
 * permissions under requestCode. The system's answer is read by onRequestPermissionsResult, which
 * only reports whether any entry was granted. Both the dialog and the callback live in fields, so
 * repeated requests reuse one dialog instance.
 */
package com.dormetro.android.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dormetro.android.R
import app.base.BaseActivity
import app.dialog.ImageButtonDialogFragment

class PermissionHelper(
    private val activity: Activity,
    private val permissions: List<String>,
    private val requestCode: Int
) {
    /**
     * Set only when requestPermissions finds something missing, and run only from checkPermissions
     * once every permission is granted. It is never cleared, so a later success runs the last
     * stored callback.
     */
    private var pendingCallback: (() -> Unit)? = null
    /**
     * Created lazily once and reused, so repeated calls show the same fragment instead of stacking
     * new ones.
     */
    private var dialog: ImageButtonDialogFragment? = null

    /**
     * Returns true at once when everything is granted, without calling callback. Otherwise it
     * stores callback, shows the explanation dialog and returns false, so the callback runs later
     * only after the user confirms and the grants are in place.
     */
    fun requestPermissions(callback: (() -> Unit)? = null): Boolean {
        return if (!hasAllPermissionsGranted()) {
            pendingCallback = callback
            showPermissionDialog()
            false
        } else {
            true
        }
    }

    // 권한 요청 결과 처리
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Yields true if at least one entry in grantResults is granted, e.g. [GRANTED, DENIED]
        // gives true; an empty array gives false.
        var flag = false
        if (grantResults.isNotEmpty()) {
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    flag = true
                }
            }
        }
        return flag
    }

    // 현재 권한 요청 상태를 체크하여 부족한 권한 찾기
    private fun findDeniedPermission(): String {
        // Walks permissions in list order and returns the first one currently denied, or the empty
        // string when none is.
        var deniedPermission = ""
        for (permission in permissions) {
            val checkResult = ContextCompat.checkSelfPermission(activity, permission)
            if (checkResult == PackageManager.PERMISSION_DENIED) {
                deniedPermission = permission
                break
            }
        }
        return deniedPermission
    }

    // 모든 권한 허용 여부 확인
    fun hasAllPermissionsGranted(): Boolean {
        var gpsFlag = false
        var cameraAndStorageFlag = 0

        for (permission in permissions) {
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    gpsFlag = true
                }
            } else {
                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so
                // the sum stays 0 only if every non-location permission is granted; e.g. CAMERA
                // denied plus storage granted gives -1.
                cameraAndStorageFlag += ContextCompat.checkSelfPermission(activity, permission)
            }
        }

        // Location must be in the list and granted, so a list without ACCESS_FINE_LOCATION always
        // yields false.
        return if (gpsFlag && cameraAndStorageFlag == 0) {
            true
        } else {
            false
        }
    }

    // 권한 상태 체크
    private fun checkPermissions() {
        // Computed first so the rationale check below asks about the first missing permission in
        // list order.
        val deniedPermission = findDeniedPermission()
        var gpsFlag = false
        var cameraAndStorageFlag = true

        for (permission in permissions) {
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    gpsFlag = true
                }
            } else if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                cameraAndStorageFlag = false
            }
        }

        // Same test as hasAllPermissionsGranted, written with booleans instead of a sum. When it
        // is met, the stored callback runs and the explanation dialog closes.
        if (gpsFlag && cameraAndStorageFlag) {
            // 권한이 이미 허용됨
            pendingCallback?.invoke()
            dialog?.dismiss()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission)) {
            // 이전에 권한이 거부됨
            showSettingsDialog()
        } else {
            // 권한 요청
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
        }
    }

    // 권한 요청 다이얼로그 표시
    private fun showPermissionDialog() {
        // Initialize the dialog if it hasn't been created
        if (dialog == null) {
            // Confirm is wired once at creation, so every later show re-runs checkPermissions
            // against the current grant state.
            dialog = ImageButtonDialogFragment()
            dialog?.setOnConfirm {
                checkPermissions()
            }
        }

        // Show the dialog if it hasn't been added yet
        if (dialog?.isAdded == false) {
            // The cast requires the activity to be a BaseActivity; any other Activity throws
            // ClassCastException here.
            val fragmentManager = (activity as BaseActivity).supportFragmentManager
            dialog!!.show(fragmentManager, "dialogPermission")
        }
    }


    // 앱 설정 이동 다이얼로그 표시
    private fun showSettingsDialog() {
        // Not cancelable, so the user must pick a button. Cancel finishes the activity, while
        // setting opens this app's details screen in system settings, where permissions can be
        // turned on by hand.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.permission_setting_message)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                activity.finish()
            }
            .setPositiveButton(R.string.setting) { dialog, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
            }
            .setCancelable(false)
            .create()
            .show()
    }
}
