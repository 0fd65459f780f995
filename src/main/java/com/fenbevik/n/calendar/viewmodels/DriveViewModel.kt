/*
 * Backs up the app's calendar events to the signed-in Google account's Drive app-data space and
 * restores them, reporting each stage to the UI through LiveData fields. The UI first calls
 * listenOptionBackup with an option code, which checks network and sign-in and then posts a
 * confirmation code to messageBackupAlert. The UI answers by calling makingBackup, which starts
 * the upload, the download-and-restore, or the sign-out. Writing and reading the CSV is delegated
 * to a BackupViewModel, while this class moves files between a local folder under the app's
 * external files directory and Drive. Drive calls run on Dispatchers.IO inside viewModelScope, so
 * most results are posted with postValue.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.ObserveResultBackup
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.UnitSizeFile
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.views.activities.BaseActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the Activity itself because sign-in, the consent intent and startActivityForResult all
 * need it. The option codes are also used as request codes, so the activity's result handler
 * receives the same values.
 */
class DriveViewModel(val activity: Activity) : AndroidViewModel(activity.application) {

    /**
     * The OPTION values travel as request codes and as messageBackupAlert values, and the CASE
     * values go to messageBackupAlert or stateRestore, so each value must stay distinct.
     */
    companion object {
        /**
         * Subfolder of the external files directory; it is emptied before each local export and
         * before each download, so at most one backup file lives there.
         */
        const val FOLDER_CONTAIN_BACKUP_FILE = "drive_backup_file"
        const val OPTION_DRIVE_BACKUP = 1111
        const val OPTION_DRIVE_RESTORE = 2222
        const val OPTION_SIGN_OUT_GOOGLE_ACCOUNT = 3333
        const val CASE_OVERWRITE_DATA = 4444
        const val CASE_NO_DATA_TO_RESTORE = 5555
        const val CASE_RESTORE_FAIL = 6666
        const val CASE_RESTORE_SUCCESS = 7777
    }

    /**
     * getDrive rebuilds this on each call while an account is signed in, and signOutGoogleAccount
     * clears it.
     */
    private var instanceDrive: Drive? = null
    private val calendarDao = AppDatabase.getDatabase(activity.application).calendarDao()
    private val mBackupViewModel = BackupViewModel(activity.application)
    private val allEventInDatabase = mutableListOf<EventEntity>()
    /**
     * Written by downloadFileFromDrive and read by restoreFromDrive once the download has
     * returned.
     */
    private var pathNewFile = ""
    val infoFileDriveBackup = MutableLiveData<String>()
    var isBackupSuccess = MutableLiveData<Boolean>()
    var stateRestore = MutableLiveData<Int>()
    var isGoogleSignedOut = MutableLiveData<Boolean>()
    var isGoogleSignedIn = MutableLiveData<Boolean>()
    var messageBackupAlert = MutableLiveData<Int>()

    /**
     * Keeps an in-memory copy of all events for export; observing mBackupViewModel's list also
     * loads the events whose alarms its restore cancels. It is filled only when the activity is a
     * BaseActivity, otherwise the list stays empty.
     */
    init {
        (activity as? BaseActivity)?.apply {
            mBackupViewModel.mListEventLiveData.observe(
                this,
                Observer {
                    it.let {
                        allEventInDatabase.clear()
                        allEventInDatabase.addAll(it)
                    }
                }
            )
        }
    }

    private fun isUserSignIn(): Boolean {
        return GoogleSignIn.getLastSignedInAccount(getApplication<Application>()) != null
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no network at
     * all counts as offline.
     */
    private fun amIConnected(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNet = cm.activeNetworkInfo
        return activeNet != null && activeNet.isConnected
    }

    fun showOptionBackup() {
        isGoogleSignedIn.value = isUserSignIn()
    }

    /**
     * Sign-out skips the network check. Any other option fails fast when offline, starts sign-in
     * when no account is present, and otherwise asks Drive for the app-data files before showing a
     * confirmation.
     */
    fun listenOptionBackup(action: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            if (action == OPTION_SIGN_OUT_GOOGLE_ACCOUNT) {
                signOutGoogleAccount()
            } else if (amIConnected()) {
                try {
                    if (!isUserSignIn()) {
                        // The sign-in result comes back to the activity with the option code as
                        // request code, so the activity can identify which option was requested.
                        signInGoogleAccount(action)
                    } else {
                        // A restore with an empty or null file list goes straight to
                        // CASE_NO_DATA_TO_RESTORE instead of a confirmation.
                        if (action == OPTION_DRIVE_RESTORE && getAppDataDrive().isNullOrEmpty()) {
                            stateRestore.postValue(CASE_NO_DATA_TO_RESTORE)
                        } else showBackupAlert(action)
                    }
                } catch (userRecoverableException: UserRecoverableAuthIOException) {
                    // Drive needs extra user consent; the consent intent is launched with the same
                    // option code as request code.
                    activity.startActivityForResult(userRecoverableException.intent, action)
                } catch (e: Exception) {
                    showAlertBackupFail(action)
                }
            } else {
                showAlertBackupFail(action)
            }
        }
    }

    private fun showAlertBackupFail(action: Int) {
        when (action) {
            OPTION_DRIVE_BACKUP -> isBackupSuccess.postValue(false)
            OPTION_DRIVE_RESTORE -> stateRestore.postValue(CASE_RESTORE_FAIL)
        }
    }

    /**
     * For a backup, posts CASE_OVERWRITE_DATA when Drive already holds a file, so the UI can warn
     * about replacing it; restores and first backups post the option code unchanged.
     */
    fun showBackupAlert(action: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (action == OPTION_DRIVE_BACKUP) {
                    if (getAppDataDrive().isNullOrEmpty())
                        messageBackupAlert.postValue(action)
                    else messageBackupAlert.postValue(CASE_OVERWRITE_DATA)
                } else messageBackupAlert.postValue(action)
            } catch (userRecoverableException: UserRecoverableAuthIOException) {
                activity.startActivityForResult(userRecoverableException.intent, action)
            } catch (e: Exception) {
                showAlertBackupFail(action)
            }
        }
    }

    /**
     * Called after the user confirms; CASE_OVERWRITE_DATA is treated as a plain backup because the
     * overwrite itself happens in deleteOldFileBackup.
     */
    fun makingBackup(action: Int) {
        when (action) {
            OPTION_DRIVE_BACKUP, CASE_OVERWRITE_DATA -> backupDrive()
            OPTION_DRIVE_RESTORE -> restoreFromDrive()
            OPTION_SIGN_OUT_GOOGLE_ACCOUNT -> signOutGoogleAccount()
        }
    }

    /**
     * Posts date, time and size of a Drive backup as one string; posts nothing when the list is
     * empty or null, and posts "..." on any error.
     */
    fun getInfoFileDriveBackupLatest() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                getAppDataDrive()?.let {
                    if (it.isNotEmpty()) {
                        // Takes the first file in the order the list call returns; no sort is
                        // applied here.
                        val newestFile = it.first()
                        val createdTime = Calendar.getInstance().apply {
                            timeInMillis = newestFile.createdTime.value
                        }
                        val size = newestFile.getSize()
                        val dayDate = TimeUtils.formatDMYEString(createdTime, activity)
                        val timeData = TimeUtils.formatHourMinuteLocale(createdTime.time, activity)
                        infoFileDriveBackup.postValue("$dayDate $timeData ${formatSizeFile(size)}")
                    }
                }
            } catch (e: Exception) {
                infoFileDriveBackup.postValue("...")
            }
        }
    }

    private fun backupDrive() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Writes the in-memory event list as a CSV into the freshly emptied local folder
                // and uploads that file.
                val localBackupFile =
                    mBackupViewModel.exportDataToFile(
                        allEventInDatabase,
                        "${getFolderPathAndDeleteOldFile()}/${getFileName()}"
                    )
                val folderList = listOf("appDataFolder")
                val fileBackup = File().apply {
                    // The Drive copy is named without ".csv", while the local file keeps it; each
                    // name comes from its own clock read.
                    name = getFileName(false)
                    parents = folderList
                }
                val gFile = FileContent("text/csv", localBackupFile)
                // Only id and parents are requested back, because the response is not used.
                getDrive()?.files()?.create(fileBackup, gFile)?.setFields("id, parents")?.execute()
                // Runs after the upload; it removes only the oldest listed file once a newer one
                // exists, so at most one old backup is replaced per run.
                deleteOldFileBackup()
                isBackupSuccess.postValue(true)
            } catch (e: Exception) {
                isBackupSuccess.postValue(false)
            }
        }
    }

    /**
     * Does nothing with zero or one file; otherwise sorts by createdTime ascending and deletes the
     * oldest file.
     */
    private fun deleteOldFileBackup() {
        getAppDataDrive()?.takeIf { it.size > 1 }?.sortedBy { it.createdTime.value }?.first()?.id?.let {
            getDrive()?.files()?.delete(it)?.execute()
        }
    }

    /**
     * Runs on the main dispatcher, so stateRestore can be set with value, and only the download
     * moves to IO.
     */
    private fun restoreFromDrive() {
        viewModelScope.launch {
            var state = async(Dispatchers.IO) {
                return@async downloadFileFromDrive()
            }.await()
            // Local data is replaced only after the download succeeded and the file passed
            // restoreDataFromPath's MD5 check, so a failed download leaves the database untouched.
            // The alert then tells the restore's own outcome.
            if (state == CASE_RESTORE_SUCCESS) {
                mBackupViewModel.restoreDataFromPath(
                    uri = null,
                    fileInputStream = FileInputStream(java.io.File(pathNewFile))
                )
                // Suspends until resultBackup emits anything other than Waiting; the results are
                // compared by their ordinal numbers.
                val result = mBackupViewModel.resultBackup.asFlow().first { it != ObserveResultBackup.Waiting.ordinal }
                if (result != ObserveResultBackup.RestoreSuccess.ordinal) state = CASE_RESTORE_FAIL
            }
            stateRestore.value = state
        }
    }

    /**
     * Returns CASE_RESTORE_SUCCESS once the whole remote file is copied, and CASE_RESTORE_FAIL
     * otherwise.
     */
    private fun downloadFileFromDrive(): Int {
        try {
            // An empty list makes first() throw, which the catch turns into CASE_RESTORE_FAIL; a
            // null anywhere in the chain skips the block and gives the same code.
            getAppDataDrive()?.first()?.id?.let { idDownloadFile ->
                val fileDownloaded =
                    java.io.File(getFolderPathAndDeleteOldFile(), getFileName()).apply {
                        createNewFile()
                        // Recorded before the copy starts, so the path is set even when the
                        // download later fails.
                        pathNewFile = path
                    }
                FileOutputStream(fileDownloaded).use { outputStreamToFile ->

                    val inputStream: InputStream? =
                        getDrive()?.files()?.get(idDownloadFile)?.executeMediaAsInputStream()
                    inputStream.use {
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // Copy the remote backup into the local file until end of stream
                        while (true) {
                            val bytesRead = inputStream?.read(buffer)
                            // use closes (and so flushes) both streams on return.
                            if (bytesRead == -1) return CASE_RESTORE_SUCCESS
                            // A null read result writes zero bytes.
                            outputStreamToFile.write(buffer, 0, bytesRead ?: 0)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is reported as CASE_RESTORE_FAIL below
        }
        return CASE_RESTORE_FAIL
    }

    /**
     * Divides by 1024 while the value exceeds 1000 and another unit remains. For example,
     * 1,500,000 bytes becomes 1464.84 at index 1 and then 1.43 at index 2.
     */
    private fun formatSizeFile(size: Long): String {
        var inputSize = size.toFloat()
        var index = 0
        while (inputSize > 1000 && index < UnitSizeFile.lastIndex) {
            index++
            inputSize /= 1024
        }
        // The leading space lets the caller append this string directly after the time. The format
        // call uses the default locale, so the decimal separator can differ between locales.
        return " (${String.format("%.2f", inputSize)} ${UnitSizeFile[index]})"
    }

    /**
     * Lists only the hidden appDataFolder space and asks for the fields that the info, sort and
     * delete code read.
     */
    private fun getAppDataDrive(): MutableList<File>? {
        return getDrive()?.files()?.list()?.setSpaces("appDataFolder")
            ?.setFields("files(id, name, parents, size, createdTime)")
            ?.execute()?.files
    }

    /**
     * Builds a client for the currently signed-in account on every call. When no account is signed
     * in, it returns whatever instance was cached before.
     */
    private fun getDrive(): Drive? {
        GoogleSignIn.getLastSignedInAccount(activity)?.let { googleAccount ->
            val credential = GoogleAccountCredential.usingOAuth2(
                activity,
                listOf("https://www.googleapis.com/auth/drive.appdata")
            ).apply {
                selectedAccount = googleAccount.account
            }
            instanceDrive =
                Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential
                )
                    .setApplicationName(activity.getString(R.string.app_name))
                    .setRootUrl(System.getProperty("calendar.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                    .build()
        }
        return instanceDrive
    }

    /**
     * Requests the drive.appdata scope at sign-in, so that later Drive calls use an account that
     * has been asked for app-data access.
     */
    private fun signInGoogleAccount(requestCode: Int) {
        val gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build()
        val signInIntent = GoogleSignIn.getClient(activity, gso).signInIntent
        activity.startActivityForResult(signInIntent, requestCode)
    }

    /**
     * Clears the cached client first, so getDrive cannot hand out a client for the signed-out
     * account.
     */
    private fun signOutGoogleAccount() {
        viewModelScope.launch(Dispatchers.IO) {
            instanceDrive = null
            val gso: GoogleSignInOptions =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
            val googleSignInClient = GoogleSignIn.getClient(activity, gso)
            GoogleSignIn.getLastSignedInAccount(activity)?.let {
                googleSignInClient.signOut()
                    .addOnCompleteListener {
                    }
                googleSignInClient.signOut()
                    .addOnFailureListener {
                    }
                // Posted only when an account was signed in, and posted without waiting for the
                // sign-out tasks to finish.
                isGoogleSignedOut.postValue(true)
            }
        }
    }

    /**
     * Builds "backup_ncalendar_" plus the current time in the pattern yyyy_MM_dd_HH_mm_ss, so
     * names change once per second. The suffix ".csv" is added only when hasFileExtension is true.
     */
    private fun getFileName(hasFileExtension: Boolean = true): String {
        val time = Calendar.getInstance().time
        val nameFile =
            SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss",
                Locale.getDefault()
            ).format(time)
        return if (hasFileExtension) "backup_ncalendar_$nameFile.csv"
        else "backup_ncalendar_$nameFile"
    }

    /**
     * Deletes every entry in the backup folder, or creates the folder with mkdir when it is
     * missing, and returns the folder path either way.
     */
    private fun getFolderPathAndDeleteOldFile(): String {
        val mFolder = java.io.File(activity.getExternalFilesDir(""), FOLDER_CONTAIN_BACKUP_FILE)
        if (mFolder.exists() && mFolder.isDirectory) {
            val oldFileInFolder = mFolder.list()
            for (aFileName in oldFileInFolder)
                deleteFile("${mFolder.path}/$aFileName")
        } else mFolder.mkdir()
        return mFolder.path
    }

    private fun deleteFile(pathString: String) {
        /**
         * delete file if exist
         */
        val fileDelete = java.io.File(pathString)
        if (fileDelete.exists()) fileDelete.delete()
    }
}
