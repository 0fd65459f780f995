/*
 * Lets the user pick one color from a five-column grid and delete events of that color after
 * confirming. The adapter reports each tap through onItemClick, which overwrites mColor; the
 * delete button reads mColor, opens a confirm dialog, and on confirmation deleteByColor turns the
 * color into an index for the view model. The view model reports back through
 * checkDeletedLiveData, and a true value shows a notice. mColor must be set before initView,
 * because the adapter receives it as the starting selection.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getIndexOfListAllColor
import com.fenbevik.n.calendar.common.getListNameColor
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.viewmodels.DeleteBySpecificViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.DeleteByColorAdapter

class DeleteEventByColorActivity : BaseActivity() {
    private lateinit var mDeleteBySpecificViewModel: DeleteBySpecificViewModel
    lateinit var mColor: ColorEvent
    private lateinit var mDeleteByColorAdapter: DeleteByColorAdapter
    private var confirmDialog: Dialog? = null

    private val onItemClick: (ColorEvent) -> Unit =
        { mColor = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_event_by_color)
        // With no extra (DeleteEventsActivity launches this screen without one), a fresh
        // ColorEvent is used as the starting selection.
        mColor = intent.getParcelableExtra("LIST_COLOR_EXTRA") ?: ColorEvent()
        // Built directly from the activity, so each onCreate gets a new instance.
        mDeleteBySpecificViewModel = DeleteBySpecificViewModel(this)
        // initView runs before registerObserve; both read fields that are only set in onCreate.
        initView()
        registerObserve()
    }

    private fun registerObserve() {
        mDeleteBySpecificViewModel.checkDeletedLiveData.observe(this@DeleteEventByColorActivity) {
            it.let { isDeleted ->
                isDeleted.takeIf { isDeleted }?.let {
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.deleted)
                    )
                }
            }
        }
        findViewById<TextView>(R.id.cl_delete_by_color).setOnClickListener {
            // A color value of 0 counts as nothing chosen, so the button does nothing until a
            // non-zero color is selected.
            if (mColor.color != 0) {
                // The dialog is kept so onChangeOrientationOrSizeScreen can lay it out again.
                confirmDialog = showDialogConfirm(
                    getString(R.string.notice_title_delete_color),
                    getString(R.string.delete),
                    getString(R.string.cancel)
                ) {
                    deleteByColor(mColor)
                }
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).text =
            getString(R.string.delete_color)
        findViewById<RecyclerView>(R.id.rvListColor).layoutManager = GridLayoutManager(this, 5)
        // The adapter gets the current color as its initial selection and reports taps through
        // onItemClick.
        mDeleteByColorAdapter = DeleteByColorAdapter(this, mColor, onItemClick)
        findViewById<RecyclerView>(R.id.rvListColor).adapter = mDeleteByColorAdapter
        mDeleteByColorAdapter.setListName(getListNameColor())
        setTheme()
        // Width depends on the screen type and is set again on orientation or size changes.
        findViewById<LinearLayout>(R.id.ll_tv_delete).layoutParams.width =
            getWidthFollowScreenType()
    }

    private fun setTheme() {
        findViewById<LinearLayout>(R.id.llDeleteByColor).setBackgroundColor(
            this.getColorWithAttr(
                R.attr.colorSpace
            )
        )
        findViewById<RecyclerView>(R.id.rvListColor).setBackgroundColor(
            this.getColorWithAttr(
                R.attr.colorBackgroundDateInOfMonth
            )
        )
    }
    fun deleteByColor(event: ColorEvent){
        // The view model works with a color's position in the full color list, not the color value
        // itself.
        val index = getIndexOfListAllColor(event.color)
        mDeleteBySpecificViewModel.deleteEventByColor(index)
    }


    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        findViewById<LinearLayout>(R.id.ll_tv_delete).layoutParams.width =
            getWidthFollowScreenType()
        // Only a dialog that is still showing is laid out again for the new size.
        confirmDialog?.run {
            if (this.isShowing){
                setLayoutDialogCustom()
            }
        }
    }
}
