/*
 * A general settings screen that loads stored preferences through PrefUtils into SettingItemColumn
 * rows and writes them back when the user changes them. Switch rows save their new value at once,
 * but only while the activity is resumed. Rows that open another screen use startActivityForResult
 * with a request code from the companion object, and onActivityResult uses that code to refresh
 * the matching row label. Reminder rows first set targetScreen and check the notification
 * permission, either directly or through the permission launcher, before opening AlertActivity.
 * Reminder choices are stored as JSON lists of alert ids and turned back into enum ordinals for
 * display.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_START_DAY_OF_WEEK
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_END_TIME_OF_DAY
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_START_TIME_OF_DAY
import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.FontStyleEnum
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.ReminderType
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.TimeInterval
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getListTimeDay
import com.fenbevik.n.calendar.common.isShowJapanHoliday
import com.fenbevik.n.calendar.common.isShowLunar
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.models.Alert
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.models.TimeRepeat
import com.fenbevik.n.calendar.views.BottomSheetDialog
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.addevent.alert.AlertActivity
import com.fenbevik.n.calendar.views.activities.settings.generalsetting.DeleteEventsActivity
import com.fenbevik.n.calendar.views.activities.settings.generalsetting.ScheduledTimeIntervalSettingActivity
import com.fenbevik.n.calendar.views.activities.settings.generalsetting.SettingWeekendActivity
import com.fenbevik.n.calendar.views.activities.settings.generalsetting.TimeSectionActivity
import com.fenbevik.n.calendar.views.customs.SettingItemColumn

class GeneralSettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Zero-based index into repeat_weekdays_array. The stored preference is one-based, so reads
     * subtract 1 and writes add 1; for example, a stored 1 gives index 0.
     */
    private var mStartDayOfWeekValue = 0

    /**
     * Holds the ReminderType ordinal of the reminder row that was tapped. It is set before the
     * permission check so the permission launcher callback can open the right screen later.
     */
    private var targetScreen = 0

    /**
     * Ordinals of the chosen alert enums. They stay null when no reminder preference has been
     * stored, and are then passed as they are to AlertActivity.
     */
    private var mListOrdinalEnumAllDayReminder: ArrayList<Int>? = null
    private var mListOrdinalEnumNormalReminder: ArrayList<Int>? = null
    private var gson: Gson = Gson()
    /**
     * Scratch holder for the serialized reminder list before it is saved. It is reassigned on each
     * reminder result.
     */
    private var json: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_setting)
        initViews()
        initListener()
    }

    private fun initViews() {
        setViewReminder()
        // The stored start day is one-based, so subtracting 1 gives the array index used below and
        // by the bottom sheet dialog.
        mStartDayOfWeekValue =
            PrefUtils.getInstance(this).getValue("KEY_SETTING_START_DAY_OF_WEEK", DEFAULT_START_DAY_OF_WEEK) - 1
        val timeInterval =
            PrefUtils.getInstance(this).getValue(
                "KEY_SETTING_SCHEDULED_TIME_INTERVAL",
                TimeInterval.FIVE_MINUTES.value
            )
        findViewById<SettingItemColumn>(R.id.cl_scheduledTimeInterval).setValue(
            getString(
                R.string.event_time_interval_format,
                timeInterval.toString()
            )
        )
        findViewById<SettingItemColumn>(R.id.cl_fontSize).setValue(getFontSizeAndStyle())

        findViewById<SettingItemColumn>(R.id.cl_startDayOfWeek).setValue(
            resources.getStringArray(R.array.repeat_weekdays_array)[mStartDayOfWeekValue]
        )
        val colorIconToolBar = getColorWithAttr(R.attr.colorIconToolBar)
        findViewById<ImageView>(R.id.img_backGeneralSetting).setColorFilter(colorIconToolBar)

        findViewById<SettingItemColumn>(R.id.cl_weekendSetting).setValue(getWeekendSelected())

        val isAllDayEvent: Boolean = PrefUtils(this).getValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false)
        findViewById<SettingItemColumn>(R.id.cl_alwaysTurnOnAllDayEvent).findViewById<Switch>(R.id.swEnabled).isChecked =
            isAllDayEvent

        val isShow24Hour: Boolean = PrefUtils(this).getValue("KEY_24_HOUR_TIME", false)
        findViewById<SettingItemColumn>(R.id.cl_24HourTime).findViewById<Switch>(R.id.swEnabled).isChecked = isShow24Hour

        //show Japan Holiday
        val isShowJapanHoliday: Boolean = PrefUtils(this).getValue("KEY_IS_SHOW_JAPAN_HOLIDAY", true)
        findViewById<SettingItemColumn>(R.id.cl_displayHoliday).findViewById<Switch>(R.id.swEnabled).isChecked = isShowJapanHoliday
        // The switch state comes from the saved preference, but the row's visibility follows the
        // separate context-level isShowJapanHoliday check, so the row can be hidden while still
        // holding a stored value.
        findViewById<SettingItemColumn>(R.id.cl_displayHoliday).visibility = if(this.isShowJapanHoliday) View.VISIBLE else View.GONE
        //show Lunar
        val isShowLunar: Boolean = PrefUtils(this).getValue("KEY_IS_SHOW_LUNAR", true)
        findViewById<SettingItemColumn>(R.id.cl_displayLunarCalendar).findViewById<Switch>(R.id.swEnabled).isChecked = isShowLunar
        findViewById<SettingItemColumn>(R.id.cl_displayLunarCalendar).visibility = if(this.isShowLunar()) View.VISIBLE else View.GONE

        val isVerticalScrolling: Boolean = PrefUtils(this).isVerticalMonth()
        findViewById<SettingItemColumn>(R.id.cl_verticalScrolling).findViewById<Switch>(R.id.swEnabled).isChecked = isVerticalScrolling
        findViewById<SettingItemColumn>(R.id.cl_displayTimeOnLabel).findViewById<Switch>(R.id.swEnabled).isChecked = PrefUtils(this).getValue("KEY_SHOW_TIME_ON_LABEL", false)

        // Must run after the 24-hour switch is set above, because the time labels read that
        // switch's checked state to pick their hour format.
        setValueForColumnSetTimeSection()
    }

    /**
     * Reads the raw stored reminder id lists and converts them to enum ordinals. A row is only
     * relabelled when its preference exists; otherwise it keeps its layout default and its ordinal
     * field stays null.
     */
    private fun setViewReminder() {
        val allDayReminder =
            PrefUtils(this).getValue("KEY_ALL_DAY_REMINDER")
        val normalReminder =
            PrefUtils(this).getValue("KEY_NORMAL_REMINDER")
        mListOrdinalEnumAllDayReminder =
            if (allDayReminder != null) Alert.AllDayAlertTimeEnum.getOrdinalFromIds(allDayReminder) else null
        mListOrdinalEnumNormalReminder =
            if (normalReminder != null) Alert.NormalAlertTimeEnum.getOrdinalFromIds(normalReminder) else null
        mListOrdinalEnumAllDayReminder?.let {
            val viewList = findViewById<SettingItemColumn>(R.id.cl_allDayEventReminder)
            setReminderToUi(it, viewList, true)
        }
        mListOrdinalEnumNormalReminder?.let {
            val viewList = findViewById<SettingItemColumn>(R.id.cl_normalEventReminder)
            setReminderToUi(it, viewList, false)
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.img_backGeneralSetting).setOnClickListener(this)
        findViewById<SettingItemColumn>(R.id.cl_weekendSetting).onItemClickListener = {
            startActivityForResult(
                Intent(this, SettingWeekendActivity::class.java),
                REQUEST_CODE_WEEKEND
            )
        }

        // The dialog opens on the current index and passes the chosen position back, which updates
        // the label and the stored one-based value.
        findViewById<SettingItemColumn>(R.id.cl_startDayOfWeek).onItemClickListener = {
            val dialog = BottomSheetDialog(
                resources.getStringArray(R.array.repeat_weekdays_array),
                currentPosition = mStartDayOfWeekValue
            ) {
                updateStartDayOfWeekSettingValue(it)
            }
            dialog.show(supportFragmentManager, dialog.tag)
        }

        findViewById<SettingItemColumn>(R.id.cl_scheduledTimeInterval).onItemClickListener = {
            startActivityForResult(
                Intent(this, ScheduledTimeIntervalSettingActivity::class.java),
                REQUEST_CODE_TIME_INTERVAL
            )
        }

        // targetScreen is set before the permission check because granting may happen later in
        // requestPermissionLauncher, which reads it to decide which reminder screen to open.
        findViewById<SettingItemColumn>(R.id.cl_normalEventReminder).onItemClickListener = {
            targetScreen = ReminderType.NormalSetting.ordinal
            checkNotificationPermission { isGranted ->
                if (isGranted) {
                    navigateToReminderScreen()
                } else {
                    // Request permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        findViewById<SettingItemColumn>(R.id.cl_allDayEventReminder).onItemClickListener = {
            targetScreen = ReminderType.AllDaySetting.ordinal
            checkNotificationPermission { isGranted ->
                if (isGranted) {
                    navigateToReminderScreen()
                } else {
                    // Request permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // Each toggle writes its preference only while the activity is resumed, so switch changes
        // made outside that state leave the stored value unchanged.
        findViewById<SettingItemColumn>(R.id.cl_alwaysTurnOnAllDayEvent).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", it)
            }
        }
        findViewById<SettingItemColumn>(R.id.cl_24HourTime).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_24_HOUR_TIME", it)
                // The start and end time labels depend on the 24-hour setting, so they are rebuilt
                // right after it changes.
                setValueForColumnSetTimeSection()
            }
        }

        updateScheduledTimeIntervalSetting()

        findViewById<SettingItemColumn>(R.id.cl_fontSize).onItemClickListener = {
            startActivityForResult(Intent(this, SettingFontActivity::class.java), REQUEST_CODE_FONT)
        }

        findViewById<SettingItemColumn>(R.id.cl_deleteEvents).onItemClickListener = {
            startActivity(Intent(this, DeleteEventsActivity::class.java))
        }

        findViewById<SettingItemColumn>(R.id.cl_displayHoliday).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_IS_SHOW_JAPAN_HOLIDAY", it)
            }
        }
        findViewById<SettingItemColumn>(R.id.cl_displayLunarCalendar).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_IS_SHOW_LUNAR", it)
            }
        }
        findViewById<SettingItemColumn>(R.id.cl_verticalScrolling).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_VERTICAL_SCROLLING", it)
            }
        }
        findViewById<SettingItemColumn>(R.id.cl_displayTimeOnLabel).swipeCallback = {
            if (isActivityResumed()) {
                PrefUtils(this).putValue("KEY_SHOW_TIME_ON_LABEL", it)
            }
        }

        findViewById<SettingItemColumn>(R.id.cl_timeLabelStart).onItemClickListener = {
            comeToTimeSectionScreen("KEY_DAY_START_AT")
        }
        findViewById<SettingItemColumn>(R.id.cl_timeLabelEnd).onItemClickListener = {
            comeToTimeSectionScreen("KEY_DAY_END_AT")
        }
    }

    /**
     * super.onClick runs first, then the clicked view is compared with the back image by
     * reference; a match finishes the screen.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            findViewById<ImageView>(R.id.img_backGeneralSetting) -> {
                finish()
            }
        }
    }

    /**
     * setTheme can run before the layout exists. In that case the lookup returns null and only the
     * base theme change applies; otherwise every tagged view is recoloured.
     */
    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        val screenGeneralSetting = findViewById<ConstraintLayout>(R.id.screen_general_setting) ?: return
        applyTheme(screenGeneralSetting, resid)
    }

    /**
     * Walks the view tree depth first: each nested ViewGroup's children are handled before the
     * group's own tag is checked. Tags are compared with string resources. Item rows apply the
     * theme themselves, hint-tagged views get the hint background, and primary-tagged text or
     * images get the primary text colour.
     */
    private fun applyTheme(viewGroup: ViewGroup, resid: Int) {
        for (view in viewGroup.children) {
            if (view is ViewGroup) {
                applyTheme(view, resid)
            }
            val tag = view.tag
            if (tag == getString(R.string.tag_item)) {
                if (view is SettingItemColumn) {
                    view.applyTheme(resid)
                }
            } else if (tag == getString(R.string.tag_color_hint)) {
                view.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
            } else if (tag == getString(R.string.tag_primary)) {
                if (view is TextView) {
                    view.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                } else if (view is ImageView) {
                    view.setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
                }
            }
        }
    }

    /**
     * Stores the position plus one. For example, choosing position 2 shows the third weekday name
     * and saves 3, which matches the minus 1 applied in initViews.
     */
    fun updateStartDayOfWeekSettingValue(selectedPosition: Int) {
        mStartDayOfWeekValue = selectedPosition
        val text =
            resources.getStringArray(R.array.repeat_weekdays_array)[mStartDayOfWeekValue]
        findViewById<SettingItemColumn>(R.id.cl_startDayOfWeek).setValue(text)
        PrefUtils.getInstance(this).putValue("KEY_SETTING_START_DAY_OF_WEEK", selectedPosition + 1)
    }

    private fun updateScheduledTimeIntervalSetting() {
        val timeInterval =
            PrefUtils.getInstance(this).getValue(
                "KEY_SETTING_SCHEDULED_TIME_INTERVAL",
                TimeInterval.FIVE_MINUTES.value
            )
        findViewById<SettingItemColumn>(R.id.cl_scheduledTimeInterval).setValue(
            getString(
                R.string.event_time_interval_format,
                timeInterval.toString()
            )
        )
    }

    /**
     * The alert list is read for every result and falls back to an empty list when no data comes
     * back. Results other than RESULT_OK are ignored, so a cancelled sub-screen changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listTimeAlert: List<TimeRepeat> =
            data?.getParcelableArrayListExtra("LIST_TIME_ALERT_EXTRA") ?: ArrayList()
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_TIME_INTERVAL -> {
                    updateScheduledTimeIntervalSetting()
                }

                REQUEST_CODE_FONT -> {
                    findViewById<SettingItemColumn>(R.id.cl_fontSize).setValue(getFontSizeAndStyle())
                }
                REQUEST_TIME_SECTION -> setValueForColumnSetTimeSection()
                REQUEST_CODE_ALL_DAY_EVENT_REMINDER -> {
                    // Collects each returned item's alert id. This id list, not the ordinals, is
                    // what gets saved, matching what setViewReminder reads and converts on the
                    // next load.
                    val allDayAlertEnumList: ArrayList<Int> = ArrayList()
                    listTimeAlert.forEach { allDayAlertEnumList.add(it.normalAlertTimeEnum) }
                    mListOrdinalEnumAllDayReminder = Alert.AllDayAlertTimeEnum.getOrdinalFromIds(allDayAlertEnumList)
                    mListOrdinalEnumAllDayReminder?.let {
                        val viewList = findViewById<SettingItemColumn>(R.id.cl_allDayEventReminder)
                        setReminderToUi(it, viewList, true)
                    }
                    // The JSON is built from the ids after the UI update. If the list was empty,
                    // "[]" is stored and the row shows the NONE title.
                    json = gson.toJson(allDayAlertEnumList)
                    PrefUtils(this).putValue("KEY_ALL_DAY_REMINDER", json)
                }
                REQUEST_CODE_NORMAL_EVENT_REMINDER -> {
                    val normalAlertEnumList: ArrayList<Int> = ArrayList()
                    listTimeAlert.forEach { normalAlertEnumList.add(it.normalAlertTimeEnum) }
                    mListOrdinalEnumNormalReminder = Alert.NormalAlertTimeEnum.getOrdinalFromIds(normalAlertEnumList)
                    mListOrdinalEnumNormalReminder?.let {
                        val viewList = findViewById<SettingItemColumn>(R.id.cl_normalEventReminder)
                        setReminderToUi(it, viewList, false)
                    }
                    json = gson.toJson(normalAlertEnumList)
                    PrefUtils(this).putValue("KEY_NORMAL_REMINDER", json)
                }

                REQUEST_CODE_WEEKEND -> {
                    findViewById<SettingItemColumn>(R.id.cl_weekendSetting).setValue(getWeekendSelected())
                }
            }
        }
    }

    /**
     * Each ordinal indexes values() of the all-day or normal alert enum to get its title.
     * List.toString wraps the titles in brackets, and the substring removes them: ["A","B"]
     * becomes "[A, B]", then "A, B". An empty list gives "[]", then "", which falls back to the
     * NONE title.
     */
    private fun setReminderToUi(list: List<Int>, view: SettingItemColumn, isAllDay: Boolean) {
        val listString = ArrayList<String>()
        list.forEach {
            listString.add(
                if (isAllDay) Alert.AllDayAlertTimeEnum.values()[it].getTitleAllDay(this)
                else Alert.NormalAlertTimeEnum.values()[it].getTitleNormal(this)
            )
        }
        var strItems = listString.toString()
        strItems = strItems.substring(1, strItems.length - 1)
        if (strItems.isNotEmpty()) {
            view.setValue(strItems)
        } else view.setValue(if (isAllDay) Alert.AllDayAlertTimeEnum.NONE.getTitleAllDay(this)
        else Alert.NormalAlertTimeEnum.NONE.getTitleNormal(this))
    }


    /**
     * Each stored int indexes RepeatMonthlyByWeekDaySuffix values, and the day strings are joined
     * with ", ". The trailing separator is then removed, so two entries give "X, Y". An empty list
     * gives an empty string. The non-null assertion relies on getValue returning the default when
     * nothing is stored.
     */
    private fun getWeekendSelected(): String {
        val weekDaySuffixList = RepeatEvent.RepeatMonthlyByWeekDaySuffix.values()

        val listWeekend: List<Int> =
            PrefUtils(this).getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)!!

        var listWeekDaySuffix = ""
        listWeekend.forEach {
            listWeekDaySuffix += weekDaySuffixList[it].getDayString(this) + ", "
        }
        return listWeekDaySuffix.removeSuffix(", ")
    }

    /**
     * The three stored values are ordinals into TextSizeEnum, FontStyleEnum and TextColorInLabel.
     * Their resource names are joined as "size, style, colour".
     */
    private fun getFontSizeAndStyle(): String {
        val fontSize = PrefUtils.getInstance(this).getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)
        val fontStyle = PrefUtils.getInstance(this).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)
        val fontColor = PrefUtils.getInstance(this).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)
        return getString(TextSizeEnum.values()[fontSize].fontSizeModel.nameFontSizeResource) +
                ", " + getString(FontStyleEnum.values()[fontStyle].nameFont) + ", " + getString(
            TextColorInLabel.values()[fontColor].nameColor
        )
    }



    /**
     * Registered in a property initializer so registration happens when the activity is
     * constructed, before it starts, as the Activity Result API requires. A denial does nothing,
     * and the user stays on this screen.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            navigateToReminderScreen()
        }
    }

    /**
     * For each stored index it asks getListTimeDay for the range from that index to itself and
     * labels the row with the first entry, formatted by the 24-hour switch's current state. If the
     * list is empty, the label is an empty string.
     */
    private fun setValueForColumnSetTimeSection() {
        val startIndexTimeOfDay = PrefUtils.getInstance(this).getValue("KEY_INDEX_START_TIME_OF_DAY", INDEX_DEFAULT_START_TIME_OF_DAY)
        findViewById<SettingItemColumn>(R.id.cl_timeLabelStart).setValue(getListTimeDay(startIndexTimeOfDay, startIndexTimeOfDay).firstOrNull()?.getHourLabel(findViewById<SettingItemColumn>(R.id.cl_24HourTime).findViewById<Switch>(R.id.swEnabled).isChecked) ?: "")
        val endIndexTimeOfDay = PrefUtils.getInstance(this).getValue("KEY_INDEX_END_TIME_OF_DAY", INDEX_DEFAULT_END_TIME_OF_DAY)
        findViewById<SettingItemColumn>(R.id.cl_timeLabelEnd).setValue(getListTimeDay(endIndexTimeOfDay, endIndexTimeOfDay).firstOrNull()?.getHourLabel(findViewById<SettingItemColumn>(R.id.cl_24HourTime).findViewById<Switch>(R.id.swEnabled).isChecked) ?: "")
    }

    /**
     * The extra tells TimeSectionActivity which preference to edit. Start and end share one
     * request code, so any OK result from that screen refreshes both labels.
     */
    private fun comeToTimeSectionScreen(keyTimeSection: String) {
        val intent = Intent(this, TimeSectionActivity::class.java)
        intent.putExtra("EXTRA_KEY_TIME_SECTION", keyTimeSection)
        startActivityForResult(intent, REQUEST_TIME_SECTION)
    }

    /**
     * Runs after the base class has restored view state, so rows and switches are reloaded from
     * the stored preferences rather than left as the restored widgets had them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        initViews()
    }

    /**
     * Only the NormalSetting ordinal opens the normal reminder screen. Any other targetScreen
     * value opens the all-day one. The current ordinal list, which may be null, is passed so
     * AlertActivity can show the existing choices.
     */
    fun navigateToReminderScreen() {
        if (targetScreen == ReminderType.NormalSetting.ordinal) {
            val intent = Intent(this, AlertActivity::class.java).apply {
                putExtra("EXTRAS_REMINDER_TYPE", ReminderType.NormalSetting.ordinal)
                putExtra(
                    "LIST_TIME_ALERT_EXTRA", this@GeneralSettingActivity.mListOrdinalEnumNormalReminder
                )
            }
            startActivityForResult(intent, REQUEST_CODE_NORMAL_EVENT_REMINDER)
        } else {
            val intent = Intent(this, AlertActivity::class.java).apply {
                putExtra("EXTRAS_REMINDER_TYPE", ReminderType.AllDaySetting.ordinal)
                putExtra(
                    "LIST_TIME_ALERT_EXTRA", this@GeneralSettingActivity.mListOrdinalEnumAllDayReminder
                )
            }
            startActivityForResult(intent, REQUEST_CODE_ALL_DAY_EVENT_REMINDER)
        }
    }

    /**
     * Distinct codes let onActivityResult tell which sub-screen returned. Each code maps to one
     * row refresh there; DeleteEventsActivity is started without a code, so its result is never
     * handled.
     */
    companion object {
        const val REQUEST_CODE_TIME_INTERVAL = 1
        const val REQUEST_CODE_FONT = 2
        const val REQUEST_TIME_SECTION = 3
        const val REQUEST_CODE_NORMAL_EVENT_REMINDER = 10
        const val REQUEST_CODE_ALL_DAY_EVENT_REMINDER = 20
        const val REQUEST_CODE_WEEKEND = 123
    }
}
