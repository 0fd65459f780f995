/*
 * Main-screen view model that keeps a cached copy of display settings read from preferences and
 * posts LiveData events when they change. The init block loads the cache, and each later
 * checkRefreshView call re-reads every setting, along with today's date and the default time zone,
 * then posts one refresh signal if anything differs. It also builds the support email intent and
 * picks review-prompt thresholds. It downloads the holiday map through Retrofit and replaces the
 * stored rows on an IO coroutine. Several preference flags run one-shot work, such as the
 * analytics and tutorial dialogs, rescheduling reminders and the notification prompt, where the
 * flag is flipped so the work runs once.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenbevik.n.calendar.common.DAY_RELOAD_JAPAN_HOLIDAY
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_END_TIME_OF_DAY
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_START_TIME_OF_DAY
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.api.ApiBuilder
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RemovedAdsState
import com.fenbevik.n.calendar.common.checkLanguage
import com.fenbevik.n.calendar.db.AppDatabase
import com.fenbevik.n.calendar.db.JapanHolidayEntity
import com.fenbevik.n.calendar.db.JapanHolidayRepository
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.isOver24h
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.TimeZone

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Change flag gathered across all the comparisons in one checkRefreshView call, then reset
     * there after a single post.
     */
    private var mIsRefreshView = false
    private val mContext = application.applicationContext
    internal var mJapanHolidayRepository: JapanHolidayRepository = JapanHolidayRepository(application)
    private var mFontSizeIndex = 2
    /**
     * Only ever posted as true, so observers treat each emission as a redraw request.
     */
    var isRefreshView = MutableLiveData<Boolean>()
    var arrayWeekend = MutableLiveData<ArrayList<Int>>()
    private var mStartDayOfWeek = Calendar.SUNDAY
    private var mArrWeekend = ARRAY_WEEKEND_DEFAULT
    /**
     * Day last seen by checkRefreshView; only its day, month and year are compared, so a change of
     * hour alone never triggers a refresh.
     */
    private var calToday = Calendar.getInstance()
    var isTextColorRed = MutableLiveData<Boolean>()
    /**
     * Read at field initialisation rather than in init, but it acts as the same kind of cache that
     * checkRefreshView compares against.
     */
    private var formatTime24h = PrefUtils.getInstance(getApplication()).getValue("KEY_24_HOUR_TIME", false)
    private var isVerticalMonth = PrefUtils(getApplication()).isVerticalMonth()
    /**
     * Zone id captured at construction so a device time-zone change can be detected on a later
     * check.
     */
    private var timeZone = TimeZone.getDefault().id
    var insertSuccess = MutableLiveData<Boolean>()
    var timezoneChanged = MutableLiveData<Long>()
    var isRemoveAds = MutableLiveData<Boolean>()
    var isPostNotification = MutableLiveData<Boolean>()
    private var mFontStyleIndex = 0
    private var mThemeIndex = 0
    private var mIsShowHolidayJapan = true
    private var mTextColorInLabelIndex = 0
    /**
     * The values 9 and 18 are always replaced in init by the stored indexes or their defaults.
     */
    private var indexStartTimeSection = 9
    private var indexEndTimeSection = 18
    private var statePurchase =
       RemovedAdsState.CHECKED_NOT_PURCHASED.value

    /**
     * Seeds every cached setting from preferences so that the first checkRefreshView posts only
     * for changes made after construction.
     */
    init {
        mContext.checkLanguage()
        mStartDayOfWeek =
            PrefUtils.getInstance(getApplication()).getValue(
                "KEY_SETTING_START_DAY_OF_WEEK",
                Calendar.SUNDAY
            )
        mFontSizeIndex =
            PrefUtils.getInstance(getApplication()).getValue(
                "KEY_SETTING_FONT_SIZE",
                DEFAULT_FONT_SIZE_VALUE
            )
        mFontStyleIndex = PrefUtils.getInstance(getApplication()).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)
        mArrWeekend = PrefUtils(getApplication()).getValue("KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT)
        mThemeIndex = PrefUtils.getInstance(getApplication()).getValue("KEY_THEME_SELECTED", 0)
        mIsShowHolidayJapan = PrefUtils.getInstance(getApplication()).getValue("KEY_IS_SHOW_JAPAN_HOLIDAY", true)
        mTextColorInLabelIndex = PrefUtils.getInstance(getApplication()).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)
        indexStartTimeSection = PrefUtils.getInstance(getApplication()).getValue("KEY_INDEX_START_TIME_OF_DAY", INDEX_DEFAULT_START_TIME_OF_DAY)
        indexEndTimeSection = PrefUtils.getInstance(getApplication()).getValue("KEY_INDEX_END_TIME_OF_DAY", INDEX_DEFAULT_END_TIME_OF_DAY)
        statePurchase =  PrefUtils(getApplication()).getValue("KEY_PURCHASED_ADS_STATE", RemovedAdsState.CHECKED_NOT_PURCHASED.value)
    }

    /**
     * If the model already starts with the manufacturer, only the model is used. Otherwise both
     * are joined, so manufacturer "abc" and model "Z9" give "Abc Z9". The startsWith check is
     * case-sensitive.
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Uppercases the first letter after the start or after any whitespace and copies every other
     * character unchanged. For example, "ab cd" becomes "Ab Cd" and "1ab" becomes "1Ab", because a
     * non-letter keeps capitalizeNext set. An empty string is returned as is.
     */
    private fun capitalize(str: String): String {
        if (TextUtils.isEmpty(str)) {
            return str
        }
        val arr = str.toCharArray()
        var capitalizeNext = true
        var phrase = ""
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c)
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase += c
        }
        return phrase
    }

    /**
     * Stores the open count under KEY_OPEN_APP_COUNT, replacing any earlier value.
     */
    fun saveOpenAppCount(count: Int) {
        PrefUtils(mContext).putValue("KEY_OPEN_APP_COUNT", count)
    }

    /**
     * Chooses the feedback or question subject from isFeedBack. The body is blank lines followed
     * by a bracketed line with the Android release, the device name and the app version. The
     * message/rfc822 type limits the share targets to mail clients.
     */
    fun onclickSendEmail(isFeedBack: Boolean): Intent {
        val androidVersion = Build.VERSION.RELEASE
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@studio.example"))
        if (isFeedBack) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.feed_back, mContext.getString(R.string.full_app_name), mContext.getString(R.string.name_operating)))
        } else
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                mContext.getString(
                    R.string.subjectContactQuestion,
                    mContext.getString(R.string.full_app_name),
                    mContext.getString(R.string.name_operating)
                )
            )
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "\n\n\n\n[Android: $androidVersion, ${mContext.getString(R.string.device_name)}: ${getDeviceName()}, ${mContext.getString(
                R.string.version
            )}: 3.1.1]"
        )
        intent.type = "message/rfc822"
        // Writes 200, which equals the last entry of the threshold table in getTimeShowReview.
        saveOpenAppCount(200)
        return intent
    }

    /**
     * Indexes 0 to 6 map to the table, so 2 gives 25. Any value from 7 up gives 201, one past the
     * last entry. A negative index throws IndexOutOfBoundsException.
     */
    fun getTimeShowReview(countUnKnow: Int): Int {
        val arrListTimeReview = arrayListOf(5, 10, 25, 40, 70, 110, 200)
        return if (countUnKnow < 7) arrListTimeReview[countUnKnow] else arrListTimeReview.last() + 1
    }

    fun isCanShowAds(): Boolean {
        // Passes the stored first-install time, defaulting to -1 when never saved, to isOver24h.
        return PrefUtils(mContext).getValue("KEY_FIRST_INSTALL", -1L).isOver24h()
    }

    /**
     * The request is asynchronous, and nothing is posted on failure or on a null body such as an
     * unsuccessful response. On success, the JSON object is read as a string-to-string map, and
     * each key and value becomes one JapanHolidayEntity.
     */
    fun fetchJapanHolidayJson() {
        val gson = Gson()
        val apiClient = ApiBuilder().getApi()
        apiClient.getJapanHolidayJson().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val mJsonObject = response.body()
                if (mJsonObject != null) {
                    val mMapType = object : TypeToken<Map<String, String>>() {}.type
                    val maps: Map<String, String> = gson.fromJson(mJsonObject, mMapType)
                    // Runs on a standalone IO scope, so the delete and inserts continue even after
                    // this view model is cleared. Because insertSuccess is set from a background
                    // thread, postValue is used.
                    CoroutineScope(Dispatchers.IO).launch {
                        // All stored rows are cleared before the new map is inserted, and this
                        // call sits outside the try, so only insert failures post false.
                        mJapanHolidayRepository.deleteAllJapanHoliday()
                        try {
                            maps.entries.forEach {
                                val japanHoliday = JapanHolidayEntity(it.key, it.value)
                                insertJapanHoliday(japanHoliday)
                            }
                            insertSuccess.postValue(true)
                        } catch (e: Exception) {
                            insertSuccess.postValue(false)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            }
        })
    }

    /**
     * Inserts a single row through the repository; the caller must already be off the main thread.
     */
    internal fun insertJapanHoliday(japanHoliday: JapanHolidayEntity) {
        mJapanHolidayRepository.insert(japanHoliday)
    }

    fun isCheckLoadJapanHoliday(): Boolean {
        val calendar = Calendar.getInstance()
        // The timestamp is stored as a string and parsed with toLong, so a non-numeric value
        // throws NumberFormatException. With the default "0", the elapsed time equals the current
        // epoch milliseconds.
        val mTimeOverJapanInMillis =
            PrefUtils(mContext).getValue("KEY_OVER_JAPAN_HOLIDAY_2", "0").toLong()
        // Reload when the last load is more than two weeks old
        return (calendar.timeInMillis - mTimeOverJapanInMillis) > DAY_RELOAD_JAPAN_HOLIDAY
    }

    /**
     * Each block compares a fresh preference value with its cached copy, updates the cache and
     * raises mIsRefreshView. At the end, at most one isRefreshView event is posted, however many
     * settings changed.
     */
    fun checkRefreshView(selectedDay: Long) {
        val startDayOfWeek =  PrefUtils.getInstance(getApplication()).getValue(
            "KEY_SETTING_START_DAY_OF_WEEK",
            Calendar.SUNDAY
        )
        if (startDayOfWeek != mStartDayOfWeek) {
            mStartDayOfWeek = startDayOfWeek
            mIsRefreshView = true
        }
        val fontSizeIndex =  PrefUtils.getInstance(getApplication()).getValue(
            "KEY_SETTING_FONT_SIZE",
            DEFAULT_FONT_SIZE_VALUE
        )
        if (fontSizeIndex != mFontSizeIndex) {
            mFontSizeIndex = fontSizeIndex
            mIsRefreshView = true
        }

        val fontStyleIndex =  PrefUtils.getInstance(getApplication()).getValue(
            "KEY_SETTING_FONT_STYLE",
            DEFAULT_FONT_STYLE_VALUE
        )
        if (fontStyleIndex != mFontStyleIndex) {
            mFontStyleIndex = fontStyleIndex
            mIsRefreshView = true
        }

        val arrWeekend = PrefUtils(getApplication()).getValue(
            "KEY_LIST_WEEKEND_SETTING",
            ARRAY_WEEKEND_DEFAULT
        )
        // ArrayList equality compares elements in order, so a reordered but equal set of days
        // still counts as a change and is also posted to arrayWeekend.
        if (arrWeekend != mArrWeekend) {
            mArrWeekend = arrWeekend
            arrayWeekend.postValue(arrWeekend)
            mIsRefreshView = true
        }
        val themeIndex =  PrefUtils.getInstance(getApplication()).getValue("KEY_THEME_SELECTED", 0)
        if (themeIndex != mThemeIndex) {
            mThemeIndex = themeIndex
            mIsRefreshView = true
        }
        val calNow = Calendar.getInstance()
        if (calToday.get(Calendar.DAY_OF_MONTH) != calNow.get(Calendar.DAY_OF_MONTH) || calToday.get(Calendar.MONTH) != calNow.get(Calendar.MONTH) || calToday.get(
                Calendar.YEAR
            ) != calNow.get(Calendar.YEAR)
        ) {
            calToday = calNow
            mIsRefreshView = true
        }
        val isShowHolidayJapan = PrefUtils.getInstance(getApplication()).getValue("KEY_IS_SHOW_JAPAN_HOLIDAY", true)
        if (isShowHolidayJapan != mIsShowHolidayJapan) {
            mIsShowHolidayJapan = isShowHolidayJapan
            mIsRefreshView = true
        }

        val is24hFormat = PrefUtils.getInstance(getApplication()).getValue("KEY_24_HOUR_TIME", false)
        if (formatTime24h != is24hFormat) {
            formatTime24h = is24hFormat
            mIsRefreshView = true
        }

        val isVerticalMonth = PrefUtils(getApplication()).isVerticalMonth()
        if (isVerticalMonth != this.isVerticalMonth) {
            this.isVerticalMonth = isVerticalMonth
            mIsRefreshView = true
        }

        val textColorIndex = PrefUtils.getInstance(getApplication()).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)
        if (mTextColorInLabelIndex != textColorIndex) {
            mTextColorInLabelIndex = textColorIndex
            mIsRefreshView = true
        }

        // This path uses setValue rather than postValue, so checkRefreshView must be called on the
        // main thread. The posted value is the current time with clearTime applied.
        if(timeZone != TimeZone.getDefault().id) {
            mIsRefreshView = true
            timezoneChanged.value = Calendar.getInstance().timeInMillis.clearTime()
            timeZone = TimeZone.getDefault().id
        }

        val indexStartTimeSection = PrefUtils.getInstance(getApplication()).getValue("KEY_INDEX_START_TIME_OF_DAY", INDEX_DEFAULT_START_TIME_OF_DAY)
        if ( this.indexStartTimeSection != indexStartTimeSection ) {
            this.indexStartTimeSection = indexStartTimeSection
            mIsRefreshView = true
        }

        val indexEndTimeSection = PrefUtils.getInstance(getApplication()).getValue("KEY_INDEX_END_TIME_OF_DAY", INDEX_DEFAULT_END_TIME_OF_DAY)
        if ( this.indexEndTimeSection != indexEndTimeSection ) {
            this.indexEndTimeSection = indexEndTimeSection
            mIsRefreshView = true
        }

        val statePurchases = PrefUtils(getApplication()).getValue("KEY_PURCHASED_ADS_STATE", RemovedAdsState.CHECKED_NOT_PURCHASED.value)
        // Any change of purchase state posts isRemoveAds as true, whatever the direction of the
        // change.
        if ( statePurchase != statePurchases ) {
            statePurchase = statePurchases
            isRemoveAds.postValue(true)
            mIsRefreshView = true
        }

        if (mIsRefreshView) {
            mIsRefreshView = false
            isRefreshView.postValue(true)
        }
    }

    fun checkShowDialogAnalytics(callback: () -> Unit) {
        // The stored default is true, so the callback can run only when the flag was explicitly
        // saved as false. The flag is set back to true first, and the callback then fires only if
        // analytics sharing is off.
        if (PrefUtils.getInstance(mContext).getValue("KEY_IS_DIALOG_ANALYTIC_SHOWED", true).not()) {
            PrefUtils.getInstance(getApplication()).putValue("KEY_IS_DIALOG_ANALYTIC_SHOWED", true)
            if ( PrefUtils.getInstance(getApplication()).getValue("KEY_SHARE_ANALYTICS", false)
                    .not()) {
                callback.invoke()
            }
        }
    }

    /**
     * The callback runs before the done flag is written, so if it throws, the tutorial is offered
     * again next time.
     */
    fun checkShowDialogTutorialDone(callback: () -> Unit) {
        if ( PrefUtils.getInstance(getApplication()).getValue("KEY_TUTORIAL_DONE", false).not()) {
            callback.invoke()
            PrefUtils.getInstance(getApplication()).putValue("KEY_TUTORIAL_DONE", true)
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7, and subtracting one matches the 0-based weekend
     * list, so Saturday 7 is looked up as 6. The colour is red when the day is a weekend day or a
     * holiday.
     */
    fun checkColorRed(cal: Calendar, isHolidayJapan: Boolean) {
        if (!mArrWeekend.contains(cal[Calendar.DAY_OF_WEEK] - 1) && !isHolidayJapan) {
            isTextColorRed.postValue(false)
        } else isTextColorRed.postValue(true)
    }

    /**
     * One-shot flag cleared before the work starts. For each event with a reminder, the existing
     * alarm is cancelled by its id narrowed to Int, and then a new reminder is created. The
     * returned Job lets the caller wait or cancel.
     */
    fun checkAppUpdateVersionNew() = viewModelScope.launch(Dispatchers.IO) {
        if ( PrefUtils.getInstance(getApplication()).getValue("KEY_APP_UPDATE_NEW", true)) {
            PrefUtils.getInstance(getApplication()).putValue("KEY_APP_UPDATE_NEW", false)
            val mHandlerReminder = HandlerReminder(mContext)
            val calendarDao = AppDatabase.getDatabase(mContext).calendarDao()
            calendarDao.getEventWithReminder()?.forEach {
                mHandlerReminder.cancelAlarmManager(it.id.toInt())
                mHandlerReminder.createReminderNew(it)
            }
        }
    }
    /**
     * One-shot check that posts isPostNotification when any reminder event has a non-empty alert.
     * A null alert compares as not equal to false, so such events are skipped.
     */
    fun checkPermissionUpdateVersion() = viewModelScope.launch(Dispatchers.IO) {
        if ( PrefUtils.getInstance(getApplication()).getValue("KEY_CHECK_PERMISSION_UPDATE_NEW", true)) {
            PrefUtils.getInstance(getApplication()).putValue("KEY_CHECK_PERMISSION_UPDATE_NEW", false)
            val calendarDao = AppDatabase.getDatabase(mContext).calendarDao()
            val reminder =  calendarDao.getEventWithReminder()?.firstOrNull{  it.alert?.isEmpty() == false}
            reminder?.let{
                isPostNotification.postValue(true)
            }
        }
    }

    /**
     * Cancels every reminder alarm without recreating any. A null list from the DAO does nothing.
     */
    fun cancelTimeReminder() {
        viewModelScope.launch(Dispatchers.IO) {
            val mHandlerReminder = HandlerReminder(mContext)
            val calendarDao = AppDatabase.getDatabase(mContext).calendarDao()
            calendarDao.getEventWithReminder()?.forEach {
                mHandlerReminder.cancelAlarmManager(it.id.toInt())
            }
        }
    }
}
