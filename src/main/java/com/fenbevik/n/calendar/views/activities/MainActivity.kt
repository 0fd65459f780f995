/*
 * Hosts the calendar's main screen, where a bottom navigation bar switches between month, week and
 * day fragments held in a three-slot array indexed by TAB_MONTH, TAB_WEEK and TAB_DAY, plus items
 * for jumping to today and creating an event. The activity keeps the shared selection:
 * mSelectedDay for the month view, mSelectedDayForDayWeek for week and day, and the toolbar date.
 * Fragments read and update these through its public methods. MainViewModel LiveData drives full
 * refreshes, weekend settings, the red day-of-week label and ad removal. Around this the screen
 * runs the review prompt, banner ads gated on the stored purchase state, the consent form and the
 * notification permission request.
 */
package com.fenbevik.n.calendar.views.activities

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.BillingUtils
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.RemovedAdsState
import com.fenbevik.n.calendar.common.TimeUtils
import com.fenbevik.n.calendar.common.createDialogHasIconApp
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.isGrantedPermission
import com.fenbevik.n.calendar.common.isLanguageSpecial
import com.fenbevik.n.calendar.common.setLayoutCustomTimePickerDialog
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.common.showCustomConfirmDialog
import com.fenbevik.n.calendar.common.showDialogConfirm
import com.fenbevik.n.calendar.common.showDialogMonthYearPicker
import com.fenbevik.n.calendar.common.showDialogReview
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.ARRAY_WEEKEND_DEFAULT
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.getHeightAds
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.getStartDayOfWeek
import com.fenbevik.n.calendar.extensions.isOver24h
import com.fenbevik.n.calendar.extensions.onClick
import com.fenbevik.n.calendar.extensions.showMaterialDatePicker
import com.fenbevik.n.calendar.viewmodels.MainViewModel
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.fragments.BaseFragment
import com.fenbevik.n.calendar.views.fragments.DayWeekFragment
import com.fenbevik.n.calendar.views.fragments.HorizontalMonthFragment
import com.fenbevik.n.calendar.views.fragments.MonthFragment
import com.fenbevik.n.calendar.views.fragments.VerticalMonthFragment
import com.fenbevik.n.calendar.views.fragments.WeekFragment
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

class MainActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * The dialog this screen opened last (tutorial, analytics, review or confirm), kept so its
     * custom layout can be reapplied when the screen size changes.
     */
    private var mainDialog: Dialog? = null
    /**
     * Set by setUIWithAds. When true, getHeightAdsLayout subtracts no ad height from the fragment
     * height.
     */
    private var isRemovedAds = false
    lateinit var mainViewModel: MainViewModel
    /**
     * Fragments are created lazily, one slot per tab constant. A slot stays null until its tab is
     * first shown, and refreshAllScreen can replace the month slot with a new instance that
     * matches the vertical or horizontal preference.
     */
    private val mFragments: Array<Fragment?> = Array(3) { null }
    /**
     * The day selected on the month view, in epoch millis. It is -1 until initViews, a widget
     * intent or the timezone observer sets it.
     */
    private var mSelectedDay: Long = -1
    /**
     * Cached fragment height in pixels. A value of 0 or less makes the next getHeightFragment call
     * measure again.
     */
    var mHeightFragment = 0
    private var mWidthFragment = 0
    /**
     * The date shown in the toolbar and used as the starting value of both pickers. It is assigned
     * in initViews and replaced by each setCurrentDate call.
     */
    private lateinit var mDateTimePicker: Calendar
    /**
     * The selected day shared by the week and day tabs, starting at today's midnight.
     */
    private var mSelectedDayForDayWeek: Long = Calendar.getInstance().clearTime().timeInMillis
    private var mArrWeekend = ARRAY_WEEKEND_DEFAULT
    /**
     * Debounce flag for the today item, false for one second after a tap.
     */
    private var isClickableTodayButton = true
    /**
     * The stored ad-removal purchase state, -1 until initInforPurchase reads it.
     */
    private var mStatePurchased = -1
    private var mTabSelected = TAB_MONTH
    /**
     * Tap counter that handleDoubleClick uses to spot two taps on the same tab within 200 ms.
     */
    private var mTabDoubleClick = 0
    /**
     * The open date picker and month-year dialog are kept so they can be laid out again after an
     * orientation or size change.
     */
    private var picker: MaterialDatePicker<*>? = null
    private var monthYearPickerDialog: Dialog? = null

    //region init
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // initObserver must run first because it creates mainViewModel, which showAds,
        // checkShowDialogReview and the calls below all use.
        initObserver()
        initInforPurchase()
        // Storing the install time before checkShowDialogReview means even the first launch has a
        // time to compare against.
        saveTimeInstall()
        checkShowDialogReview()
        showAds()
        setBtnAddEvent()
        findViewById<BottomNavigationView>(R.id.navigation).post {
            // Views are set up once the navigation bar has been laid out.
            initViews()
            goToMonthByWidget()
        }
        // Widget actions that open another screen run at once. The jump to a month day waits for
        // the posted initViews so the month fragment already exists.
        goToByWidgetSchedule()
        if (mainViewModel.isCheckLoadJapanHoliday()) {
            mainViewModel.fetchJapanHolidayJson()
        }
        mainViewModel.checkAppUpdateVersionNew()
        mainViewModel.checkPermissionUpdateVersion()
        checkNotificationPermission()
        consentRequest()
    }

    private fun initObserver() {
        // The view model is built directly from the application, so every new activity instance
        // creates its own.
        mainViewModel = MainViewModel(application)
        mainViewModel.checkShowDialogTutorialDone {
            mainDialog = createDialogHasIconApp(getString(R.string.message_dialog_tutorial_done),
                {}
            )
        }
        mainViewModel.checkShowDialogAnalytics {
            mainDialog = showDialogConfirm(getString(R.string.message_dialog_share_analytics),
                getString(R.string.ok), getString(R.string.cancel)) {
                // Agreeing turns on both event logging and data collection.
                LogEventAnalytics(this).logEventEnableAnalytics(true)
                LogEventAnalytics(this).setEnableDataCollection(true)
            }
        }

        mainViewModel.timezoneChanged.observe(this) {
            mSelectedDay = it
        }

        // Only a true value is acted on. The ad state flips to removed and the cached height is
        // cleared, so the next getHeightFragment call measures without the ad strip.
        mainViewModel.isRemoveAds.observe(this) {
            if (it == true) {
                stateRemoveAds = true
                mHeightFragment = 0
            }
        }

        // When the view model signals that notifications should be posted, the permission check
        // runs again.
        mainViewModel.isPostNotification.observe(this) {
            if (it) {
                checkNotificationPermission()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the current tab so initViews reopens it on the next launch.
        PrefUtils.getInstance(this).putValue("KEY_TAB_SELECTED", mTabSelected)
    }

    private fun initViews() {
        mDateTimePicker = Calendar.getInstance()
        findViewById<BottomNavigationView>(R.id.navigation)
            .setOnNavigationItemSelectedListener(this)
        setOnClickListeners()
        // Restores the tab saved in onPause, falling back to mTabSelected (month) when none is
        // stored. The month case also resets the month selection to today and picks the vertical
        // or horizontal fragment from the stored preference.
        when (PrefUtils.getInstance(this).getValue("KEY_TAB_SELECTED", mTabSelected)) {
            TAB_MONTH -> {
                mSelectedDay = Calendar.getInstance().clearTime().timeInMillis
                findViewById<BottomNavigationView>(R.id.navigation)?.selectedItemId =
                    R.id.menu_month
                if (PrefUtils(this).isVerticalMonth()) {
                    if (mFragments[TAB_MONTH] == null) {
                        mFragments[TAB_MONTH] = VerticalMonthFragment.newInstance()
                    }
                    mFragments[TAB_MONTH]?.let { showFragments(it) }
                } else {
                    if (mFragments[TAB_MONTH] == null) {
                        mFragments[TAB_MONTH] = MonthFragment.newInstance()
                    }
                    mFragments[TAB_MONTH]?.let { showFragments(it) }
                }
            }
            TAB_WEEK -> {
                findViewById<BottomNavigationView>(R.id.navigation)?.selectedItemId = R.id.menu_week
                if (mFragments[TAB_WEEK] == null)
                    // Week and day fragments are created around mSelectedDayForDayWeek, which
                    // starts at today's midnight.
                    mFragments[TAB_WEEK] = WeekFragment.newInstance(mSelectedDayForDayWeek)
                mFragments[TAB_WEEK]?.let { showFragments(it) }
            }
            TAB_DAY -> {
                findViewById<BottomNavigationView>(R.id.navigation)?.selectedItemId = R.id.menu_day
                if (mFragments[TAB_DAY] == null)
                    mFragments[TAB_DAY] = DayWeekFragment.newInstance(mSelectedDayForDayWeek)
                mFragments[TAB_DAY]?.let { showFragments(it) }
            }
        }
    }

    private fun goToByWidgetSchedule() {
        // Handles intents started from the widget. ACTION_ADD_EVENT opens the add screen, and
        // SELECTED with an EventEntity under EVENT_EDIT opens that event for editing. Other
        // actions, or a missing event, do nothing.
        when (intent?.action) {
            "ACTION_ADD_EVENT" -> {
                startActivity(Intent(this, AddEventActivity::class.java).apply {
                    this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    this.putExtra("GO_TO_SCREEN_NAME", "AddEvent")
                })
            }

            "SELECTED" -> {
                // The as? cast yields null when the extra is absent or of another type, and that
                // case is skipped.
                val event = intent.getParcelableExtra<Parcelable>("EVENT_EDIT") as? EventEntity

                if (event != null) onEventClickItem(event)
            }
        }
    }

    private fun goToMonthByWidget() {
        if (intent?.action == "SELECTED") {
            // A value of 0 means the extra was absent, so nothing moves. Otherwise the month
            // selection becomes that day's midnight and whichever month fragment is cached scrolls
            // to it.
            val timeWidget = intent.getLongExtra("TIME_FROM_WIDGET", 0L)
            if (timeWidget != 0L) {
                mSelectedDay = timeWidget.clearTime()
                if (PrefUtils(this).isVerticalMonth())
                    (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.goTodayWidget(timeWidget)
                else
                    (mFragments[TAB_MONTH] as? MonthFragment)?.goToDay(timeWidget)
            }
        }
    }

    private fun setBtnAddEvent() {
        if(findViewById<BottomNavigationView>(R.id.navigation) != null){
            // The menu view is the navigation bar's first child. The custom create layout is
            // inflated into its fifth item (index 4), so the menu needs at least five items for
            // the cast to succeed.
            val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_nav_bottom_create, null)
            val iconView = menuView.getChildAt(4) as BottomNavigationItemView
            iconView.addView(itemView)
        }
    }

    /**
     * Returning true lets the bar mark the tapped item as selected. The today and create items
     * return false so the highlight stays on the current tab.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_today -> {
                // Resets both selections to today's midnight and moves the visible day or week
                // fragment to today. Otherwise it moves the month fragment and refreshes month
                // data. Further taps within 1000 ms are ignored.
                if (isClickableTodayButton) {
                    isClickableTodayButton = false
                    mSelectedDay = Calendar.getInstance().clearTime().timeInMillis
                    mSelectedDayForDayWeek = Calendar.getInstance().clearTime().timeInMillis
                    if ((mFragments[TAB_DAY] as? DayWeekFragment)?.isVisible == true) {
                        (mFragments[TAB_DAY] as DayWeekFragment).goToToday()
                    } else if ((mFragments[TAB_WEEK] as? WeekFragment)?.isVisible == true) {
                        (mFragments[TAB_WEEK] as? WeekFragment)?.goToDay()
                    } else {
                        (mFragments[TAB_MONTH] as? MonthFragment)?.goToday()
                        (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.goToday()
                        refreshData()
                    }
                    Handler(Looper.getMainLooper()).postDelayed({ isClickableTodayButton = true }, 1000)
                }
                return false
            }
            R.id.menu_month -> {
                // clearSelectedView reads mTabSelected before handleDoubleClick overwrites it, so
                // it clears the selection of the tab that was active before this tap.
                clearSelectedView()
                // A double tap already jumps to today inside handleDoubleClick and returns false,
                // so the fragment is neither re-shown nor reset to its current date here.
                if (handleDoubleClick(TAB_MONTH)) {
                    if (PrefUtils(this).isVerticalMonth()) {
                        if (mFragments[TAB_MONTH] == null)
                            mFragments[TAB_MONTH] = VerticalMonthFragment.newInstance()
                        mFragments[TAB_MONTH]?.let { showFragments(it) }
                        (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.let {
                            it.setDateCurrent(it.calMonthCurrent.getInstanceCalendar())
                        }
                    } else {
                        if (mFragments[TAB_MONTH] == null)
                            mFragments[TAB_MONTH] = MonthFragment.newInstance()
                        mFragments[TAB_MONTH]?.let { showFragments(it) }
                        (mFragments[TAB_MONTH] as? MonthFragment)?.setCurrentDate((mFragments[TAB_MONTH] as? MonthFragment)?.currentPagerIndex!!)
                    }
                }
            }
            R.id.menu_week -> {
                clearSelectedView()
                if (handleDoubleClick(TAB_WEEK)) {
                    if (mFragments[TAB_WEEK] == null)
                        mFragments[TAB_WEEK] = WeekFragment.newInstance(mSelectedDayForDayWeek)
                    mFragments[TAB_WEEK]?.let { showFragments(it) }
                    (mFragments[TAB_WEEK] as WeekFragment).onClickWeekButtonInNavigationBar(mSelectedDayForDayWeek, stateRemoveAds)
                }
            }
            R.id.menu_day -> {
                clearSelectedView()
                if (handleDoubleClick(TAB_DAY)) {
                    if (mFragments[TAB_DAY] == null)
                        mFragments[TAB_DAY] = DayWeekFragment.newInstance(mSelectedDayForDayWeek)
                    mFragments[TAB_DAY]?.let { showFragments(it) }
                    (mFragments[TAB_DAY] as DayWeekFragment).onClickDayButtonInNavigationBar(mSelectedDayForDayWeek, stateRemoveAds)
                }
            }

            R.id.menu_create -> {
                val addEventIntent = Intent(this, AddEventActivity::class.java).apply {
                    this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    this.putExtra("GO_TO_SCREEN_NAME", "AddEvent")
                }
                // A new event is prefilled from the visible day or week fragment's selected time
                // slot and all-day flag. When neither is visible, the month view's selected day is
                // sent instead.
                if ((mFragments[TAB_DAY] as? DayWeekFragment)?.isVisible == true) {
                    addEventIntent.putExtra(
                        "TIME_SLOT_SELECTED",
                        (mFragments[TAB_DAY] as DayWeekFragment).getCurrentTimeSelected()
                    )
                    addEventIntent.putExtra(
                        "IS_ALL_DAY_EXTRAS",
                        (mFragments[TAB_DAY] as DayWeekFragment).isAllDaySelected()
                    )

                } else if ((mFragments[TAB_WEEK] as? WeekFragment)?.isVisible == true) {
                    addEventIntent.putExtra(
                        "TIME_SLOT_SELECTED",
                        (mFragments[TAB_WEEK] as WeekFragment).getCurrentTimeSelected()
                    )
                    addEventIntent.putExtra(
                        "IS_ALL_DAY_EXTRAS",
                        (mFragments[TAB_WEEK] as WeekFragment).isAllDaySelected()
                    )
                } else {
                    addEventIntent.putExtra("TIME_ADD_EVENT_EXTRAS", getSelectedDay())
                }
                startActivity(addEventIntent)
                return false
            }
        }
        return true
    }

    private fun clearSelectedView() {
        // Only the week and day fragments keep a selected slot, so the month tab has nothing to
        // clear.
        if (mTabSelected == TAB_WEEK) {
            (mFragments[TAB_WEEK] as? WeekFragment)?.clearViewSelected()
        } else if (mTabSelected == TAB_DAY) {
            (mFragments[TAB_DAY] as? DayWeekFragment)?.clearAllSelected()
        }
    }

    /**
     * Counts taps on the same tab. Switching tabs resets the count. A first tap returns true and
     * schedules a reset after 200 ms. A second tap before that reset moves both selections and the
     * tab's fragment to today, then returns false. Example: taps on week at 0 ms and 150 ms give
     * counts 1 then 2, so the second jumps to today. Taps at 0 ms and 300 ms both count as 1.
     */
    private fun handleDoubleClick(tab: Int): Boolean {
        if (mTabSelected != tab) {
            mTabDoubleClick = 0
        }
        mTabSelected = tab
        if (++mTabDoubleClick == 1) {
            Handler(Looper.getMainLooper()).postDelayed({ mTabDoubleClick = 0 }, 200)
            return true
        } else if (mTabDoubleClick == 2) {
            mTabDoubleClick = 0
            mSelectedDay = Calendar.getInstance().clearTime().timeInMillis
            mSelectedDayForDayWeek = Calendar.getInstance().clearTime().timeInMillis
            when (tab) {
                TAB_MONTH -> {
                    (mFragments[TAB_MONTH] as? MonthFragment)?.goToday()
                    (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.goToday()
                    refreshData()
                }
                TAB_WEEK -> {
                    (mFragments[TAB_WEEK] as? WeekFragment)?.goToDay()
                }
                TAB_DAY -> {
                    (mFragments[TAB_DAY] as? DayWeekFragment)?.goToToday()
                }
            }
            return false
        }
        return true
    }

    private fun showFragments(fragment: Fragment) {
        // Stops when the fragment manager is destroyed, since no transaction can run on it.
        if (supportFragmentManager.isDestroyed) return
        val ft = supportFragmentManager.beginTransaction()
        // Only the horizontal MonthFragment is tagged TAG_TAB_MONTH; the others get an empty tag.
        // Every other cached fragment is hidden, so among mFragments only this one stays visible.
        if (!fragment.isAdded) ft.add(
            R.id.container, fragment, if (fragment is MonthFragment) TAG_TAB_MONTH else ""
        )
        mFragments.forEach { if (it != null && it != fragment) ft.hide(it) }
        // commitAllowingStateLoss lets the switch go through even after state has been saved, at
        // the cost of that change not being restored.
        ft.show(fragment).commitAllowingStateLoss()

        // Apply the transaction right away so the fragment is attached.
        supportFragmentManager.executePendingTransactions()
    }
    //endregion

    //region Listener
    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        // Skips recoloring while the layout is not inflated, that is, when main_screen is not
        // found.
        if (findViewById<ConstraintLayout>(R.id.main_screen) != null) {
            findViewById<ImageView>(R.id.settingImg).setColorFilter(
                this.getColorWithAttr(R.attr.colorIconToolBar)
            )
            findViewById<ImageView>(R.id.ivSearch).setColorFilter(
                this.getColorWithAttr(R.attr.colorIconToolBar)
            )
            findViewById<TextView>(R.id.currentDate).setTextColor(
                this.getColorWithAttr(R.attr.colorTextToolBar)
            )
            findViewById<ConstraintLayout>(R.id.title_bar).setBackgroundColor(
                this.getColorWithAttr(R.attr.colorBackgroundToolBar)
            )
            findViewById<BottomNavigationView>(R.id.navigation)
                .setBackgroundColor(this.getColorWithAttr(R.attr.colorBackgroundToolBar))
            findViewById<LinearLayout>(R.id.layout_ads)
                .setBackgroundColor(this.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))

            // The first state matches unchecked items and the second checked ones, giving separate
            // colors for unselected and selected navigation items.
            val newCSL = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                ), intArrayOf(
                    this.getColorWithAttr(R.attr.colorItemNoSelectedNavigationBar),
                    this.getColorWithAttr(R.attr.colorItemSelectedNavigationBar)
                )
            )
            findViewById<BottomNavigationView>(R.id.navigation).itemTextColor = newCSL
            findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList = newCSL
            findViewById<ImageView>(R.id.btnAdd)?.setColorFilter(
                this.getColorWithAttr(
                    R.attr.colorItemSelectedNavigationBar
                ),
            )
            refreshTheme()

            // Only the week and day fragments are re-themed here. Horizontal month fragments are
            // handled by refreshTheme above.
            mFragments.forEach {
                if (it is DayWeekFragment) it.applyTheme()
                if (it is WeekFragment) it.applyTheme()
            }

            if (mTabSelected == TAB_DAY) findViewById<TextView>(R.id.tv_dayOfWeek).visibility =
                View.VISIBLE else findViewById<TextView>(R.id.tv_dayOfWeek)?.visibility =
                View.GONE

            // Re-evaluates the day-of-week label visibility and red color for the stored day-week
            // date under the new theme.
            setColorDayOfWeekInDateTimePicker(mTabSelected,
                mSelectedDayForDayWeek.getInstanceCalendar().clearTime())
        }
    }

    private fun setOnClickListeners() {

        findViewById<ImageView>(R.id.settingImg)?.onClick {
            val settingsIntent = Intent(this, SettingActivity::class.java)
            startActivity(settingsIntent)
        }
        findViewById<TextView>(R.id.currentDate)?.onClick {
            showDateTime()
        }
        findViewById<ImageView>(R.id.ivSearch).onClick {
            val intent = Intent(this, SearchEventActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The header uses the day format for TAB_DAY and the year-month format otherwise. The text is
     * written only when that tab's fragment is visible, so a hidden fragment reporting its date
     * cannot overwrite the header. mDateTimePicker and the red check are updated either way.
     */
    fun setCurrentDate(cal: Calendar, typeTab: Int) {
        mDateTimePicker = cal
        val format1 = SimpleDateFormat(
            if (typeTab == TAB_DAY) getString(R.string.format_date_day_screen)
            else getString(R.string.format_date_y_m_month_screen)
        )
        mFragments[typeTab]?.let {
            if (it.isVisible) {
                findViewById<TextView>(R.id.currentDate).text = format1.format(cal.time)
                findViewById<TextView>(R.id.tv_dayOfWeek).text =
                    "(" + TimeUtils.getNameOfWeekDay(cal, this) + ")"
            }
        }
        setColorDayOfWeekInDateTimePicker(typeTab, cal)
    }

    private fun setColorDayOfWeekInDateTimePicker(typeTab: Int, cal: Calendar) {
        if (typeTab == TAB_DAY) findViewById<TextView>(R.id.tv_dayOfWeek).visibility =
            View.VISIBLE else findViewById<TextView>(R.id.tv_dayOfWeek)?.visibility =
            View.GONE

        // Asks the week fragment whether cal is a Japanese holiday and falls back to the day
        // fragment only when no week fragment exists. With neither, false is used. checkColorRed's
        // outcome reaches the label through isTextColorRed, observed in initObserve.
        val isDisplayHolidayJapan: Boolean? =
            ((mFragments[TAB_WEEK] as? WeekFragment)?.isHolidayJapan(cal) ?: (mFragments[TAB_DAY] as? DayWeekFragment)
                ?.isHolidayJapan(cal))
        mainViewModel.checkColorRed(cal, isDisplayHolidayJapan ?: false)
    }

    fun getWeekData(startTime: Long): ArrayList<EventEntity> {
        // Whichever month fragment is cached answers. With none, an empty list is returned.
        return (mFragments[TAB_MONTH] as? MonthFragment)?.getWeekData(startTime)
            ?: (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.getWeekData(startTime)
            ?: ArrayList()
    }

    fun getHeightFragment(): Int {
        // Measures once and caches the result. Example: navigation bar top at y=1800, title bar
        // top at y=100, dp90 = 270 px and a 150 px ad strip give 1800 - 100 - 270 - 150 = 1280 px.
        // The cache is cleared by the isRemoveAds observer and by orientation or size changes.
        if (mHeightFragment <= 0) {
            val coordinatesNav = IntArray(2)
            val coordinatesTitleBar = IntArray(2)
            findViewById<BottomNavigationView>(R.id.navigation).getLocationInWindow(coordinatesNav)
            findViewById<ConstraintLayout>(R.id.title_bar).getLocationInWindow(coordinatesTitleBar)
            mHeightFragment = coordinatesNav[1] - coordinatesTitleBar[1] - resources.getDimension(
                R.dimen.dp90
            ).toInt() - getHeightAdsLayout()
        }
        return mHeightFragment
    }

    private fun getHeightAdsLayout(): Int {
        // Ad height counts only when ads were not marked removed and the view model allows ads.
        return if (!isRemovedAds && mainViewModel.isCanShowAds()) getHeightAds() else 0
    }

    fun getWidthFragment(): Int {
        // The full screen width in pixels, reset to 0 on orientation or size change.
        if (mWidthFragment == 0)
            mWidthFragment = resources.displayMetrics.widthPixels
        return mWidthFragment
    }

    fun getEventOfDay(time: Long, indexDay: Int): List<EventEntity>? {
        // Also records time as the month selection before delegating. Returns null when no month
        // fragment is cached.
        mSelectedDay = time
        return (mFragments[TAB_MONTH] as? MonthFragment)?.getEventOfDay(time, indexDay)
            ?: (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.getEventOfDay(
                time,
                indexDay
            )
    }

    /**
     * Sets both selections. With isNotify, the month fragments are refreshed before the lookup;
     * without it, an empty list is returned and no lookup happens.
     */
    fun getEventOfDay(
        time: Long,
        indexDay: Int,
        isNotify: Boolean,
    ): List<EventEntity>? {
        mSelectedDay = time
        mSelectedDayForDayWeek = time
        return if (isNotify) {
            refreshData()
            getEventOfDay(time, indexDay)
        } else {
            ArrayList()
        }
    }

    fun setSelectedDay(time: Long) {
        this.mSelectedDay = time
        // Refreshes the month fragments so the new selection is drawn.
        refreshData()
    }

    fun getSelectedDay(): Long {
        return mSelectedDay
    }

    fun getSelectedDayForDayWeek(): Long {
        return mSelectedDayForDayWeek
    }

    fun setSelectedDayForDayWeek(time: Long) {
        this.mSelectedDayForDayWeek = time
    }

    fun onEventClickItem(event: EventEntity) {
        val intent = Intent(this, AddEventActivity::class.java)
        intent.putExtra("GO_TO_SCREEN_NAME", "EditEvent")
        intent.putExtra("EVENT_EDIT", event)
        startActivity(intent)
        // Logs the opening of the edit screen after the activity start is requested.
        LogEventAnalytics(this).logEvent("open_edit_calendar_sc_ft")
    }

    fun refreshData(isRefreshData: Boolean = false) {
        // Walks the fragment manager's list rather than mFragments. Only horizontal and vertical
        // month fragments react.
        supportFragmentManager.fragments.forEach {
            if (it is HorizontalMonthFragment) {
                it.refresh(isRefreshData)
            }
            if (it is VerticalMonthFragment) {
                it.refresh(isRefreshData)
            }
        }
    }

    fun refreshTheme() {
        supportFragmentManager.fragments.forEach {
            if (it is HorizontalMonthFragment) {
                it.setTheme()
            }
        }
    }
    //endregion

    //region Show Ads
    private fun checkShowDialogReview() {
        // The launch count includes this launch. A stored good review ends the check before
        // anything is saved.
        var openAppCount =
            PrefUtils(this).getValue("KEY_OPEN_APP_COUNT", 0) + 1
        val firstInstall =
            PrefUtils(this).getValue("KEY_FIRST_INSTALL", 0L)
        val unKnowReviewCount =
            PrefUtils(this).getValue("KEY_UN_KNOW_DIALOG_REVIEW", 0)
        val goodReview = PrefUtils(this).getValue("KEY_GOOD_DIALOG_REVIEW", false)

        // Open count at which the review dialog is shown
        val timeShowRatingDialog = mainViewModel.getTimeShowReview(unKnowReviewCount)
        if (goodReview) return
        // During the first 24 hours after install, the count is saved only while it is below 5.
        if (openAppCount < 5 && !firstInstall.isOver24h()) {
            mainViewModel.saveOpenAppCount(openAppCount)
        }
        // After 24 hours the count keeps being saved up to 200, and the dialog appears only when
        // it equals the target for the current unknown-review count. Once the incremented count
        // passes 200, this branch neither saves nor shows anything.
        if (firstInstall.isOver24h() && openAppCount <= 200) {
            mainViewModel.saveOpenAppCount(openAppCount) // update again open app

            // Show the review dialog once the open count reaches the target
            if (openAppCount == timeShowRatingDialog) {
                // The first action records a good review and starts the in-app review flow. The
                // second raises the unknown-review count, which changes the next target, and
                // resets the open count to 0. The third opens the feedback confirm dialog.
                mainDialog = showDialogReview({
                    PrefUtils(this).putValue("KEY_GOOD_DIALOG_REVIEW", true)
                    showReview()
                }, {
                    PrefUtils(this).putValue(
                        "KEY_UN_KNOW_DIALOG_REVIEW", unKnowReviewCount + 1
                    )
                    mainViewModel.saveOpenAppCount(0)
                }) {
                    showDialogConfirm()
                }
            }
        }
    }

    private fun showReview() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        // The review flow opens only when the ReviewInfo request succeeds; a failed request shows
        // nothing.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                manager.launchReviewFlow(this, reviewInfo)
            }
        }
    }

    private fun showDialogConfirm() {
        // The first action starts the email intent built by the view model. The second stores 200
        // as the open count, the top of the range checkShowDialogReview still acts on.
        mainDialog = showCustomConfirmDialog({
            startActivity(mainViewModel.onclickSendEmail(true))
        }) {
            mainViewModel.saveOpenAppCount(200)
        }
    }

    private fun addAds() {
        // Returns when the container already holds a view, so repeated calls from showAds and
        // setUIWithAds keep the loaded banner. onChangeWidthScreen empties the container first to
        // force a banner at the new width.
        if (findViewById<LinearLayout>(R.id.layout_ads).childCount > 0) return
        val adView = AdView(this)
        adView.adUnitId = getString(R.string.ads_unit_id_banner)
        adView.setAdSize(getAdSize())

        // 広告読み込み
        MobileAds.initialize(this) {}
        MobileAds.setAppMuted(true)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        findViewById<LinearLayout>(R.id.layout_ads).removeAllViews()
        findViewById<LinearLayout>(R.id.layout_ads).addView(adView)
    }

    private fun showAds() {
        // When ads are allowed, the Five SDK is initialized and the banner container is shown and
        // filled. Otherwise the container is removed from layout.
        if (mainViewModel.isCanShowAds()) {
            initFiveAdSDK()
            findViewById<LinearLayout>(R.id.layout_ads).visibility = View.VISIBLE
            addAds()
        } else {
            findViewById<LinearLayout>(R.id.layout_ads).visibility = View.GONE
        }
    }

    private fun saveTimeInstall() {
        // Writes the install time only when nothing is stored (the -1 default), so later launches
        // keep the first time.
        if (PrefUtils(this).getValue(
                "KEY_FIRST_INSTALL",
                -1L
            ) == -1L
        ) {
            PrefUtils(this).putValue(
                "KEY_FIRST_INSTALL",
                Calendar.getInstance().timeInMillis
            )
        }
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        // Converts the width to dp for the adaptive banner. Example: 1080 px at density 2.75 gives
        // 392 dp.
        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    //endregion

    //region PURCHASE
    private fun initInforPurchase() {
        // The purchase state defaults to not purchased when nothing is stored.
        BillingUtils(this).connect()
        mStatePurchased = PrefUtils(this).getValue(
            "KEY_PURCHASED_ADS_STATE", RemovedAdsState.CHECKED_NOT_PURCHASED.value
        )
    }

    private fun checkAdsRemoved() {
        // Reads the purchase state fresh from preferences on every resume and width change, so a
        // purchase recorded while away is picked up.
        val purchasing =
            PrefUtils(this).getValue(
                "KEY_PURCHASED_ADS_STATE",
                RemovedAdsState.CHECKED_NOT_PURCHASED.value
            )

        setUIWithAds(purchasing)
        if (mStatePurchased != purchasing) {
            mStatePurchased = purchasing
        }
    }

    private fun reloadMonthScreen() {
        mHeightFragment = 0
        mFragments[TAB_MONTH]?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        if (PrefUtils(this).isVerticalMonth()) {
            mFragments[TAB_MONTH] = VerticalMonthFragment.newInstance()
            mFragments[TAB_MONTH]?.let { showFragments(it) }
        } else {
            mFragments[TAB_MONTH] = MonthFragment.newInstance()
            mFragments[TAB_MONTH]?.let { showFragments(it) }
        }
    }

    private fun setUIWithAds(purchasing: Int) {
        val paramsLayoutAd =
            findViewById<LinearLayout>(R.id.layout_ads).layoutParams
        // When the view model forbids ads, the strip collapses to height 0 and nothing else
        // changes.
        if (!mainViewModel.isCanShowAds()) {
            paramsLayoutAd.height = 0
            findViewById<LinearLayout>(R.id.layout_ads).layoutParams = paramsLayoutAd
            isRemovedAds = false
            return
        }
        // Ads are shown unless the stored state is CHECKED_PURCHASED. In that case the strip is
        // emptied, collapsed and isRemovedAds is set to true.
        if (purchasing != RemovedAdsState.CHECKED_PURCHASED.value && mainViewModel.isCanShowAds()
        ) {
            paramsLayoutAd.height = getHeightAds()
            findViewById<LinearLayout>(R.id.layout_ads).layoutParams = paramsLayoutAd
            addAds()
            isRemovedAds = false
            LogEventAnalytics(this).logEvent("all_ads_is_show")
        } else {
            findViewById<LinearLayout>(R.id.layout_ads).removeAllViews()
            paramsLayoutAd.height = 0
            findViewById<LinearLayout>(R.id.layout_ads).layoutParams = paramsLayoutAd
            isRemovedAds = true
        }

    }

    override fun onResume() {
        super.onResume()
        // Ad state is rechecked first. checkRefreshView gets the current month selection, and the
        // view model's isRefreshView LiveData, observed in initObserve, triggers refreshAllScreen.
        checkAdsRemoved()
        mainViewModel.checkRefreshView(mSelectedDay)
    }
    //endregion

    //region TIME PICKER DIALOG
    private fun showDateTime() {
        // On the day tab, a material date picker sets year, month and day, updates the header and
        // moves the day fragment. Other tabs get a month-year dialog whose result goes to
        // mTimeSetListenerStart.
        if (mTabSelected == TAB_DAY) {
            // The default locale is set to the app's locale before the picker is built, so the
            // picker's texts follow it.
            Locale.setDefault(getCurrentLocale())
            picker = showMaterialDatePicker(mDateTimePicker.timeInMillis
            ) { year, month, date ->
                mDateTimePicker.set(year, month, date)
                setCurrentDate(mDateTimePicker, TAB_DAY)
                mSelectedDayForDayWeek = mDateTimePicker.timeInMillis
                (mFragments[TAB_DAY] as? DayWeekFragment)?.goToDay(mSelectedDayForDayWeek)
            }
        } else {
            val currentMonth = mDateTimePicker[Calendar.MONTH] + 1
            val currentYear = mDateTimePicker[Calendar.YEAR]
            monthYearPickerDialog = if (!isLanguageSpecial()) showDialogMonthYearPicker(currentMonth, currentYear, mTimeSetListenerStart
            ) else {
                showDialogMonthYearPicker(mDateTimePicker[Calendar.YEAR],
                    mDateTimePicker[Calendar.MONTH] + 1,
                    mTimeSetListenerStart
                )
            }
            monthYearPickerDialog?.show()
            // The custom layout is applied after show(), once the dialog window exists.
            monthYearPickerDialog?.let { it.setLayoutCustomTimePickerDialog() }
        }
    }

    /**
     * Moves mDateTimePicker to the 1st of the chosen month and year, then takes getStartDayOfWeek
     * for that time under the saved first day of the week. If the returned time falls in another
     * month, the day becomes the 8th, one week later. Example: choosing March where the returned
     * start lands in February makes March 8 the target. The month or week fragment is then moved;
     * other tabs are ignored.
     */
    private val mTimeSetListenerStart: (Int, Int) -> Unit = { month: Int, year: Int ->
        val indexStartDayOfWeek =
            PrefUtils.getInstance(this).getValue("KEY_SETTING_START_DAY_OF_WEEK", Calendar.SUNDAY)
        mDateTimePicker.set(Calendar.DAY_OF_MONTH, 1)
        mDateTimePicker.set(Calendar.MONTH, month)
        mDateTimePicker.set(Calendar.YEAR, year)

        val check = mDateTimePicker.clone() as Calendar
        val startFit = check.timeInMillis.getStartDayOfWeek(indexStartDayOfWeek)
        val monthGetStart = startFit.getInstanceCalendar()[Calendar.MONTH]
        if (monthGetStart != mDateTimePicker[Calendar.MONTH]) {
            // Still inside the same month, so only the day changes; month and year stay as chosen.
            mDateTimePicker[Calendar.DAY_OF_MONTH] = 8
        }
        when (mTabSelected) {
            TAB_MONTH -> {
                (mFragments[TAB_MONTH] as? MonthFragment)?.goToDay(mDateTimePicker.timeInMillis)
                (mFragments[TAB_MONTH] as? VerticalMonthFragment)?.goToday(mDateTimePicker.timeInMillis)
            }
            TAB_WEEK -> {
                mSelectedDayForDayWeek = mDateTimePicker.timeInMillis
                (mFragments[TAB_WEEK] as? WeekFragment)?.goToDay(mSelectedDayForDayWeek)
            }
        }
    }
    //endregion

    override fun initObserve() {
        super.initObserve()

        // A true refresh signal rebuilds every tab.
        mainViewModel.isRefreshView.observe(this) {
            if (it) {
                refreshAllScreen()
            }
        }

        // Stored weekend settings are loaded first, then replaced by each arrayWeekend update.
        mArrWeekend = PrefUtils(this).getValue(
            "KEY_LIST_WEEKEND_SETTING", ARRAY_WEEKEND_DEFAULT
        )
        mainViewModel.arrayWeekend.observe(this) {
            mArrWeekend = it
        }

        // The day-of-week label turns red for a red day and otherwise takes the toolbar text
        // color.
        mainViewModel.isTextColorRed.observe(this) {
            if (it) findViewById<TextView>(R.id.tv_dayOfWeek).setTextColor(Color.RED) else findViewById<TextView>(
                R.id.tv_dayOfWeek
            ).setTextColor(
                this.getColorWithAttr(R.attr.colorTextToolBar)
            )
        }
    }

    private fun refreshAllScreen() {
        // Refreshes each cached fragment, then re-sets the header for the day tab. The month
        // fragment is always removed and replaced with a new instance matching the current
        // vertical or horizontal preference. The new instance is shown only if the month tab is
        // active; otherwise showFragments adds it the next time that tab opens.
        mFragments.forEach {
            (it as? DayWeekFragment)?.refreshView()
            (it as? WeekFragment)?.refreshView()
            (it as? MonthFragment)?.reloadData()
            (it as? VerticalMonthFragment)?.reloadData()
        }
        if (mTabSelected == TAB_DAY) setCurrentDate(mSelectedDayForDayWeek.getInstanceCalendar(), TAB_DAY)
        mFragments[TAB_MONTH]?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        if (PrefUtils(this).isVerticalMonth()) mFragments[TAB_MONTH] = VerticalMonthFragment.newInstance() else mFragments[TAB_MONTH] =
            MonthFragment.newInstance()
        if (mTabSelected == TAB_MONTH) mFragments[TAB_MONTH]?.let { showFragments(it) }
    }

    fun disableSwipeMonth(isDisable: Boolean) {
        (mFragments[TAB_MONTH] as? MonthFragment)?.disableSwipe(isDisable)
    }

    fun getTimeInMillisDateTimePicker(): Long {
        // mDateTimePicker is first assigned in the posted initViews, so callers before that get
        // today's midnight.
        return if (::mDateTimePicker.isInitialized) {
            mDateTimePicker.timeInMillis
        } else Calendar.getInstance().clearTime().timeInMillis
    }

    //region GOOGLE UMP CONSENT
    private var consentInformation: ConsentInformation? = null

    /**
     * Requests the consent information and loads the consent form when one is available.
     */
    private fun consentRequest() {
        // The request is not tagged as under the age of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The form is loaded only when the update succeeds and a form is available. The failure
        // callback does nothing.
        consentInformation?.requestConsentInfoUpdate(this, params, {
            if (consentInformation?.isConsentFormAvailable == true) {
                loadForm()
            }
        }) {
        }
    }

    /**
     * Loads the consent form and shows it when consent is required
     * or the last display is older than the interval.
     */
    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(this, {
            val lastTimeShow =
                PrefUtils.getInstance(this).getValue("KEY_SHOW_UMP_LATEST_TIME", 0L)
            val currentTime = System.currentTimeMillis()
            // The stored time defaults to 0, so the first check is always over the interval. abs
            // turns a stored time later than now into a positive gap.
            val isOverInterval = abs(currentTime - lastTimeShow) >= intervalShowUMP

            if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                || isOverInterval
            ) {
                // The display time is saved only when the form is dismissed.
                it.show(this) {
                    PrefUtils.getInstance(this).putValue(
                        "KEY_SHOW_UMP_LATEST_TIME", System.currentTimeMillis()
                    )

                }
            }
        }, {
        })
    }
    //endregion

    fun checkNotificationPermission() {
        // Applies only on Android 13 and above. If the system would show a rationale and access is
        // still missing, reminders are cancelled instead of asking again. If access is missing
        // without a rationale, the permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && isGrantedPermission(Manifest.permission.POST_NOTIFICATIONS
                ).not()
            ) {
                mainViewModel.cancelTimeReminder()
            } else if (isGrantedPermission(Manifest.permission.POST_NOTIFICATIONS
                ).not()
            ) requestPermission.launch(
                Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. A denial cancels reminders.
     */
    private val requestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (!isGranted) {
            mainViewModel.cancelTimeReminder()
        }
    }

    fun setStateRemoveAds(state: Boolean) {
        // Lets other components update the ad-removal flag passed to the week and day fragments.
        this.stateRemoveAds = state
    }

    /**
     * The tab constants double as slots in mFragments and as the value saved under
     * KEY_TAB_SELECTED.
     */
    companion object {
        const val TAB_MONTH = 0
        const val TAB_WEEK = 1
        const val TAB_DAY = 2
        const val TAG_TAB_MONTH = "TAG_TAB_MONTH"
    }

    // One year in milliseconds
    private val intervalShowUMP = 31536000000

    /** Debug settings for testing the consent form as an EEA user. */
        private val consentDebugSettings: ConsentDebugSettings
            get() = ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId(
                    md5(
                        Settings.Secure.getString(
                            contentResolver, Settings.Secure.ANDROID_ID
                        )
                    ).uppercase(Locale.ROOT)
                )
                .build()

        private fun md5(input: String): String {
            return try {
                val messageDigest = MessageDigest.getInstance("MD5")
                val digest = messageDigest.digest(input.toByteArray())
                val number = BigInteger(1, digest)
                val md5 = number.toString(16)
                StringBuilder(md5).apply {
                    while (length < 32) {
                        insert(0, "0")
                    }
                }.toString()
            } catch (e: NoSuchAlgorithmException) {
                ""
            }
        }

    /**
     * Called only from showAds when ads are allowed, before the banner is added.
     */
    private fun initFiveAdSDK() {
        val config = FiveAdConfig("FIVE_AD_APP_ID")
        config.isTest = false
        FiveAd.initialize(this, config)
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Cached sizes are cleared so the next getWidthFragment and getHeightFragment calls
        // measure the new layout.
        mWidthFragment = 0
        mHeightFragment = 0
        mFragments.forEach { if (it is BaseFragment) it.onChangeOrientationOrSizeScreen() }

        // Dialogs that are open get their custom layout applied again for the new size.
        mainDialog?.isShowing?.let {
            if (it){
                mainDialog?.let { it.setLayoutDialogCustom() }
            }
        }

        monthYearPickerDialog?.isShowing?.let {
            if (it){
                monthYearPickerDialog?.let { it.setLayoutCustomTimePickerDialog() }
            }
        }

        // An attached date picker is dismissed and shown again so it is laid out for the new size.
        picker?.let {
            if (it.isAdded){
                it.dismiss()
                it.show(supportFragmentManager,"")
            }
        }
    }

    override fun onChangeWidthScreen() {
        super.onChangeWidthScreen()
        // Emptying the ad container defeats addAds' early return, so checkAdsRemoved builds a
        // banner sized for the new width when ads are allowed.
        findViewById<LinearLayout>(R.id.layout_ads)?.let { it.removeAllViews() }
        checkAdsRemoved()
    }

    /**
     * Ad-removal flag passed to the week and day fragments on tab taps. It is set by the
     * isRemoveAds observer and setStateRemoveAds.
     */
    private var stateRemoveAds: Boolean = false

    fun isShowAds(): Boolean {
        // Uses the same condition as setUIWithAds' ad branch, read fresh from preferences on each
        // call.
        val purchasing =
            PrefUtils(this).getValue(
                "KEY_PURCHASED_ADS_STATE",
                RemovedAdsState.CHECKED_NOT_PURCHASED.value
            )
       return purchasing != RemovedAdsState.CHECKED_PURCHASED.value && mainViewModel.isCanShowAds()
    }
    //endregion
}
