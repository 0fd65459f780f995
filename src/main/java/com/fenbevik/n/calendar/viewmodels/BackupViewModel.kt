/*
 * Backs up calendar events to a comma-separated text file and restores them from one. The file
 * holds an MD5 hex line, then a header of column names, then one row per event. Export builds the
 * header and rows, hashes the trimmed text and writes the hash above it. Restore reads the lines
 * back, checks the hash, and rebuilds events from quoted fields. It then replaces every stored
 * event and reschedules reminders. Progress is reported through `resultBackup` as
 * `ObserveResultBackup` ordinals: `Waiting` is set at once, and the outcome is posted from an IO
 * coroutine.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.ObserveResultBackup
import com.fenbevik.n.calendar.common.TitleEventColumn
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.CalendarDao
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.Repository
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Set to the picked URI's path once an output stream opens in `resultPickFolder`.
     */
    var nameFileExport:String? = null
    private val mRepository: Repository
    private val calendarDao: CalendarDao
    /**
     * Replaced in init by the repository's event list; `clearReminder` reads its current value to
     * find which alarms to cancel.
     */
    var mListEventLiveData:LiveData<List<EventEntity>> =MutableLiveData()
    /**
     * Holds an `ObserveResultBackup` ordinal; -1 means no backup or restore has started yet.
     */
    var resultBackup:MutableLiveData<Int> = MutableLiveData(-1)
    /**
     * Header row of column names built once in init. For columns A, B and C it becomes "A,B,C\n".
     */
    private var dataRowTitle = ""
    private val mContext = application.applicationContext
    init {
        calendarDao = AppDatabase.getDatabase(application).calendarDao()
        mRepository = Repository(calendarDao)
        mListEventLiveData = mRepository.mListEvent
        // Every name except the last is followed by a comma, and the last by a line break, so rows
        // can be appended directly after it.
        for (i in 0 until TitleEventColumn.values().size) {
            dataRowTitle += if(i<TitleEventColumn.values().size-1){
                "${TitleEventColumn.values()[i].name},"
            }else{
                "${TitleEventColumn.values()[i].name}\n"
            }
        }
    }

    private fun getMyApplication():Application{
        return getApplication()
    }

    //가져오기 일정
    fun restoreDataFromPath(uri: Uri?, fileInputStream: InputStream?) {
        // `setValue` must run on the main thread, so `Waiting` is set before the coroutine starts;
        // later states use `postValue` from the IO thread.
        resultBackup.value = ObserveResultBackup.Waiting.ordinal
        viewModelScope.launch(Dispatchers.IO) {
            val list = getListFromFile(uri,fileInputStream)
            if(list==null) {
                resultBackup.postValue(ObserveResultBackup.RestoreFail.ordinal)
                return@launch
            }
            // Alarms are cancelled while the old events still exist, because their ids are needed
            // to cancel them. Deleting first would leave those alarms orphaned.
            clearReminder()
            mRepository.deleteAllData()
            for(item in list){
                mRepository.insertNewEvent(item)
            }
            resultBackup.postValue(ObserveResultBackup.RestoreSuccess.ordinal)
            // Runs after the inserts so the reminder query sees the restored rows.
            restoreReminder(mContext)
        }
    }

    private fun clearReminder(){
        mListEventLiveData.value?.let {
            for(item in it){
                HandlerReminder(mContext).cancelAlarmManager(item.id.toInt())
            }
        }
    }

    /**
     * Reads the events that have reminders straight from the database and schedules one reminder
     * for each.
     */
    private fun restoreReminder(context: Context){
        val handlerReminder = HandlerReminder(context)
        val listReminder = AppDatabase.getDatabase(context).calendarDao().getEventWithReminder()
        listReminder?.let {
            for (item in it) {
                handlerReminder.createReminderNew(item)
            }
        }
    }

    //백업 일정
    fun resultPickFolder(uri: Uri, listEvent: List<EventEntity>?) {
        resultBackup.value = ObserveResultBackup.Waiting.ordinal
        viewModelScope.launch(Dispatchers.IO) {
            // A null stream means the URI could not be opened; in that case only `SaveFail` is
            // posted.
            val outputStream = getMyApplication().contentResolver.openOutputStream(uri)
            outputStream?.let {
                nameFileExport = uri.path
                exportDataSaveLocal(listEvent,it)
                resultBackup.postValue(ObserveResultBackup.HasSavedPath.ordinal)
            } ?: resultBackup.postValue(ObserveResultBackup.SaveFail.ordinal)
        }
    }

    /**
     * Writes the hash line, then the trimmed header and rows, to the stream and closes it.
     */
    private fun exportDataSaveLocal(listEvent: List<EventEntity>?,outputStream: OutputStream) {
        var mDataExportToFile = dataRowTitle
        listEvent?.let {
            for(item in it){
                mDataExportToFile += getDataExportFromItem(item)
            }
        }
        // Trimming drops the last row's line break; the hash covers exactly this trimmed text, and
        // restore rebuilds the same text before hashing it.
        val dataMd5 = mDataExportToFile.trim()
        val md5 = md5(dataMd5)
        val mDataFinal = md5 + "\n" + dataMd5
        outputStream.write(mDataFinal.toByteArray())
        outputStream.close()
    }

    /**
     * Same file format as `exportDataSaveLocal`, but written to a file path on the caller's
     * thread; `FileOutputStream` replaces any existing content.
     */
    fun exportDataToFile(listEvent: List<EventEntity>?,uri:String): File {
        val file: File = File(uri)
        if (!file.exists()) {
            file.createNewFile()
        }
        val fileOutputStream: FileOutputStream = FileOutputStream(file)
        var mDataExportToFile = dataRowTitle
        listEvent?.let {
            for(item in it){
                mDataExportToFile += getDataExportFromItem(item)
            }
        }
        val dataMd5 = mDataExportToFile.trim()
        val md5 = md5(dataMd5)
        val mDataFinal = md5 + "\n" + dataMd5
        fileOutputStream.write(mDataFinal.toByteArray())
        fileOutputStream.close()
        return file
    }

    /**
     * Returns null on any read error or hash mismatch. When both sources are given,
     * `fileInputStream` takes precedence over the URI. If both are null, building the reader
     * throws and null is returned.
     */
    private fun getListFromFile(uri: Uri?,fileInputStream: InputStream?):MutableList<EventEntity>?{
        var rowCheck = 0
        var md5CheckSum = ""
        var titleList = ""
        var listDataStr = ""
        val dataInputStream:InputStream?
        val bufferedReader:BufferedReader
        try{
            if(uri!=null){
                dataInputStream = getMyApplication().contentResolver.openInputStream(uri)
            }else{
                dataInputStream = null
            }
            if(fileInputStream==null){
                bufferedReader= BufferedReader(InputStreamReader(dataInputStream))
            }else{
                bufferedReader= BufferedReader(InputStreamReader(fileInputStream))
            }
            bufferedReader.forEachLine {
                rowCheck++
                when (rowCheck) {
                    1 -> {
                        md5CheckSum = it
                    }
                    2 -> {
                        titleList = it
                    }
                    else -> {
                        listDataStr += it + "\n"
                    }
                }
            }
        }catch (e:Exception){
            return null
        }
        // Header plus rows joined and trimmed as on export, so an unchanged file yields the same
        // hash.
        val resultMd5 = md5((titleList + "\n" + listDataStr).trim())
        if (md5CheckSum != resultMd5)return null
        // The whole body is split on commas, not per row: each row's last field and the next row's
        // first field end up in one piece.
        val listValue = listDataStr.split(',')
        return getEventFromListSplit(listValue)
    }

    private fun getEventFromListSplit(listValue:List<String>):MutableList<EventEntity>?{
        val listEvent:MutableList<EventEntity> = mutableListOf()
        // One mutable event is filled field by field and cloned when a row completes.
        val event = EventEntity(null,0,false,0,0,null,null, null,null,null)
        // Column index within the current row; it is incremented before each completed field is
        // assigned.
        var row = -1
        var check = false
        try {
            var itemStr = ""
            for (item in listValue) {
                // Quoted fields may contain commas, so pieces are joined until the quotes balance
                itemStr += item
                // Example: "\"a,b\"" splits into "\"a" and "b\"". The first has one quote, so a
                // comma is re-added, giving "\"a,b\"" with two quotes, which counts as one field.
                if (isOneItem(itemStr)) {
                    row++
                    when (row) {
                        TitleEventColumn.Alert.ordinal -> event.alert =
                            if (itemStr.isNotEmpty()) reFormatText(itemStr) else null
                        TitleEventColumn.AllDay.ordinal -> event.allDay = itemStr.trim() == "true"
                        TitleEventColumn.Color.ordinal -> event.color = itemStr.toInt()
                        TitleEventColumn.EndTime.ordinal -> event.endTime = itemStr.toLong()
                        TitleEventColumn.Place.ordinal -> event.place = reFormatText(itemStr)
                        TitleEventColumn.RRule.ordinal -> event.rRule = reFormatText(itemStr)
                        TitleEventColumn.StartTime.ordinal -> event.startTime = itemStr.toLong()
                        TitleEventColumn.Title.ordinal -> event.title = reFormatText(itemStr)
                        TitleEventColumn.UrlEvent.ordinal -> event.urlEvent = reFormatText(itemStr)
                        TitleEventColumn.XDate.ordinal -> event.xDate =
                            if (reFormatText(itemStr).isNotEmpty()) reFormatText(itemStr) else null
                        TitleEventColumn.Note.ordinal -> {
                            // The last column runs into the next row's title, separated by a line break
                            var noteFinal = ""
                            // Example: the piece "\"a\nb\"\nNext" gives lines "\"a", "b\"" and
                            // "Next". The note closes at "\"a\nb\"\n", becomes "a\nb" after
                            // unquoting, and "Next" is left over.
                            noteSplit@ for (c in itemStr.split('\n')) {
                                noteFinal += "$c\n"
                                if (isOneItem(noteFinal)) {
                                    // Drops the line break added after the last line of the note.
                                    val note = noteFinal.substring(0, noteFinal.length - 1)
                                    event.note = reFormatText(note)
                                    listEvent.add(event.clone())
                                    break@noteSplit
                                }
                            }
                            // Whatever follows the note is the next row's first field; for the
                            // final row it is empty.
                            val lastCut = itemStr.substring(noteFinal.length, itemStr.length)
                            event.title = reFormatText(lastCut)
                            // Because the title is already filled, the next completed field is
                            // assigned to ordinal 1.
                            row = 0
                        }
                    }
                    itemStr = ""
                } else {
                    itemStr += ","
                }
            }
            check = true
        }catch (e:Exception){
            return null
        }
        if(!check)return null
        return listEvent
    }

    /**
     * A piece is a complete field when its quote count is even. Doubled inner quotes keep that
     * count even.
     */
    private fun isOneItem(value:String):Boolean{
        var number = 0
        for (i in value){
            if(i=='"')number++
        }
        return number%2==0
    }

    /**
     * Null or empty gives "". Quotes are doubled, and the value is wrapped in quotes only if it
     * contains a comma or a line break: "say \"hi\"" becomes "say \"\"hi\"\"", while "a,b" becomes
     * "\"a,b\"".
     */
    private fun formatText(str: String?): String {
        if (str != null && str.isNotEmpty()) {
            var value = str.replace("\"", "\"\"")
            value = if (str.contains(",") || str.contains("\n")) "\"$value\"" else value
            return value
        }
        return ""
    }

    /**
     * Reverses `formatText`: doubled quotes collapse to one, and outer quotes are removed only
     * when the text holds a comma or a line break.
     */
    private fun reFormatText(str:String):String{
        var value = str.replace("\"\"","\"")
        if((str.contains(",") || value.contains("\n"))){
            if(value[0]=='\"'&& value[value.length-1]=='\"'){
                value = value.substring(1,value.length-1)
            }
        }

        return  value
    }

    /**
     * Field order here fixes the column order that `getEventFromListSplit` expects; the note comes
     * last and ends the row with a line break.
     */
    private fun getDataExportFromItem(item: EventEntity): String {
        return "${formatText(item.title)}," +
                "${item.color}," +
                "${item.allDay}," +
                "${item.startTime}," +
                "${item.endTime}," +
                "${formatText(item.rRule)}," +
                "${formatText(item.xDate)}," +
                "${formatText(item.alert)}," +
                "${formatText(item.place)}," +
                "${formatText(item.urlEvent)}," +
                "${formatText(item.note)}\n"
    }

    private fun md5(input:String): String {
        val md = MessageDigest.getInstance("MD5")
        // Signum 1 keeps the number positive, and padding restores leading zeros, so the hash is
        // always 32 hex characters.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }
}
