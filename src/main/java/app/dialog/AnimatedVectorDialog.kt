/*
 * Shows a dialog that plays an animated vector on a transparent background and cannot be closed by
 * the user. onCreateDialog turns off touch-outside, cancel and key dismissal, so only code that
 * calls dismiss can close it. onCreateView inflates the layout, checks which kind of animated
 * drawable ivAnimation holds, registers the matching restart callback and starts the animation, so
 * it loops for as long as the view exists. The entries map is emptied once the view is destroyed.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dormetro.android.R
import com.dormetro.android.utils.LogUtil

class AnimatedVectorDialog: DialogFragment() {
    /**
     * A map of any keys to any values, filled by callers, and emptied in onDestroyView through
     * clearEntries.
     */
    @JvmField
    var entries = mutableMapOf<Any, Any>()

    // A loading dialog the system re-creates (rotation, process restore) belongs to no request of
    // the new activity, whose hideLoading knows only its own instance: it closes at once.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Without a transparent window background, the default dialog frame would show around the
        // animation layout.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dlg: DialogInterface, keyCode: Int, event: KeyEvent? ->
            consumeBackKey(dlg, keyCode, event)
        })
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with a null parent, so the root's layout_ attributes are not
        // applied against a container.
        val aniView = layoutInflater.inflate(R.layout.dlg_animated_vector, null).rootView

        // The compat type is checked first, and each branch registers the callback class that
        // matches that type, because Animatable2Compat and Animatable2 callbacks are separate
        // types. If the drawable is neither type, nothing is started and only a log line is
        // written.
        if(aniView.findViewById<ImageView>(R.id.ivAnimation).drawable is AnimatedVectorDrawableCompat) {
            LogUtil.instance.logDebug("M 이상버전. drawable type AnimatedVectorDrawableCompat")
            (aniView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawableCompat).registerAnimationCallback(RestartCallback(aniView))
            (aniView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawableCompat).start()
        } else if(aniView.findViewById<ImageView>(R.id.ivAnimation).drawable is AnimatedVectorDrawable) {
            LogUtil.instance.logDebug("M 이상버전. drawable type AnimatedVectorDrawable")
            (aniView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawable).registerAnimationCallback(EndRestartCallback(aniView))
            (aniView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawable).start()
        } else {
            LogUtil.instance.logDebug("M 이상버전. else")
        }

        return aniView
    }

    // Consumes every key event so the dialog cannot be dismissed with Back.
    private fun consumeBackKey(dlg: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    /**
     * Restarts the platform drawable each time a run ends. It looks up ivAnimation again in
     * rootView and casts its drawable, which assumes the drawable is still an
     * AnimatedVectorDrawable.
     */
    class EndRestartCallback(private val rootView: View): Animatable2.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            (rootView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawable).start()
        }
    }

    /**
     * Does the same for the compat drawable, so the animation loops without end.
     */
    class RestartCallback (private val rootView: View): Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            (rootView.findViewById<ImageView>(R.id.ivAnimation).drawable as AnimatedVectorDrawableCompat).start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearEntries()
    }

    fun clearEntries() {
        entries.clear()
    }
}
