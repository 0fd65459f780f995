/*
 * Backs up calendar events to a CSV file, either shared through a send chooser or saved where the
 * user picks, and restores them from a picked file or from a path chosen in a list dialog. Each
 * click sets checkBtnBackUpClick, passes the storage-permission gate and opens a two-option
 * dialog. Each option launches a picker, a list dialog or a worker thread, and picker results come
 * back through request codes to BackupViewModel. The view model reports progress and outcome as
 * ordinals on resultBackup, and the observer turns them into a progress dialog and alerts. All of
 * these share the single dialog field and the event list cached from mListEventLiveData.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.ObserveResultBackup
import com.fenbevik.n.calendar.common.isSDKBigger28
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showAlert
import com.fenbevik.n.calendar.common.showDialogSelectBackUpFile
import com.fenbevik.n.calendar.common.showProgress
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.viewmodels.BackupViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn
import com.fenbevik.n.calendar.views.fragments.DialogListFileFragment
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BackupRestoreActivity : BaseActivity() {
    /**
     * Filled only by the observer on mListEventLiveData, and null until its first emission; both
     * backup options do nothing while it is null.
     */
    private var listEvent: List<EventEntity>? = null
    /**
     * Holds whichever dialog was shown last: the option dialog, or the progress dialog that the
     * Waiting status stores here. The later status branches dismiss whatever it references at that
     * moment.
     */
    private lateinit var dialog: Dialog
    /**
     * Remembers which button asked for permission, so the grant callback reopens the matching
     * dialog.
     */
    private var checkBtnBackUpClick = false
    private lateinit var mBackupViewModel: BackupViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBackupViewModel = BackupViewModel(application)
        setContentView(R.layout.activity_backup_restore)
        initView()
        initListener()
    }

    /**
     * Results with a resultCode other than RESULT_OK, such as a cancelled picker, are ignored, as
     * are a null intent and a null URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PICK_FILE_REQUEST_CODE -> {
                    data?.let {
                        it.data?.let {
                            // Restoring from a content URI passes a null stream; the auto-search
                            // path passes a stream and a null URI instead.
                            mBackupViewModel.restoreDataFromPath(it, null)
                        }
                    }
                }
                PICK_FOLDER_REQUEST_CODE -> {
                    data?.let {
                        // The URI is the document the user just created, and the cached event list
                        // is written into it.
                        it.data?.let { uri ->
                            mBackupViewModel.resultPickFolder(uri, listEvent)
                        }
                    }
                }
            }
        }
    }

    /**
     * findViewById returns null while no content view is set, and the safe call then skips the
     * theming pass.
     */
    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        findViewById<ConstraintLayout>(R.id.screen_backup_restore)?.let {
            applyTheme(it, resId)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // An empty result array is counted as a denial. On any denial nothing is shown and
                // the user must tap again.
                val isDeny = grantResults.isEmpty() || grantResults.any {
                    it == PackageManager.PERMISSION_DENIED
                }
                if (!isDeny) {
                    if (checkBtnBackUpClick) {
                        showDialogBackup()
                    } else {
                        showDialogRestore()
                    }
                }
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleCommon).setText(R.string.setting_backup_restore)
    }

    private fun initListener() {
        // Both click handlers follow the same pattern and differ only in the flag value and which
        // dialog they open.
        findViewById<SettingItemColumn>(R.id.cvExport).onItemClickListener = {
            checkBtnBackUpClick = true
            // Storage permissions are only requested on API 28 and below
            if (isSDKBigger28() || isPermissionGranted(LIST_PERMISSION_EXTERNAL)) {
                showDialogBackup()
            } else {
                checkPermissions()
            }
        }
        findViewById<SettingItemColumn>(R.id.cvRestore).onItemClickListener = {
            checkBtnBackUpClick = false
            if (isSDKBigger28() || isPermissionGranted(LIST_PERMISSION_EXTERNAL)) {
                showDialogRestore()
            } else {
                checkPermissions()
            }
        }
        // Statuses arrive as enum ordinals, not enum values, so each branch compares against the
        // ordinal.
        mBackupViewModel.resultBackup.observe(this) {
            when (it) {
                ObserveResultBackup.Waiting.ordinal -> {
                    dialog = showProgress()
                }
                ObserveResultBackup.RestoreSuccess.ordinal -> {
                    dialog.dismiss()
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.restore_success)
                    )
                }
                ObserveResultBackup.RestoreFail.ordinal -> {
                    dialog.dismiss()
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.restore_fail)
                    )
                }
                // The success alert for an export appends the saved file name taken from the view
                // model.
                ObserveResultBackup.HasSavedPath.ordinal -> {
                    dialog.dismiss()
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.hasSavedPath) + "\n" + mBackupViewModel.nameFileExport
                    )
                }
                ObserveResultBackup.SaveFail.ordinal -> {
                    dialog.dismiss()
                    showAlert(
                        getString(R.string.notice_title),
                        getString(R.string.backup_fail)
                    )
                }
            }
        }
        // Keeps the latest event list available for both backup options.
        mBackupViewModel.mListEventLiveData.observe(this) {
            listEvent = it
        }
    }

    /**
     * The send option sets Waiting itself, so the observer puts a progress dialog into dialog
     * before the worker thread starts. The save option shows no progress dialog at this point and
     * hands over to the document picker.
     */
    private fun showDialogBackup() {
        dialog = showDialogSelectBackUpFile(
            title = getString(R.string.dialog_backup),
            optionOneBtn = getString(R.string.backup_send),
            optionTwoBtn = getString(R.string.backup_save_device),
            optionOneCallback = {
                listEvent?.let {
                    mBackupViewModel.resultBackup.value = ObserveResultBackup.Waiting.ordinal
                    callBackSentFile()
                }
            }, optionTwoCallback = {
                listEvent?.let {
                    callBackSaveDevice()
                }
            }
        )
    }

    private fun showDialogRestore() {
        dialog = showDialogSelectBackUpFile(
            title = getString(R.string.dialog_restore),
            optionOneBtn = getString(R.string.backup_auto_search),
            optionTwoBtn = getString(R.string.backup_select_file),
            optionOneCallback = {
                callBackAutoSearch()
            }, optionTwoCallback = {
                callBackSelect()
            }
        )
    }

    /**
     * Restricts the picker to openable text content; the chosen URI comes back under
     * PICK_FILE_REQUEST_CODE.
     */
    private fun callBackSelect() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "text/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.boldLabelRestore)
            ), PICK_FILE_REQUEST_CODE
        )
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user pick both folder and final name, so fileName is only a
     * suggestion. The created document's URI returns under PICK_FOLDER_REQUEST_CODE.
     */
    private fun choseFolder(fileName: String) {

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type =
                "text/csv"
            putExtra(Intent.EXTRA_TITLE, fileName) // Provide a default file name
        }
        startActivityForResult(intent, PICK_FOLDER_REQUEST_CODE)
    }

    /**
     * The fragment reports a file path string; a null result is ignored, and otherwise the file is
     * opened as a stream and handed to the view model.
     */
    private fun callBackAutoSearch() {
        val listFileFragment = DialogListFileFragment {
            if (it != null) {
                val sd = File(it)
                mBackupViewModel.restoreDataFromPath(null, FileInputStream(sd))
            }
        }
        listFileFragment.show(
            supportFragmentManager,
            ""
        )
    }

    /**
     * The pattern is zero-padded, 24-hour and separated by underscores, so backup names sort by
     * creation time and contain no colons or slashes.
     */
    private fun callBackSaveDevice() {
        val c: Date = Calendar.getInstance().time
        val df = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault())
        val formattedDate: String = df.format(c)
        choseFolder("backup_ncalendar_$formattedDate.csv")
    }

    /**
     * The export runs off the main thread and writes into the app-specific external files
     * directory, which FileProvider then exposes for sharing.
     */
    private fun callBackSentFile() {
        Thread {
            val now: Date = Calendar.getInstance().time
            val dateFormat = SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss",
                Locale.getDefault()
            )
            val formattedDate: String = dateFormat.format(now)
            val external = getExternalFilesDir(null)
            val file = mBackupViewModel.exportDataToFile(
                listEvent = listEvent,
                uri = "${external?.path}/backup_ncalendar_$formattedDate.csv"
            )
            shareFileBackup(file)
            // The progress dialog may only be dismissed on the UI thread.
            runOnUiThread {
                dialog.dismiss()
            }
        }.start()
    }

    /**
     * Asks for read and write together; the answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE.
     */
    private fun checkPermissions() {
        if (!isPermissionGranted(
                LIST_PERMISSION_EXTERNAL
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                LIST_PERMISSION_EXTERNAL,
                PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Walks the hierarchy depth-first. A nested group is descended into before its own tag is
     * checked, and only SettingItemColumn views tagged with tag_item are restyled.
     */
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

    /**
     * The authority string must match a FileProvider declared for this app, or getUriForFile
     * throws.
     */
    private fun shareFileBackup(file: File) {
        val intentShareFile = Intent(Intent.ACTION_SEND)
        val uri = FileProvider.getUriForFile(this, getString(R.string.author_name), file)
        intentShareFile.type = "text/comma-separated-values"
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intentShareFile, ""))
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // The isInitialized check is needed because dialog is lateinit and may not have been
        // assigned before the first size change. Only a dialog that is still visible is re-laid
        // out for the new screen size.
        if (this::dialog.isInitialized) {
            if (dialog.isShowing) {
                dialog.setLayoutDialogCustom()
            }
        }
    }

    /**
     * The three request codes are distinct so the permission and picker callbacks can tell their
     * sources apart.
     */
    companion object {
        const val PERMISSION_REQUEST_CODE = 113
        const val PICK_FOLDER_REQUEST_CODE = 110
        const val PICK_FILE_REQUEST_CODE = 111
        val LIST_PERMISSION_EXTERNAL = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }
}
