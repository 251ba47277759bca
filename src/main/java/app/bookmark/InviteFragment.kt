/*
 * Shows the user's invites in a two-column grid and lets the user issue or share invite codes.
 * After the view is created, a delayed call fetches the list on an IO thread. The result is handed
 * on the main thread to InviteAdapter, which picks one of two row layouts by invite state and
 * sends every click back to handleInviteClick. An available invite opens InviteCreateDialog, whose
 * confirm callback creates the invite on the server and then reloads the whole list; an open
 * invite's code and expiry are shared as text. The host must be a SettingActivity, since it is
 * cast to BaseActivity and SettingActivity throughout.
 */
package app.bookmark

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.base.BaseFragment
import app.ui.ShareHelper
import app.ui.FragmentExtensionsKt.colorOf
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.Invite
import com.dormetro.android.enumtype.InviteState
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.network.data.response.InviteResponse
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import com.dormetro.android.view.ContainerViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Keeps no list state of its own; the adapter holds the only copy of the last loaded invites.
 */
class InviteFragment : BaseFragment() {

    /**
     * Null until onViewCreated builds it; the safe call in onInviteListResponse skips the update
     * while it is null.
     */
    private var adapter: InviteAdapter? = null

    /**
     * Asks the server to issue the invite with this id; the call runs on the IO scheduler and its
     * result is delivered on the main thread.
     */
    private fun createInvite(inviteId: Long) {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(
            SisApp.getUserInfoService().inviteCreate(inviteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onCreateInviteResponse(it)
                }, {
                    // As for the list, BaseActivity shows the errors it knows; others are printed.
                    (activity as BaseActivity).hideLoading()
                    if (!(activity as BaseActivity).handleError(it)) {
                        printError(it)
                    }
                })
        )
    }

    /**
     * On success nothing from the response itself is shown; the list is fetched again so the grid
     * and the count include the newly issued code.
     */
    private fun onCreateInviteResponse(response: BaseResponse) {
        (activity as BaseActivity).hideLoading()
        if (response.isSuccess!!) {

            // loadInvites shows the loading indicator again right after it was hidden above.
            loadInvites()
        } else {
            (activity as BaseActivity).showAlert(response.resultMessage ?: getString(R.string.msg_retry_error))
        }
    }

    private fun printError(it: Throwable) {
        it.printStackTrace()
    }

    /**
     * Fetches the full invite list; this is the only path that fills the adapter, both on first
     * display and after an invite is created.
     */
    private fun loadInvites() {
        (activity as BaseActivity).showLoading()
        (activity as BaseActivity).addDisposable(
            SisApp.getUserInfoService().inviteList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onInviteListResponse(it)
                }, {
                    onInviteListError(it)
                })
        )
    }

    private fun onInviteListResponse(response: InviteResponse) {
        (activity as BaseActivity).hideLoading()
        // isSuccess is force-unwrapped; a response missing it throws on the main thread.
        if (response.isSuccess!!) {
            val list = response.list!!
            // Replaces the adapter's items wholesale rather than merging them with the previous
            // list.
            adapter?.replaceItems(list)

            // OPEN and EXPIRED invites count as used; AVAILABLE, RESTRICT and any other state
            // count as remaining. For example, 5 invites with 2 OPEN and 1 EXPIRED give usedCount
            // 3 and the label "2/5".
            val usedCount = list.count {
                it.state == InviteState.OPEN || it.state == InviteState.EXPIRED
            }

            requireView().findViewById<TextView>(R.id.tv_invite_count).text =
                "${list.size - usedCount}/${list.size}"
        } else {
            (activity as BaseActivity).showAlert(
                response.resultMessage ?: getString(R.string.msg_load_error),
            )
        }
    }

    private fun onInviteListError(it: Throwable) {
        (activity as BaseActivity).hideLoading()
        val handleByBaseActivity =
            (activity as BaseActivity).handleError(it)
        if (!handleByBaseActivity) {
            //기타 처리
            it.printStackTrace()
        }
    }

    /**
     * Single entry point for every click in the grid, whether from a card, a row or a copy button;
     * states other than AVAILABLE and OPEN, such as EXPIRED and RESTRICT, do nothing.
     */
    private fun handleInviteClick(invite: Invite) {
        if (invite.state == InviteState.AVAILABLE) {
            // 아직 생성 안되어있다면 새로 생성하겠냐고 질문
            AnalyticsUtils.logEvent("more_invite_open")
            // Shown on the activity's fragment manager under the tag "inviteCreateDialog", which
            // both callbacks use to find it again; the confirm callback closes over this invite.
            InviteCreateDialog(
                "초대장을 사용하시겠어요?",
                "초대장을 발행하게 되면 24시간 동안 사용 가능한 초대코드가 생성됩니다.\n(발행된 초대장 재사용 및 취소 불가)",
                { onCancelClick(it) },
                { onCreateConfirmClick(invite, it) }).show(
                requireActivity().supportFragmentManager,
                "inviteCreateDialog"
            )
        } else if (invite.state == InviteState.OPEN) {
            (activity as BaseActivity).showToastDefault("초대코드가 복사되었습니다. 친구에게 전달해주세요.")
            // The toast appears before sharing; the shared text holds the code and the expiry
            // formatted to minutes.
            activity?.let { activity ->
                ShareHelper.shareText(
                    activity,
                    "[시스 초대코드] ${invite.code!!}" + "\n" + "유효기간: ${
                        DateUtils.formatDateTimeMinutes(invite.expireOn!!)
                    }까지",
                )
            }
        }
    }

    private fun onCancelClick(view: View) {
        val findFragmentByTag =
            requireActivity().supportFragmentManager.findFragmentByTag("inviteCreateDialog")
        // The dialog is found again by the tag used in show().
        if (findFragmentByTag != null && findFragmentByTag is InviteCreateDialog) {
            findFragmentByTag.dismiss()
        }
    }

    /**
     * The dialog is dismissed and the creation request sent only while the dialog can still be
     * found by its tag.
     */
    private fun onCreateConfirmClick(invite: Invite, view: View) {
        val findFragmentByTag =
            requireActivity().supportFragmentManager.findFragmentByTag("inviteCreateDialog")
        if (findFragmentByTag != null && findFragmentByTag is InviteCreateDialog) {
            findFragmentByTag.dismiss()
            createInvite(invite.id!!)
        }
    }

    /**
     * Adds no delay itself; the 200 ms wait comes from the Handler in onViewCreated.
     */
    private fun loadInvitesDelayed() {
        loadInvites()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as SettingActivity).setToolbarTitleText(getString(R.string.title_setting_invite))

        // Falls back to the fixed name when there is no stored user info, no inner userInfo, or a
        // null or blank nickname.
        val userInfo2 = AppPref.getUserInfo()
        if (userInfo2 != null && userInfo2.userInfo != null) {
            val nickname = userInfo2.userInfo!!.nickname
            if (nickname != null && !nickname.isBlank()) {
                requireView().findViewById<TextView>(R.id.tv_nickname).text = nickname
            } else {
                requireView().findViewById<TextView>(R.id.tv_nickname).text = "시스"
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_nickname).text = "시스"
        }

        requireView().findViewById<RecyclerView>(R.id.rv_invite).hasFixedSize()
        // Two columns, so items fill row by row: positions 0 and 1 share the first row, 2 and 3
        // the second.
        requireView().findViewById<RecyclerView>(R.id.rv_invite).layoutManager =
            GridLayoutManager(activity, 2)
        // Starts empty, and replaceItems refills this same list after each successful load. Clicks
        // from every row go to handleInviteClick.
        adapter = InviteAdapter(activity as Context, mutableListOf()) {
            handleInviteClick(it)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_invite).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_invite).addItemDecoration(SpacingDecoration())


        // The first list load runs 200 ms after the view is created, on the main looper, unless
        // the fragment has been removed by then.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAdded) {
                loadInvitesDelayed()
            }
        }, 200)
    }

    /**
     * Adds 24 pixels on every side of each item, so neighbouring items end up 48 pixels apart and
     * outer items sit 24 pixels from the list bounds.
     */
    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // set overwrites whatever the superclass call placed in outRect.
            outRect.set(24, 24, 24, 24)
        }
    }

    /**
     * The list passed in is not copied; replaceItems clears and refills that same instance.
     */
    class InviteAdapter(
        private val context: Context,
        private val items: MutableList<Invite>,
        private val clickListener: (Invite) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object AdapterCompanion {

        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * View type 0 is used for AVAILABLE and RESTRICT invites and 1 for every other state;
         * onCreateViewHolder maps these to the available and used layouts.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items[position].state == InviteState.AVAILABLE || items[position].state == InviteState.RESTRICT)
                0
            else
                1
        }

        fun replaceItems(inputList: List<Invite>) {
            this.items.clear()
            this.items.addAll(inputList)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The branch is chosen by holder class, which matches the view type because
            // onCreateViewHolder creates AvailableViewHolder only for type 0.
            if (holder is AvailableViewHolder) {
                val item = items[position]
                // Numbers are shown from 1, so the item at position 0 is labelled "1".
                val displayPosition = position + 1
                holder.itemView.findViewById<TextView>(R.id.tv_invite_number).text = displayPosition.toString()
                holder.itemView.findViewById<TextView>(R.id.tv_invite_state).text = getStateLabel(item.state!!)

                // The background is looked up by name from the display position; for example,
                // position 2 resolves the drawable named bg_invite_item_3. getIdentifier returns 0
                // when no drawable has that name, and setBackgroundResource(0) leaves the view
                // with no background.
                val backgroundResId = context.resources.getIdentifier(
                    "bg_invite_item_${displayPosition}",
                    "drawable",
                    context.packageName
                )
                holder.itemView.findViewById<ImageView>((R.id.iv_invite_background))
                    .setBackgroundResource(backgroundResId)

                if (item.state == InviteState.RESTRICT) {
                    holder.itemView.findViewById<ImageView>(R.id.iv_invite_icon).setImageResource(R.drawable.ic_invite_restrict)
                }

                holder.itemView.setOnClickListener {
                    onCardClick(item, it)
                }
            } else {
                val item = items[position]
                holder.itemView.findViewById<TextView>(R.id.tv_invite_code).text = item.code
                // Only EXPIRED rows show the state label; for other used rows the label is
                // INVISIBLE, so it still takes up its space in the layout.
                if (item.state == InviteState.EXPIRED) {
                    holder.itemView.findViewById<TextView>(R.id.tv_invite_expired).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tv_invite_expired).text = getStateLabel(item.state!!)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_invite_expired).visibility = View.INVISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.tv_invite_expire_on).text =
                    DateUtils.formatDotDateTimeKo(item.expireOn!!)

                // The copy button and the row both reach the same clickListener, so either one
                // shares an OPEN invite's code.
                holder.itemView.findViewById<ImageButton>(R.id.btn_copy).setOnClickListener {
                    onCopyClick(item, it)
                }
                holder.itemView.setOnClickListener {
                    onRowClick(item, it)
                }
            }
        }

        private fun onCardClick(invite: Invite, view: View) {
            clickListener(invite)
        }

        private fun onCopyClick(invite: Invite, view: View) {
            clickListener(invite)
        }

        private fun onRowClick(invite: Invite, view: View) {
            clickListener(invite)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            return if (viewType == 0)
                AvailableViewHolder(parent)
            else
                UsedViewHolder(parent)
        }

        /**
         * RESTRICT and any state not listed fall to the else branch and get the invite_restrict
         * label.
         */
        private fun getStateLabel(state: InviteState): String {
            return when (state) {
                InviteState.AVAILABLE -> context.getString(R.string.invite_use)
                InviteState.OPEN -> context.getString(R.string.invite_available)
                InviteState.EXPIRED -> context.getString(R.string.invite_expired)
                else -> context.getString(R.string.invite_restrict)
            }
        }
    }

    private class AvailableViewHolder(parent: ViewGroup) : ContainerViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_invite_available, parent, false)
    )

    private class UsedViewHolder(parent: ViewGroup) : ContainerViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_invite_used, parent, false)
    )

    /**
     * The title, text and listeners are held in constructor fields, so a dialog restored by the
     * system through the no-argument constructor has none of them and closes at once.
     */
    class InviteCreateDialog(
        private val title: String,
        private val contents: String,
        private val cancelListener: View.OnClickListener,
        private val confirmListener: View.OnClickListener,
    ) : DialogFragment() {

        /**
         * Used when the system recreates the fragment; its empty title hides the title view and
         * its listeners do nothing.
         */
        constructor() : this("", "", View.OnClickListener { }, View.OnClickListener { })

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) {
                dismiss()
            }
        }

        /**
         * Makes the window background transparent so that only what the inflated layout draws is
         * visible.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            return dialog
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View? {
            // Inflated without a parent, so layout_ attributes on the layout's root tag are not
            // applied; for this detached view, rootView is the view itself.
            val rootView = layoutInflater.inflate(R.layout.dialog_ok_cancel, null)
            rootView.rootView.let { rootLayout ->
                if (title.isNullOrBlank()) {
                    rootLayout.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
                } else {
                    rootLayout.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
                    rootLayout.findViewById<TextView>(R.id.tv_title).text = title
                }

                rootLayout.findViewById<TextView>(R.id.tv_contents).text = contents

                rootLayout.findViewById<Button>(R.id.btn_cancel).setTextColor(
                    colorOf(requireActivity(), R.color.dialog_button_text)
                )
                rootLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener(cancelListener)
                rootLayout.findViewById<Button>(R.id.btn_confirm).setTextColor(
                    colorOf(requireActivity(), R.color.dialog_button_text)
                )
                // Overrides whatever confirm label the shared ok/cancel layout defines.
                rootLayout.findViewById<Button>(R.id.btn_confirm).text = "사용하기"
                rootLayout.findViewById<Button>(R.id.btn_confirm).setOnClickListener(confirmListener)
            }

            return rootView.rootView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
