/*
 * Shows a menu of delete options: two entries open the period and color screens, and the third
 * asks for confirmation and then calls the view model to delete all data. A true value from
 * checkDeletedLiveData shows a notice. Theming walks the layout tree and restyles every
 * SettingItemColumn tagged as an item. The last confirm dialog is kept so it can be laid out again
 * after a rotation or resize.
 */
package com.fenbevik.n.calendar.views.activities.settings.generalsetting

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.viewmodels.DeleteBySpecificViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

class DeleteEventsActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mDeleteBySpecificViewModel: DeleteBySpecificViewModel
    private var confirmDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_events)
        initView()
        registerObserve()
    }

    private fun registerObserve() {
        mDeleteBySpecificViewModel.checkDeletedLiveData.observe(this@DeleteEventsActivity) {
            it.let { isDeleted ->
                isDeleted.takeIf { isDeleted }?.let {
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.deleted)
                    )
                }
            }
        }
    }

    private fun initView() {
        // Created here because registerObserve, which runs after initView, needs the view model to
        // exist.
        mDeleteBySpecificViewModel = DeleteBySpecificViewModel(this)
        // The title text view is looked up inside the included title block.
        findViewById<View>(R.id.title_delete_events)
            .findViewById<TextView>(R.id.tvTitleCommon).text =
            getString(R.string.delete_events)

        findViewById<SettingItemColumn>(R.id.cl_delete_a_period).onItemClickListener = {
            startActivity(Intent(this,DeleteEventByPeriodActivity::class.java))
        }
        findViewById<SettingItemColumn>(R.id.cl_delete_by_color).onItemClickListener = {
            startActivity(Intent(this,DeleteEventByColorActivity::class.java))
        }
        findViewById<TextView>(R.id.cl_delete_all_event).setOnClickListener(this)

        // This lambda replaces the listener set on the line above, so a tap opens the confirm
        // dialog.
        findViewById<TextView>(R.id.cl_delete_all_event).setOnClickListener{
            confirmDialog = showDialogConfirm(
                getString(R.string.notice_title_delete_all_data),
                getString(R.string.delete),
                getString(R.string.cancel)
            ) {
                deleteAllData()
            }
        }
    }


    // Clicks are handled by the listeners set in initView.
    override fun onClick(v: View?) {
    }

    fun deleteAllData(){
        mDeleteBySpecificViewModel.deleteAllData()
    }

    override fun setTheme(theme: Int) {
        super.setTheme(theme)
        // The safe call skips theming when the root is not found, such as before the layout is
        // inflated.
        findViewById<ConstraintLayout>(R.id.screenDeleteEvents)?.let { applyTheme(it, theme) }
    }

    private fun applyTheme(viewGroup: ViewGroup, theme: Int) {
        // Depth first: nested groups are searched before the child itself is checked, so a
        // SettingItemColumn that is also a group has its descendants visited and is then themed
        // itself.
        viewGroup.children.forEach { child ->
            if (child is ViewGroup) {
                applyTheme(child, theme)
            }
            // Both the item tag and the SettingItemColumn type must match.
            if (child.tag == getString(R.string.tag_item) && child is SettingItemColumn) {
                child.applyTheme(theme)
            }
        }
    }


    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // The confirm dialog is laid out again only if it is still on screen.
        confirmDialog?.run {
            if (this.isShowing){
                setLayoutDialogCustom()
            }
        }
    }
}
