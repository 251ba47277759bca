/*
 * Shows the access-permission step of signup: once its view exists, it sets the host
 * SignupActivity's title and action-button text and enables that button. proceedToNext hands
 * control back to the host to advance. Its own view cache is emptied whenever the view is
 * destroyed.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.ui.signup.SignupActivity

class AccessPermissionFragment : BaseFragment() {

    @field:JvmField
    val viewCache = mutableMapOf<Int, View>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity?)!!.setTitleText("접근 권한")
        (activity as SignupActivity?)!!.setActionButtonText("확인")

        // The action button lives in the host activity's layout, not this fragment's, so it is
        // found through the activity's lookup; the cast throws if the host is not a
        // SignupActivity.
        val button = (activity as SignupActivity?)!!.findCachedView(R.id.actionButton) as Button

        button.setEnabled(true)
    }

    fun proceedToNext() {
        (activity as SignupActivity?)!!.navigateToNextStep()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_access_permission, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    override fun clearCachedViews() {
        viewCache.clear()
    }
}
