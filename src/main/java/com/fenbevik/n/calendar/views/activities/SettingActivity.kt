package com.fenbevik.n.calendar.views.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.BillingUtils
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.createDialogBackupCloud
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.viewmodels.DriveViewModel
import com.fenbevik.n.calendar.views.activities.settings.AnalysisImprovementActivity
import com.fenbevik.n.calendar.views.activities.settings.AppInformationActivity
import com.fenbevik.n.calendar.views.activities.settings.BackupRestoreActivity
import com.fenbevik.n.calendar.views.activities.settings.GeneralSettingActivity
import com.fenbevik.n.calendar.views.activities.settings.LanguageActivity
import com.fenbevik.n.calendar.views.activities.settings.PassCodeActivity
import com.fenbevik.n.calendar.views.activities.settings.ThemeColorSettingActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

/**
 * Settings hub opened from the calendar. Each row opens a settings screen, the cloud backup
 * dialog, or a billing action.
 */
class SettingActivity : BaseActivity() {

    private lateinit var mDriveViewModel: DriveViewModel
    private var mBillingUtils: BillingUtils? = null
    private var mCloudDialog: Dialog? = null
    /** The Drive action waiting for the user's confirmation, as posted by messageBackupAlert. */
    private var mDriveAction = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        mDriveViewModel = DriveViewModel(this)
        initView()
        initListener()
        initObserveDrive()
        // The first purchase request only stores the price, so it is fetched as the hub opens.
        if (PrefUtils(this).getValue("KEY_PRICE_ADS", "").isEmpty()) getBillingUtils().connect(BillingUtils.ACTION_GET_PRICE)
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.setting_hub_title)
    }

    private fun initListener() {
        onRowClick(R.id.cl_general_setting) {
            startActivity(Intent(this, GeneralSettingActivity::class.java))
        }
        onRowClick(R.id.cl_theme_color) {
            startActivity(Intent(this, ThemeColorSettingActivity::class.java))
        }
        onRowClick(R.id.cl_language) {
            startActivity(Intent(this, LanguageActivity::class.java))
        }
        onRowClick(R.id.cl_passcode) {
            val intent = Intent(this, PassCodeActivity::class.java)
            intent.action = PassCodeActivity.SET_PASS_CODE
            startActivity(intent)
        }
        onRowClick(R.id.cl_backup_restore) {
            startActivity(Intent(this, BackupRestoreActivity::class.java))
        }
        onRowClick(R.id.cl_cloud_backup) {
            showDialogCloudBackup()
        }
        onRowClick(R.id.cl_analysis_improvement) {
            startActivity(Intent(this, AnalysisImprovementActivity::class.java))
        }
        onRowClick(R.id.cl_app_information) {
            startActivity(Intent(this, AppInformationActivity::class.java))
        }
        onRowClick(R.id.cl_help) {
            val intent = Intent(this, CommonWebViewActivity::class.java)
            intent.putExtra("ACTIVITY_INFO_EXTRAS", "SCREEN_HELP_US")
            startActivity(intent)
        }
        onRowClick(R.id.cl_remove_ads) {
            getBillingUtils().connect(BillingUtils.ACTION_PURCHASE)
        }
        onRowClick(R.id.cl_restore_ads) {
            getBillingUtils().connect(BillingUtils.ACTION_RESTORE)
        }
    }

    private fun onRowClick(id: Int, action: () -> Unit) {
        findViewById<SettingItemColumn>(id).onItemClickListener = action
    }

    /**
     * The dialog stays open after a click, so it is dismissed before the option (1111 backup,
     * 2222 restore, 3333 sign out) goes to the DriveViewModel.
     */
    private fun showDialogCloudBackup() {
        mCloudDialog = createDialogBackupCloud { option ->
            mCloudDialog?.dismiss()
            when (option) {
                DriveViewModel.OPTION_DRIVE_BACKUP,
                DriveViewModel.OPTION_DRIVE_RESTORE,
                DriveViewModel.OPTION_SIGN_OUT_GOOGLE_ACCOUNT -> {
                    mDriveViewModel.listenOptionBackup(option)
                }
            }
        }.apply {
            show()
            setLayoutDialogCustom()
        }
    }

    /**
     * Each Drive action is confirmed before makingBackup runs it; replacing a backup and restoring
     * name the latest backup's date and size. Outcomes are shown as alerts.
     */
    private fun initObserveDrive() {
        mDriveViewModel.messageBackupAlert.observe(this) { action ->
            mDriveAction = action
            if (action == DriveViewModel.OPTION_DRIVE_BACKUP) confirmDriveAction(getString(R.string.drive_confirm_backup))
            else mDriveViewModel.getInfoFileDriveBackupLatest()
        }
        mDriveViewModel.infoFileDriveBackup.observe(this) { info ->
            val message = if (mDriveAction == DriveViewModel.OPTION_DRIVE_RESTORE) R.string.drive_confirm_restore
            else R.string.drive_confirm_overwrite
            confirmDriveAction(getString(message, info))
        }
        mDriveViewModel.isBackupSuccess.observe(this) { success ->
            showAlert(getString(R.string.notice_title), getString(if (success) R.string.drive_backup_success else R.string.drive_backup_fail))
        }
        mDriveViewModel.stateRestore.observe(this) { state ->
            val message = when (state) {
                DriveViewModel.CASE_RESTORE_SUCCESS -> R.string.restore_success
                DriveViewModel.CASE_NO_DATA_TO_RESTORE -> R.string.drive_no_backup
                else -> R.string.restore_fail
            }
            showAlert(getString(R.string.notice_title), getString(message))
        }
        mDriveViewModel.isGoogleSignedOut.observe(this) {
            showAlert(getString(R.string.notice_title), getString(R.string.drive_signed_out))
        }
    }

    private fun confirmDriveAction(message: String) {
        showDialogConfirm(message, getString(R.string.ok), getString(R.string.cancel)) {
            mDriveViewModel.makingBackup(mDriveAction)
        }
    }

    /**
     * The purchase state is stored only from BillingUtils' own callback, as the value MainActivity
     * reads under KEY_PURCHASED_ADS_STATE.
     */
    private fun getBillingUtils(): BillingUtils {
        return mBillingUtils ?: BillingUtils(this, onPurchaseState = { state ->
            PrefUtils(this).putValue("KEY_PURCHASED_ADS_STATE", state.value)
        }).also { mBillingUtils = it }
    }

    /**
     * DriveViewModel uses the chosen option as the request code for Google sign-in and for the
     * consent screen. A successful result re-runs that option, now signed in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                DriveViewModel.OPTION_DRIVE_BACKUP,
                DriveViewModel.OPTION_DRIVE_RESTORE -> {
                    mDriveViewModel.listenOptionBackup(requestCode)
                }
            }
        }
    }

    /**
     * After a language change this screen is the root of a new task, so back rebuilds the
     * calendar instead of closing the app.
     */
    override fun onBackPressed() {
        if (intent?.getBooleanExtra("EXTRAS_LANGUAGE_CHANGE", false) == true) {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        mCloudDialog?.dismiss()
        mBillingUtils?.endConnection()
        super.onDestroy()
    }

    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        // setTheme can run from super.onCreate before setContentView, so the root may not exist
        // yet. Themes are only applied once it does.
        findViewById<ConstraintLayout>(R.id.screen_setting)?.let {
            applyTheme(it, resId)
        }
    }

    private fun applyTheme(viewGroup: ViewGroup, resId: Int) {
        viewGroup.children.forEach {
            if (it is ViewGroup)
                applyTheme(it, resId)

            if (it.tag == getString(R.string.tag_item))
                if (it is SettingItemColumn) {
                    it.applyTheme(resId)
                }
        }
    }
}
