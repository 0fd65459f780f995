/*
 * Drives one form screen for adding, editing or copying a calendar event, and for adding or
 * editing an event template. The GO_TO_SCREEN_NAME argument is parsed into eventType, and that
 * mode selects the setup branch at the end of onViewCreated. Form state lives in two Calendar
 * fields, colorSelection, reminderList and repeatState. buildTemplateFromForm snapshots that
 * state, and handleBack compares the snapshot with originalEvent or templateEvent to decide
 * between a discard dialog and closing. Sub-pickers report back through fragment results whose
 * keys start with eventType, and saveHistoryAndClose persists title history and color order to
 * preferences before popping the back stack.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import adapters.ColorAdapter
import adapters.TitleHistoryAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.view.updatePadding
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenbevik.n.calendar.common.EventLogger
import com.fenbevik.n.calendar.common.IdDecoder
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.fromColorIndex
import com.fenbevik.n.calendar.common.getAppLocale
import com.fenbevik.n.calendar.common.getColorAttr
import com.fenbevik.n.calendar.common.isDarkModeEnabled
import com.fenbevik.n.calendar.common.isDarkPalette
import com.fenbevik.n.calendar.common.isDarkTheme
import com.fenbevik.n.calendar.common.toColorIndex
import com.fenbevik.n.calendar.views.activities.MainActivity
import com.fenbevik.n.calendar.views.fragments.AgendaFragment
import com.fenbevik.n.calendar.views.fragments.BaseFragment
import com.fenbevik.n.calendar.views.fragments.DayWeekFragment
import com.fenbevik.n.calendar.views.fragments.MonthFragment
import com.fenbevik.n.calendar.views.fragments.ScheduleFragment
import databinding.AddEventBinding
import dialogs.ColorPickerFragment
import dialogs.ReminderFragment
import dialogs.RepeatFragment
import entities.AllDayReminder
import entities.ColorSelection
import entities.NormalReminder
import entities.RepeatState
import entities.TitleHistory
import helpers.FontSize
import helpers.ScreenType
import helpers.addFragmentToStack
import helpers.dismissBottomSheets
import helpers.dismissSafely
import helpers.formatDate
import helpers.formatTime
import helpers.getBackPressHandler
import helpers.getBaseActivity
import helpers.listenThemeChanged
import helpers.showConfirmDialog
import models.EventData
import models.EventTemplate
import utils.applyTrackColor
import utils.convertReminders
import utils.daysBetween
import utils.getDayKey
import utils.hideKeyboard
import utils.resetTime
import utils.setSafeOnClickListener
import utils.showDatePicker
import utils.showTimePicker
import utils.toAllDay
import viewmodels.AddEventViewModel
import viewmodels.TemplateViewModel
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class AddEventFragment : BaseFragment(), View.OnFocusChangeListener {

    /**
     * Filled by parse from a stored repeat string or from the repeat picker's result. Its
     * frequency decides in checkMultiDay whether multi-day picking stays available, and toConfig
     * turns it back into the string stored by buildTemplateFromForm.
     */
    var repeatState = RepeatState()
    var prefUtils: PrefUtils? = null
    /**
     * Indexes into AllDayReminder.values() or NormalReminder.values(), depending on the all-day
     * switch; null means no reminders. buildTemplateFromForm serializes it to JSON and stores null
     * instead of the text "null".
     */
    var reminderList: ArrayList<Int>? = null
    /**
     * Assigned at the start of onViewCreated before any listener can read it. Date and time
     * pickers mutate this object in place, but setUI and the EditEvent all-day path replace it
     * with another instance.
     */
    lateinit var mStartDateTimePicker: Calendar
    /**
     * First assigned in the time-slot or default branch of onViewCreated, and later replaced by
     * clones in several places. Listeners always read the field, so they pick up the current
     * instance.
     */
    lateinit var mEndDateTimePicker: Calendar
    lateinit var mColorAdapter: ColorAdapter
    lateinit var mAddEventViewModel: AddEventViewModel
    lateinit var templateViewModel: TemplateViewModel
    lateinit var historyTitleAdapter: TitleHistoryAdapter
    /**
     * Null when the argument is missing or is not a ScreenType name. In that case no mode branch
     * runs, and the fragment-result keys begin with "null".
     */
    var eventType: ScreenType? = null
    /**
     * Baseline for isUnchanged and the event passed to deleteEvent. EditEvent and CopyEvent take
     * it from arguments, while AddEvent takes a snapshot of the freshly initialised form, so
     * backing out without edits closes quietly.
     */
    var originalEvent: EventData? = null
    /**
     * Baseline that handleBack compares against in template modes. In history mode it also
     * supplies the hours and minutes that setUI applies to the picked day.
     */
    var templateEvent: EventTemplate? = null
    /**
     * Copy of the TIME_SLOT_SELECTED argument, or -1 when that argument is absent.
     */
    var timeSlotSelected = 0L
    /**
     * Set to true when the title gains focus while history is non-empty. The title text watcher
     * filters history only while this is true.
     */
    var titleFocused = false
    /**
     * Whole days between the start and end dates of a copied event, computed in the CopyEvent
     * branch.
     */
    var durationDays = 0
    var isTemplateHistory = false
    var alertDialog: AlertDialog? = null
    /**
     * Updated by the global layout listener, which is installed only in EditEvent mode.
     */
    var isKeyboardShown = false
    /**
     * Kept so that onDestroyView can remove the same listener from the root view's observer.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Holds actual color ints, most recently used first. They are converted to and from indexes
     * with toColorIndex and fromColorIndex when saved to or read from preferences.
     */
    var colorList = ArrayList<Int>()
    /**
     * This single instance is shared with ColorAdapter, so setting color here changes the
     * selection the adapter sees without creating a new object.
     */
    var colorSelection = ColorSelection(0)
    /**
     * Sorted with pinned entries first when loaded. Deletions and pin changes stay in memory until
     * saveHistoryAndClose writes the list back.
     */
    var titleHistory = ArrayList<TitleHistory>()
    /**
     * One reused instance: saveHistoryAndClose overwrites its title and color on each save before
     * inserting it into titleHistory.
     */
    val currentTitle = TitleHistory()
    val gson = Gson()
    /**
     * buildTemplateFromForm sets a template's position to this list's size plus one.
     */
    val templates = ArrayList<EventTemplate>()
    /**
     * -1 means no day was passed in. Otherwise it holds the chosen day and is later set to the
     * start time for time slots and for edits.
     */
    var selectedTimeMillis = -1L
    var isFirstLoad = true
    var saveTitleHistory = true

    /**
     * Inflated on first access and kept for the fragment instance's lifetime; onCreateView returns
     * its root.
     */
    val binding: AddEventBinding by lazy { AddEventBinding.inflate(layoutInflater) }

    /**
     * True when the hosting activity was launched with ACTION_INSERT. The AddEvent branch then
     * reads title, description, location, times and all-day from the arguments instead of the
     * internal extras.
     */
    private val isExternalIntent: Boolean by lazy {
        requireActivity().intent.action == Intent.ACTION_INSERT
    }

    /**
     * Registered while the fragment is constructed, as registerForActivityResult requires; the
     * result callback does nothing.
     */
    val resultLauncher = registerForActivityResult(h.d_2()) { }

    /**
     * Called by ColorAdapter when a color chip is tapped. It updates the shared selection and
     * retints the indicator icon.
     */
    val colorSelectListener: (Int) -> Unit = { color ->
        colorSelection.color = color
        updateColorIndicator()
    }

    /**
     * Fills the title from a tapped history entry and converts its stored color index back into a
     * color int.
     */
    val historyClickListener: (TitleHistory) -> Unit = { item ->
        binding.edtTitle.setText(item.title)
        colorSelection.color = fromColorIndex(item.color, requireContext())
        updateColorIndicator()
    }

    /**
     * Removes the entry from the in-memory list only; preferences change when saveHistoryAndClose
     * runs.
     */
    val historyDeleteListener: (TitleHistory) -> Unit = { item ->
        titleHistory.remove(item)
        historyTitleAdapter.setItems(titleHistory)
    }

    /**
     * Flips the pin flag in place and redraws. The list is not re-sorted here; pinned-first
     * ordering is applied when history is loaded.
     */
    val historyPinListener: (TitleHistory) -> Unit = { item ->
        item.isPinned = !item.isPinned
        historyTitleAdapter.setItems(titleHistory)
    }

    /**
     * Changes only the start time. validateEndDate then re-evaluates multi-day availability, but
     * the end time is not shifted.
     */
    val startTimeListener: (Int, Int) -> Unit = { hour, minute ->
        mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, hour)
        mStartDateTimePicker.set(Calendar.MINUTE, minute)
        setStartDateTimeText(mStartDateTimePicker)
        validateEndDate()
    }

    val endTimeListener: (Int, Int) -> Unit = { hour, minute ->
        mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, hour)
        mEndDateTimePicker.set(Calendar.MINUTE, minute)
        setEndDateTimeText(mEndDateTimePicker)
        validateEndDate()
    }

    /**
     * Never moves the end date; it only runs checkMultiDay against the current end time.
     */
    fun validateEndDate() {
        checkMultiDay(mEndDateTimePicker)
    }

    /**
     * Drops the template-only fields (name, template flag, position) so the result can be compared
     * with originalEvent. Reminders go through convertReminders with the template's all-day flag.
     */
    fun templateToEvent(template: EventTemplate): EventData {
        val title = template.title
        val startTime = template.startTime
        val endTime = template.endTime
        val isAllDay = template.isAllDay
        val reminders = template.reminders
        val convertedReminders = reminders?.convertReminders(isAllDay)
        val color = template.color
        val repeat = template.repeat
        val url = template.url
        val place = template.place
        val description = template.description
        return EventData(title, color, isAllDay, startTime, endTime, repeat, convertedReminders, url, place, description)
    }

    /**
     * Three layouts. clearDays empties the selected days, hides the multi-day view and shows the
     * repeat row. hasMultiDays shows the day count and hides repeat, because multi-day picks and
     * repeat exclude each other. The default clears days but shows both rows. clearDays wins when
     * both flags are set.
     */
    fun updateRepeatVisibility(clearDays: Boolean = false, hasMultiDays: Boolean = false) {
        if (clearDays) {
            mAddEventViewModel.selectedDays.clear()
            binding.multiDayView.visibility = View.GONE
            binding.llRepeat.visibility = View.VISIBLE
        } else if (hasMultiDays) {
            binding.multiDayView.value = getMultiDayLabel()
            binding.multiDayView.visibility = View.VISIBLE
            binding.llRepeat.visibility = View.GONE
        } else {
            mAddEventViewModel.selectedDays.clear()
            binding.multiDayView.value = getMultiDayLabel()
            binding.multiDayView.visibility = View.VISIBLE
            binding.llRepeat.visibility = View.VISIBLE
        }
    }

    /**
     * Text made only of whitespace counts as empty, so the clear button stays hidden for it.
     */
    fun cancelButtonVisibility(hasFocus: Boolean, text: EditText): Int {
        return if (hasFocus && !text.text.toString().isBlank()) View.VISIBLE else View.GONE
    }

    /**=========================================================================
     *                          Override
     *========================================================================**/

    override fun applyTheme(color: Int) {
        // Re-tints tagged views, the template button, the all-day switch track and the multi-day
        // view whenever the theme color changes.
        val content = binding.layoutContent
        val context = requireContext()
        tintTaggedViews(context, content)
        // The all-day label colors are managed only in template modes, matching the switch
        // listener in onViewCreated.
        if (eventType == ScreenType.AddTemplates || eventType == ScreenType.EditTemplates) {
            setAllDayTextColors(binding.swipeAllDay.isChecked)
        }
        binding.btnToTemPlateActivity.setColorFilter(
            resources.getColor(
                0x7f066a99 xor 0x1dc2 xor IdDecoder.decode("\u06e5\u06e5\u06e5")
                        xor IdDecoder.decode("\u06e8\u06e6\u06e1")
            )
        )
        binding.swipeAllDay.applyTrackColor(requireContext())
        binding.multiDayView.applyTheme(color)
    }

    /**
     * Pads the root by the top and bottom system-bar insets. Returning the insets unconsumed lets
     * child views still receive them.
     */
    override fun setupWindowInsets() {
        val binding = binding
        val root = binding.root
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = systemBars.top, bottom = systemBars.bottom)
            insets
        }
        // Requests an inset pass now, so the padding is applied even if insets were dispatched
        // before the listener was set.
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Restores the event options in place of the history list after 200 ms, and closes any bottom
     * sheets and the discard dialog left open by this screen.
     */
    override fun onScreenHidden() {
        binding.rvTitleHistory.postDelayed({
            binding.rvTitleHistory.visibility = View.GONE
            binding.layoutEventOptions.visibility = View.VISIBLE
        }, 200L)
        activity?.getBaseActivity()?.supportFragmentManager?.dismissBottomSheets()
        val dialog = alertDialog
        if (dialog != null && dialog.isShowing) {
            alertDialog?.dismissSafely()
        }
    }

    /**=========================================================================
     *                          FUNCTIONS
     *========================================================================**/

    // Applies theme colors to views marked by tag
    fun tintTaggedViews(context: Context, group: ViewGroup) {
        // Recurses depth-first, so a tagged ViewGroup is tinted after all of its descendants.
        for (child in group.children) {
            if (child is ViewGroup) {
                tintTaggedViews(context, child)
            }
            val tag = child.tag
            if (tag == getString(
                    0x7f0902c5 xor 0x1e16 xor 0xc49 xor IdDecoder.decode("\u06df\u06e5")
                            xor IdDecoder.decode("\u06e8\u06e6\u06e3")
                )
            ) {
                // EditText extends TextView, so it must be checked first or it would only get the
                // TextView text color and never its background.
                if (child is EditText) {
                    child.setBackgroundColor(getColorAttr(2130968820, context))
                    child.setTextColor(getColorAttr(2130968906, context))
                } else if (child is TextView) {
                    child.setTextColor(getColorAttr(2130968906, context))
                } else if (child is ImageView) {
                    child.setColorFilter(getColorAttr(2130968906, context))
                }
            } else if (tag == getString(
                    0x7f094822 xor 0x2062 xor IdDecoder.decode("\u06e5\u06e0")
                            xor IdDecoder.decode("\u06e3\u06df\u06df")
                )
            ) {
                child.setBackgroundColor(getColorAttr(2130968820, context))
            }
        }
    }

    /**
     * Uses EventData's equals on the form snapshot versus originalEvent. The multi-day label must
     * also still equal one fixed resource string, so any label change counts as an edit.
     */
    fun isUnchanged(): Boolean {
        return templateToEvent(buildTemplateFromForm()) == originalEvent &&
                binding.multiDayView.tvValue.text == getString(
            0x7f132b75 xor 0x21e5 xor 0xde8 xor 0x100b
                    xor IdDecoder.decode("\u06e1\u06e3\u06e3")
                    xor IdDecoder.decode("\u06e4\u06e4\u06e5")
        )
    }

    /**
     * Skipped in template modes. If daysBetween reports 1 for a timed event ending exactly at
     * 00:00, it retries one minute earlier. For example, Mon 10:00 to Tue 00:00 is rechecked as
     * Mon 10:00 to Mon 23:59.
     */
    fun checkMultiDay(calendar: Calendar) {
        val type = eventType
        if (type != ScreenType.EditTemplates && type != ScreenType.AddTemplates) {
            val days = daysBetween(mStartDateTimePicker.timeInMillis, calendar.timeInMillis)
            if (!binding.swipeAllDay.isChecked && days == 1 &&
                calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
            ) {
                // An end at midnight of the next day still counts as the same day
                val previousMinute = calendar.clone() as Calendar
                previousMinute.add(Calendar.MINUTE, -1)
                checkMultiDay(previousMinute)
            } else {
                // Same-day events without repeat keep multi-day picking available: one or no
                // selected day gives the default layout, and more than one shows the day count and
                // hides repeat.
                if (days == 0) {
                    val frequency = repeatState.frequency
                    if (frequency == RepeatState.Frequency.NONE) {
                        if (frequency == RepeatState.Frequency.NONE) {
                            if (mAddEventViewModel.selectedDays.size <= 1) {
                                updateRepeatVisibility()
                                return
                            }
                        }
                        if (mAddEventViewModel.selectedDays.size > 1 &&
                            repeatState.frequency == RepeatState.Frequency.NONE
                        ) {
                            updateRepeatVisibility(hasMultiDays = true)
                        }
                        return
                    }
                }
                // Reached when the event spans calendar days or has a repeat frequency; any picked
                // extra days are dropped.
                mAddEventViewModel.selectedDays.clear()
                updateRepeatVisibility(clearDays = true)
            }
        }
    }

    /**
     * Hides the keyboard first, then pops this screen after 100 ms when quick and 300 ms
     * otherwise.
     */
    fun closeScreen(quick: Boolean) {
        binding.edtTitle.hideKeyboard()
        Handler(Looper.getMainLooper()).postDelayed({
            parentFragmentManager.popBackStack()
        }, if (quick) 100L else 300L)
    }

    /**
     * Mutates the template in place and only while the all-day switch is on. Each bound is
     * converted with toAllDay and then resetTime.
     */
    fun normalizeAllDayTimes(template: EventTemplate) {
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        start.timeInMillis = template.startTime
        end.timeInMillis = template.endTime
        if (binding.swipeAllDay.isChecked) {
            val startDay = start.toAllDay()
            startDay.resetTime()
            template.startTime = startDay.timeInMillis
            val endDay = end.toAllDay()
            endDay.resetTime()
            template.endTime = endDay.timeInMillis
        }
    }

    /**
     * Requires the host to be MainActivity (a hard cast) with at least three fragments. The first
     * visible match wins: DayWeekFragment at index 2 scrolls to the time, MonthFragment at index 1
     * moves to the date, and otherwise index 0 as ScheduleFragment or AgendaFragment moves,
     * selects the day key and refreshes.
     */
    fun scrollCalendarTo(time: Long) {
        val mainActivity = activity as MainActivity
        val fragments = mainActivity.fragments
        val dayWeekFragment = fragments[2] as? DayWeekFragment
        if (dayWeekFragment != null && dayWeekFragment.isVisible) {
            (fragments[2] as DayWeekFragment).scrollToTime(time, false)
        } else {
            val monthFragment = fragments[1] as? MonthFragment
            if (monthFragment != null && monthFragment.isVisible) {
                (fragments[1] as? MonthFragment)?.moveToDate(time)
            } else {
                (fragments[0] as? ScheduleFragment)?.let {
                    it.moveToDate(time)
                    it.selectedDay = getDayKey(time)
                }
                (fragments[0] as? AgendaFragment)?.let {
                    it.moveToDate(time)
                    it.selectedDay = getDayKey(time)
                }
                mainActivity.refreshCurrentView(false)
            }
        }
    }

    /**
     * Counts the extra days beyond the first. Size 2 gives "1 " plus resource 2131952058, size 3
     * gives "2 " plus another string, and size 0 or 1 gives a fixed string.
     */
    fun getMultiDayLabel(): String {
        val size = mAddEventViewModel.selectedDays.size
        return if (size > 1) {
            "${size - 1} " + getString(
                if (size == 2) 2131952058
                else 0x7f09a501 xor 0x17d8 xor IdDecoder.decode("\u06e2\u06e8\u06e8")
            )
        } else {
            getString(0x7f09c947 xor 0xe79 xor IdDecoder.decode("\u06e7\u06e0\u06e2"))
        }
    }

    /**
     * Passes type 3 for all-day and 2 for timed reminders along with the current selection. The
     * listener key matches the result listener registered at the end of onViewCreated.
     */
    fun showReminderPicker() {
        val reminderType = if (binding.swipeAllDay.isChecked) 3 else 2
        val reminders = reminderList
        val extraKeyListener = "${eventType}REQUEST_KEY_FRAGMENT_RESULT"
        val reminderFragment = ReminderFragment()
        reminderFragment.arguments = bundleOf(
            "EXTRAS_REMINDER_TYPE" to reminderType,
            "LIST_TIME_ALERT_EXTRA" to reminders,
            "KEY_TYPE_FRAGMENT_RESULT" to "",
            "EXTRA_KEY_LISTENER_RESULT" to extraKeyListener
        )
        addFragmentToStack(reminderFragment, addToBackStack = true)
    }

    /**
     * Builds a fresh snapshot on each call. Templates get position templates.size + 1 and events
     * get 0. Gson writes a null list as "null", which is turned back into null. The color is
     * stored as an index rather than a color int.
     */
    fun buildTemplateFromForm(): EventTemplate {
        val type = eventType
        val isTemplate = type == ScreenType.AddTemplates || type == ScreenType.EditTemplates
        val position = if (isTemplate) templates.size + 1 else 0
        val remindersJson = Gson().toJson(reminderList)
        val reminders = if (remindersJson == "null") null else remindersJson
        val title = binding.edtTitle.text.toString()
        val color = toColorIndex(colorSelection.color, requireContext())
        val templateName = binding.edtTemplateName.text.toString()
        val isAllDay = binding.swipeAllDay.isChecked
        val startTime = mStartDateTimePicker.timeInMillis
        val endTime = mEndDateTimePicker.timeInMillis
        val repeat = repeatState.toConfig(requireContext())
        val url = binding.edtUrl.text.toString()
        val place = binding.edtPlace.text.toString()
        val description = binding.edtDescription.text.toString()
        return EventTemplate(
            title, color, templateName, isAllDay, startTime, endTime, repeat,
            reminders, url, place, description, isTemplate, position
        )
    }

    /**
     * Event modes show the discard dialog when isUnchanged is false. Template modes first copy the
     * fresh snapshot's position into templateEvent so position alone never counts as a change,
     * then compare whole templates. Everything else, including a null eventType, closes quickly.
     */
    fun handleBack() {
        if (eventType == ScreenType.AddEvent && !isUnchanged()) {
            showDiscardDialog(getString(2131951780))
        } else if (eventType == ScreenType.EditEvent && !isUnchanged()) {
            showDiscardDialog(getString(2131951779))
        } else if (eventType == ScreenType.CopyEvent && !isUnchanged()) {
            showDiscardDialog(getString(2131951780))
        } else {
            if (eventType == ScreenType.AddTemplates) {
                templateEvent?.position = buildTemplateFromForm().position
                if (templateEvent != buildTemplateFromForm()) {
                    showDiscardDialog(getString(2131951780))
                    return
                }
            }
            if (eventType == ScreenType.EditTemplates) {
                templateEvent?.position = buildTemplateFromForm().position
                if (templateEvent != buildTemplateFromForm()) {
                    showDiscardDialog(getString(2131951779))
                    return
                }
            }
            closeScreen(true)
        }
    }

    /**
     * With a non-empty title, an unpinned existing entry moves to just after the last pinned
     * index, and a pinned one keeps its place. A new title is appended. An empty title leaves
     * history unchanged but it is still saved. History is skipped entirely when the setting is
     * off.
     */
    fun saveHistoryAndClose() {
        val gson = gson
        if (saveTitleHistory) {
            val colorIndex = toColorIndex(colorSelection.color, requireContext())
            val current = currentTitle
            current.color = colorIndex
            current.title = binding.edtTitle.text.toString()
            if (binding.edtTitle.text.isNotEmpty()) {
                val existing = titleHistory.firstOrNull { it.title == current.title }
                if (existing != null) {
                    // Move an unpinned title right after the pinned ones
                    if (!existing.isPinned) {
                        titleHistory.add(historyTitleAdapter.getLastPinnedIndex(titleHistory) + 1, current)
                        titleHistory.remove(existing)
                    }
                } else {
                    titleHistory.add(current)
                }
            }
            val historyJson = gson.toJson(titleHistory)
            prefUtils?.saveString(historyJson, "KEY_LIST_TITLE_HISTORY")
        }
        // The chosen color moves to the front of the recent colors and the whole list is stored as
        // color indexes.
        colorList.remove(colorSelection.color)
        colorList.add(0, colorSelection.color)
        val savedColors = ArrayList<Int>()
        savedColors.addAll(colorList.map { toColorIndex(it, requireContext()) })
        val colorsJson = gson.toJson(savedColors)
        prefUtils?.saveString(colorsJson, "KEY_LIST_COLOR")
        closeScreen(false)
    }

    /**
     * Labels come from the enum matching the switch, and each index must be within that enum's
     * values. List.toString gives "[a, b]", and the substring strips the brackets to leave "a, b".
     */
    fun updateReminderText(list: ArrayList<Int>?) {
        val labels = list?.map { index ->
            if (binding.swipeAllDay.isChecked) {
                AllDayReminder.values()[index].getLabel(requireContext())
            } else {
                NormalReminder.values()[index].getLabel(requireContext())
            }
        }
        val text = labels.toString()
        val textReminder = text.substring(1, text.length - 1)
        if (textReminder.isNotEmpty()) {
            binding.tvAlert.text = textReminder
        } else {
            val itemNone = if (binding.swipeAllDay.isChecked) AllDayReminder.NONE.getLabel(requireContext())
            else NormalReminder.NONE.getLabel(requireContext())
            binding.tvAlert.text = itemNone
        }
        // A null list maps to the text "null", which would pass the isNotEmpty check above; this
        // final check replaces it with the NONE label.
        if (list == null || list.isEmpty()) {
            val itemNone = if (binding.swipeAllDay.isChecked) AllDayReminder.NONE.getLabel(requireContext())
            else NormalReminder.NONE.getLabel(requireContext())
            binding.tvAlert.text = itemNone
        }
    }

    fun updateColorIndicator() {
        binding.imvColor.setColorFilter(colorSelection.color)
    }

    fun setEndDateTimeText(calendar: Calendar) {
        binding.tvEndsDate.text = calendar.formatDate(requireContext())
        val time = calendar.time
        binding.tvEndsHour.text = time.formatTime(requireContext())
    }

    /**
     * Timed mode uses a theme attribute color, while all-day uses a fixed color resource, for both
     * the value and title labels.
     */
    fun setAllDayTextColors(isAllDay: Boolean) {
        if (!isAllDay) {
            binding.tvAllDay.setTextColor(getColorAttr(2130968906, requireContext()))
            binding.tvAllDayTitle.setTextColor(getColorAttr(2130968906, requireContext()))
        } else {
            val color = 0x7f06cbd5 xor 0x1106 xor IdDecoder.decode("\u06e0\u06df")
            binding.tvAllDay.setTextColor(resources.getColor(color))
            binding.tvAllDayTitle.setTextColor(resources.getColor(color))
        }
    }

    fun setStartDateTimeText(calendar: Calendar) {
        binding.tvStartDate.text = calendar.formatDate(requireContext())
        val time = calendar.time
        binding.tvStartHour.text = time.formatTime(requireContext())
    }

    /**
     * Does nothing for null. Setting isChecked fires the switch listener when the state changes,
     * which loads default reminders and rechecks multi-day. The stored reminders read further down
     * then overwrite those defaults, so this order matters.
     */
    fun setUI(eventData: EventData?) {
        // handle fill event form
        eventData?.let { event ->
            binding.swipeAllDay.isChecked = event.isAllDay
            binding.edtTitle.setText(event.title)
            colorSelection.color = fromColorIndex(event.color, requireContext())
            colorList.remove(colorSelection.color)
            colorList.add(0, colorSelection.color)
            mColorAdapter.submitColors(colorList, colorSelection)
            mColorAdapter.setDarkTheme(requireContext().isDarkTheme())
            updateColorIndicator()
            if (!isTemplateHistory) {
                mStartDateTimePicker.timeInMillis = event.startTime
                mEndDateTimePicker.timeInMillis = event.endTime
            } else {
                // Keep the picked date but take the hours from the history template
                val calendarFrom = Calendar.getInstance()
                val calendarTo = Calendar.getInstance()
                templateEvent?.let {
                    calendarFrom.timeInMillis = it.startTime
                    calendarTo.timeInMillis = it.endTime
                }
                // The end becomes a copy of the start's date. If the template's bounds fall on
                // different days, the end moves one day later: a 22:00–01:00 template placed on
                // Mar 5 gives Mar 5 22:00 to Mar 6 01:00.
                mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
                mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarFrom.get(Calendar.HOUR_OF_DAY))
                mEndDateTimePicker.set(Calendar.HOUR_OF_DAY, calendarTo.get(Calendar.HOUR_OF_DAY))
                mStartDateTimePicker.set(Calendar.MINUTE, calendarFrom.get(Calendar.MINUTE))
                mEndDateTimePicker.set(Calendar.MINUTE, calendarTo.get(Calendar.MINUTE))
                if (calendarTo.get(Calendar.DAY_OF_MONTH) != calendarFrom.get(Calendar.DAY_OF_MONTH)) {
                    mEndDateTimePicker.add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            // update date time
            setStartDateTimeText(mStartDateTimePicker)
            setEndDateTimeText(mEndDateTimePicker)
            // toggle layout on allDay
            val hourVisibility = if (binding.swipeAllDay.isChecked) View.GONE else View.VISIBLE
            binding.tvStartHour.visibility = hourVisibility
            binding.tvEndsHour.visibility = hourVisibility
            binding.edtUrl.setText(event.url)
            binding.edtPlace.setText(event.place)
            binding.edtDescription.setText(event.description)
            // Update remind
            val type = object : TypeToken<ArrayList<Int>>() {}.type
            val savedReminders: ArrayList<Int>? = gson.fromJson(event.reminders, type)
            var reminders: ArrayList<Int>? = null
            if (savedReminders != null) {
                reminders = if (event.isAllDay) {
                    AllDayReminder.normalize(savedReminders)
                } else {
                    NormalReminder.normalize(savedReminders)
                }
            }
            reminderList = reminders
            updateReminderText(reminders)
            // Update repeat
            repeatState.parse(requireContext(), event.repeat ?: "")
            binding.tvRepeat.text = repeatState.getLabel(requireContext())
        }
    }

    /**
     * Reads the per-type defaults from preferences. A missing list gives null and the NONE label.
     * Toggling the all-day switch calls this, so it replaces any reminders the user already chose.
     */
    fun loadDefaultReminders() {
        val isAllDay = binding.swipeAllDay.isChecked
        var reminders: ArrayList<Int>? = null
        if (isAllDay) {
            prefUtils?.getIntList("KEY_ALL_DAY_REMINDER")?.let {
                reminders = AllDayReminder.normalize(it)
            }
        } else {
            prefUtils?.getIntList("KEY_NORMAL_REMINDER")?.let {
                reminders = NormalReminder.normalize(it)
            }
        }
        reminderList = reminders
        updateReminderText(reminders)
    }

    /**
     * Sets the process-wide default Locale to the app locale before showing a picker. A date pick
     * changes only year, month and day and keeps the time of day. The time picker reads the
     * 24-hour flag (default false) and input mode (default 1) from preferences.
     */
    fun showEndDateTimePicker(isDatePicker: Boolean) {
        Locale.setDefault(requireContext().getAppLocale())
        val baseActivity = activity?.getBaseActivity() ?: return
        if (isDatePicker) {
            baseActivity.showDatePicker(mEndDateTimePicker.timeInMillis) { time: Long ->
                val picked = Calendar.getInstance().apply { timeInMillis = time }
                mEndDateTimePicker.set(
                    picked.get(Calendar.YEAR),
                    picked.get(Calendar.MONTH),
                    picked.get(Calendar.DAY_OF_MONTH)
                )
                setEndDateTimeText(mEndDateTimePicker)
                validateEndDate()
            }
        } else {
            val hour = mEndDateTimePicker.get(Calendar.HOUR_OF_DAY)
            val minute = mEndDateTimePicker.get(Calendar.MINUTE)
            val is24Hour = requireContext().applicationContext
                .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
                ?.getBoolean("KEY_24_HOUR_TIME", false) ?: false
            val inputMode = requireContext().applicationContext
                .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
                ?.getInt("KEY_INPUT_MODE_TIME_PICKER", 1) ?: 1
            baseActivity.showTimePicker(hour, minute, is24Hour, inputMode, endTimeListener) { }
        }
    }

    /**
     * Mirrors the end picker; moving the start never moves the end, and only the multi-day state
     * is rechecked.
     */
    fun showStartDateTimePicker(isDatePicker: Boolean) {
        Locale.setDefault(requireContext().getAppLocale())
        val baseActivity = activity?.getBaseActivity() ?: return
        if (isDatePicker) {
            baseActivity.showDatePicker(mStartDateTimePicker.timeInMillis) { time: Long ->
                val picked = Calendar.getInstance().apply { timeInMillis = time }
                mStartDateTimePicker.set(
                    picked.get(Calendar.YEAR),
                    picked.get(Calendar.MONTH),
                    picked.get(Calendar.DAY_OF_MONTH)
                )
                setStartDateTimeText(mStartDateTimePicker)
                validateEndDate()
            }
        } else {
            val hour = mStartDateTimePicker.get(Calendar.HOUR_OF_DAY)
            val minute = mStartDateTimePicker.get(Calendar.MINUTE)
            val is24Hour = requireContext().applicationContext
                .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
                ?.getBoolean("KEY_24_HOUR_TIME", false) ?: false
            val inputMode = requireContext().applicationContext
                .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
                ?.getInt("KEY_INPUT_MODE_TIME_PICKER", 1) ?: 1
            baseActivity.showTimePicker(hour, minute, is24Hour, inputMode, startTimeListener) { }
        }
    }

    /**
     * Stored in alertDialog so onScreenHidden can dismiss it; stays null when the fragment has no
     * context. The first callback does nothing and the second closes the screen quickly.
     */
    fun showDiscardDialog(message: String) {
        val context = context
        alertDialog = if (context != null) {
            val positiveName = getString(
                0x7f09a062 xor 0x14fc xor 0x771 xor IdDecoder.decode("\u06e2\u06e6\u06e7")
            )
            val negativeName = getString(
                0x7f099d0e xor 0x14b4 xor 0x18a6 xor 0x223a xor IdDecoder.decode("\u06e2\u06e0\u06df")
            )
            context.showConfirmDialog(message, positiveName, negativeName, { }, { closeScreen(true) })
        } else {
            null
        }
    }

    /**=========================================================================
     *                          LIFECYCLE METHODS
     *========================================================================**/

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    /**
     * Removes the keyboard listener from the same root view observer that EditEvent setup added it
     * to, then clears the reference.
     */
    override fun onDestroyView() {
        keyboardLayoutListener?.let {
            activity?.findViewById<ViewGroup>(android.R.id.content)?.rootView
                ?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        keyboardLayoutListener = null
        super.onDestroyView()
    }

    /**
     * When the title gains focus with a non-empty history, the history list replaces the options
     * panel and is filtered by any text already typed. The template name field is registered here
     * but matches no branch.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v == binding.edtTitle && saveTitleHistory) {
            if (hasFocus && titleHistory.size > 0) {
                binding.layoutEventOptions.visibility = View.GONE
                binding.rvTitleHistory.visibility = View.VISIBLE
                if (binding.edtTitle.text.isNotEmpty()) {
                    mAddEventViewModel.filterTitleHistory(titleHistory, binding.edtTitle.text.toString())
                } else {
                    historyTitleAdapter.setItems(titleHistory)
                }
                titleFocused = hasFocus
            }
            binding.imbCancel.visibility = cancelButtonVisibility(hasFocus, binding.edtTitle)
        } else if (v == binding.edtPlace) {
            binding.imbCancelPlace.visibility = cancelButtonVisibility(hasFocus, binding.edtPlace)
        } else if (v == binding.edtUrl) {
            binding.imbCancelUrl.visibility = cancelButtonVisibility(hasFocus, binding.edtUrl)
        }
    }

    /**
     * Order matters: the start time, mode and listeners are set before the mode branch, because
     * setUI and switch changes fire the listeners registered here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefUtils = PrefUtils(requireContext())
        mStartDateTimePicker = Calendar.getInstance()
        val screenName = arguments?.getString("GO_TO_SCREEN_NAME")
        selectedTimeMillis = arguments?.getLong("TIME_ADD_EVENT_EXTRAS", -1L) ?: -1L
        isTemplateHistory = arguments?.getBoolean("IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS", false) ?: false
        // The default branch below then rounds this up. With now at 14:37 and Mar 5 selected, the
        // start first becomes Mar 5 14:37:00.000 and then Mar 5 15:00.
        if (selectedTimeMillis != -1L) {
            // Keep the current hour and minute on the selected day
            val startHour = mStartDateTimePicker.get(Calendar.HOUR_OF_DAY)
            val startMinute = mStartDateTimePicker.get(Calendar.MINUTE)
            mStartDateTimePicker.timeInMillis = selectedTimeMillis
            mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, startHour)
            mStartDateTimePicker.set(Calendar.MINUTE, startMinute)
            mStartDateTimePicker.set(Calendar.SECOND, 0)
            mStartDateTimePicker.set(Calendar.MILLISECOND, 0)
        }

        eventType = if (screenName != null) {
            // Checking the names first avoids the exception valueOf throws for unknown names; such
            // names give null.
            if (ScreenType.entries.map { it.name }.contains(screenName)) ScreenType.valueOf(screenName) else null
        } else {
            null
        }
        // Defaults to true when the preference is absent, and to false only if prefUtils were
        // null.
        saveTitleHistory = prefUtils?.let {
            it.prefs?.getBoolean("KEY_IS_SAVE_EVENT_TITLE_HISTORY", true) ?: true
        } ?: false
        binding.imbCancel.setSafeOnClickListener(1000L) { binding.edtTitle.setText("") }
        binding.imbCancelPlace.setSafeOnClickListener(1000L) { binding.edtPlace.setText("") }
        binding.imbCancelUrl.setSafeOnClickListener(1000L) { binding.edtUrl.setText("") }
        binding.imbCancelDescription.setSafeOnClickListener(1000L) { binding.edtDescription.setText("") }
        binding.imvNextPlace.setSafeOnClickListener(1000L) { binding.edtUrl.requestFocus() }
        // If no app handles the URL, the ActivityNotFoundException is caught and nothing happens;
        // a blank URL opens nothing.
        binding.btnOpenUrlEvent.setSafeOnClickListener(1000L) {
            val url = binding.edtUrl.text.toString()
            if (url.isNotBlank()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        // The key matches the repeat result listener registered at the end of onViewCreated.
        binding.llRepeat.setSafeOnClickListener(1000L) {
            val repeatFragment = RepeatFragment()
            repeatFragment.arguments = bundleOf(
                "EXTRA_KEY_LISTENER_RESULT" to "${eventType}REQUEST_KEY_LISTEN_REPEAT"
            )
            addFragmentToStack(repeatFragment, addToBackStack = true)
        }
        binding.llAlert.setSafeOnClickListener(1000L) { showReminderPicker() }
        binding.tvStartDate.setSafeOnClickListener(1000L) { showStartDateTimePicker(true) }
        binding.tvStartHour.setSafeOnClickListener(1000L) { showStartDateTimePicker(false) }
        binding.tvEndsDate.setSafeOnClickListener(1000L) { showEndDateTimePicker(true) }
        binding.tvEndsHour.setSafeOnClickListener(1000L) { showEndDateTimePicker(false) }
        // The key matches the color result listener, which converts the returned index back into a
        // color.
        binding.btnColor.setSafeOnClickListener(1000L) {
            val colorFragment = ColorPickerFragment()
            colorFragment.arguments = bundleOf(
                "EXTRA_KEY_LISTENER_RESULT" to "${eventType}REQUEST_KEY_LISTEN_COLOR"
            )
            addFragmentToStack(colorFragment, addToBackStack = true)
        }
        binding.layoutHeader.btnDone.setSafeOnClickListener(1000L) { saveHistoryAndClose() }
        // Deletes only when originalEvent exists, but always closes the screen.
        binding.tvDeleteEvent.setSafeOnClickListener(1000L) {
            originalEvent?.let { mAddEventViewModel.deleteEvent(it) }
            closeScreen(false)
        }
        // Copies the current form contents, including unsaved edits, not originalEvent, into a new
        // CopyEvent screen.
        binding.tvCopyEvent.setSafeOnClickListener(1000L) {
            val copyFragment = AddEventFragment()
            copyFragment.arguments = bundleOf(
                "GO_TO_SCREEN_NAME" to ScreenType.CopyEvent.name,
                "EVENT_COPY" to templateToEvent(buildTemplateFromForm())
            )
            addFragmentToStack(copyFragment, addToBackStack = true)
        }
        binding.btnToTemPlateActivity.setSafeOnClickListener(1000L) {
            val templateFragment = AddEventFragment()
            templateFragment.arguments = bundleOf("GO_TO_SCREEN_NAME" to ScreenType.AddTemplates.name)
            addFragmentToStack(templateFragment, addToBackStack = true)
        }
        // A tap on the already focused title re-runs the focus logic, so the history list can
        // reappear.
        binding.edtTitle.setSafeOnClickListener(1000L) { onFocusChange(binding.edtTitle, true) }
        binding.layoutHeader.btnBackCommon.setSafeOnClickListener(1000L) { handleBack() }
        // Handle Back pressed
        getBackPressHandler()?.callbacks?.put(this, { handleBack() })
        binding.edtTitle.doAfterTextChanged {
            binding.imbCancel.visibility = cancelButtonVisibility(binding.edtTitle.hasFocus(), binding.edtTitle)
            if (saveTitleHistory && titleFocused) {
                mAddEventViewModel.filterTitleHistory(titleHistory, it.toString())
            }
        }
        binding.edtPlace.doAfterTextChanged {
            binding.imbCancelPlace.visibility = cancelButtonVisibility(binding.edtPlace.hasFocus(), binding.edtPlace)
        }
        binding.edtUrl.doAfterTextChanged {
            binding.imbCancelUrl.visibility = cancelButtonVisibility(binding.edtUrl.hasFocus(), binding.edtUrl)
        }
        // Clears any error shown on the template name as soon as it is edited.
        binding.edtTemplateName.doAfterTextChanged {
            binding.edtTemplateName.error = null
        }
        // Let the description scroll inside the outer scroll view
        binding.edtDescription.setOnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false lets the EditText still handle the touch for cursor placement and
            // scrolling.
            false
        }
        binding.edtDescription.setOnFocusChangeListener { _, hasFocus ->
            binding.imbCancelDescription.visibility = cancelButtonVisibility(hasFocus, binding.edtDescription)
        }
        // Captured by the touch lambda below to remember where the finger went down.
        var touchDownX = 0f
        var touchDownY = 0f
        // A tap on the empty area hides the keyboard
        binding.scrollView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
                    // Only a tap that moves less than the touch slop on both axes hides the
                    // keyboard; a drag or scroll does not.
                    if (abs(event.x - touchDownX) < touchSlop && abs(event.y - touchDownY) < touchSlop) {
                        binding.edtTitle.hideKeyboard()
                    }
                }
            }
            false
        }
        binding.edtTitle.onFocusChangeListener = this
        binding.edtPlace.onFocusChangeListener = this
        binding.edtUrl.onFocusChangeListener = this
        binding.edtTemplateName.onFocusChangeListener = this
        // Hides hour fields for all-day events, reloads the default reminders of the new type and
        // rechecks multi-day availability.
        binding.swipeAllDay.setOnCheckedChangeListener { _, isChecked ->
            val hourVisibility = if (isChecked) View.GONE else View.VISIBLE
            binding.tvStartHour.visibility = hourVisibility
            binding.tvEndsHour.visibility = hourVisibility
            if (eventType == ScreenType.AddTemplates || eventType == ScreenType.EditTemplates) {
                setAllDayTextColors(isChecked)
            }
            loadDefaultReminders()
            validateEndDate()
        }
        // Handle select day
        binding.multiDayView.setOnItemClickListener { _ ->
            updateRepeatVisibility(hasMultiDays = true)
        }

        val timeSlot = arguments?.getLong("TIME_SLOT_SELECTED", -1L) ?: -1L
        timeSlotSelected = timeSlot
        // A tapped slot gives a 30-minute event; a 10:00 slot gives 10:00–10:30.
        if (timeSlot != -1L) {
            // Get time slot
            mStartDateTimePicker.timeInMillis = timeSlot
            mEndDateTimePicker = (mStartDateTimePicker.clone() as Calendar).also {
                it.add(Calendar.MINUTE, 30)
            }
            setStartDateTimeText(mStartDateTimePicker)
            setEndDateTimeText(mEndDateTimePicker)
            selectedTimeMillis = mStartDateTimePicker.timeInMillis
        } else {
            // Start at the next full hour, end one hour later
            mEndDateTimePicker = mStartDateTimePicker.clone() as Calendar
            // At 14:37 this gives 15:00–16:00. At 23:20 the start stays on the same day at 23:00
            // and the end becomes 00:00 the next day, so the start never rolls into tomorrow.
            if (mStartDateTimePicker.get(Calendar.HOUR_OF_DAY) == 23) {
                mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
            } else {
                mStartDateTimePicker.add(Calendar.HOUR_OF_DAY, 1)
                mEndDateTimePicker.add(Calendar.HOUR_OF_DAY, 2)
            }
            mStartDateTimePicker.apply {
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            mEndDateTimePicker.apply {
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            setStartDateTimeText(mStartDateTimePicker.clone() as Calendar)
            setEndDateTimeText(mEndDateTimePicker.clone() as Calendar)
        }

        binding.layoutHeader.apply {
            tvTitleCommon.visibility = View.GONE
            btnBackCommon.visibility = View.VISIBLE
            btnMenuCommon.visibility = View.GONE
            btnDone.visibility = View.VISIBLE
        }

        // decoration for hint
        binding.edtTitle.hint = Html.fromHtml(
            getString(
                0x7f13284c xor 0x2234 xor 0x2f2 xor IdDecoder.decode("\u06e5\u06e8\u06e0")
                        xor IdDecoder.decode("\u06e3\u06e0\u06e5")
            ),
            0
        )
        // The ordinal always equals the stored index, and an index outside FontSize throws. Sizes
        // 3 and 4 set the title size in pixels from dimension resources; other sizes keep the
        // layout size.
        val fontSize = prefUtils?.prefs?.getInt("KEY_SETTING_FONT_SIZE", 2) ?: 2
        val fontOrdinal = FontSize.values()[fontSize].ordinal
        if (fontOrdinal == 3) {
            binding.edtTitle.setTextSize(0, resources.getDimension(2131165362))
        } else if (fontOrdinal == 4) {
            binding.edtTitle.setTextSize(0, resources.getDimension(2131165368))
        }
        // Creates and stores the shared PrefUtils instance if none exists yet.
        val sharedPrefUtils = PrefUtils.instance ?: PrefUtils(requireContext()).also { PrefUtils.instance = it }
        sharedPrefUtils.prefs?.getInt("KEY_SETTING_SCHEDULED_TIME_INTERVAL", 5)
        // init title history
        context?.let { context ->
            val titleHistoryType = object : TypeToken<ArrayList<TitleHistory>>() {}.type
            val titleHistoryJson = context.applicationContext
                .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
                ?.getString("KEY_LIST_TITLE_HISTORY", "") ?: ""
            val savedHistory: ArrayList<TitleHistory>? = Gson().fromJson(titleHistoryJson, titleHistoryType)
            savedHistory?.takeIf { it.isNotEmpty() }
                ?.apply { sortWith(compareByDescending { it.isPinned }) }
                ?.let { titleHistory = it }
        }
        binding.rvTitleHistory.layoutManager = LinearLayoutManager(requireContext())
        historyTitleAdapter = TitleHistoryAdapter(
            requireContext(),
            historyClickListener,
            historyDeleteListener,
            historyPinListener
        )
        binding.rvTitleHistory.adapter = historyTitleAdapter
        mAddEventViewModel = AddEventViewModel(requireActivity().application)
        templateViewModel = TemplateViewModel(requireActivity().application)

        binding.rvColor.layoutManager = LinearLayoutManager(requireContext(), 0, false)
        // if dont have colorList on cache then get list colorList from color arrays
        val colorListType = object : TypeToken<ArrayList<Int>>() {}.type
        val colorListJson = requireContext().applicationContext
            .getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE)
            ?.getString("KEY_LIST_COLOR", "") ?: ""
        val savedColors: ArrayList<Int>? = Gson().fromJson(colorListJson, colorListType)
        val colors = ArrayList<Int>()
        if (savedColors != null) {
            for (value in savedColors) {
                colors.add(fromColorIndex(value, requireContext()))
            }
        } else {
            val defaultColors = if (requireContext().isDarkPalette()) {
                resources.getIntArray(2130903056).toList() as ArrayList<Int>
            } else {
                resources.getIntArray(2130903057).toList() as ArrayList<Int>
            }
            colors.addAll(defaultColors)
        }
        colorList = colors
        colorSelection.color = colors[0]

        mColorAdapter = ColorAdapter(colorSelection, colorSelectListener, requireContext())
        binding.rvColor.adapter = mColorAdapter
        mColorAdapter.submitColors(colorList, colorSelection)
        mColorAdapter.setDarkTheme(requireContext().isDarkTheme())
        updateColorIndicator()
        // Only EditEvent makes the color line visible again; the template button is hidden by the
        // template branches.
        binding.viewColorLine.visibility = View.INVISIBLE
        binding.btnToTemPlateActivity.visibility = View.VISIBLE

        // Labelled so that AddEvent can leave early. That return also skips the history-template
        // handling and the screen logging at the end of this block.
        run screenSetup@{
            when (eventType) {
                // A color of -1 (opaque white) falls back to one attribute. A color equal to
                // either of two other attributes falls back to a third. Any other color is used as
                // is, replacing the value set just above.
                ScreenType.EditEvent -> {
                    val color = getColorAttr(2130968828, requireContext())
                    binding.viewColorLine.setBackgroundColor(color)
                    // display indicator color
                    if (color == -1) {
                        binding.viewColorLine.setBackgroundColor(getColorAttr(2130968843, requireContext()))
                    } else if (color != getColorAttr(2130968820, requireContext()) &&
                        color != getColorAttr(2130968888, requireContext())
                    ) {
                        binding.viewColorLine.setBackgroundColor(color)
                    } else {
                        binding.viewColorLine.setBackgroundColor(getColorAttr(2130968831, requireContext()))
                    }
                    val defaultTextColor = getColorAttr(2130968843, requireContext())
                    val themePrefUtils = PrefUtils.instance
                        ?: PrefUtils(requireContext()).also { PrefUtils.instance = it }
                    // Theme 12 or dark mode gives white delete and copy labels. Otherwise the
                    // default text color is used, but only when neither it nor the line color is
                    // white.
                    val currentTheme = themePrefUtils.prefs?.getInt("KEY_THEME_SELECTED", 0) ?: 0
                    if (currentTheme != 12) {
                        val themeContext = context
                        if (themeContext == null || !isDarkModeEnabled(null, themeContext)) {
                            if (defaultTextColor != -1 && color != -1) {
                                binding.tvDeleteEvent.setTextColor(defaultTextColor)
                                binding.tvCopyEvent.setTextColor(defaultTextColor)
                            }
                        } else {
                            binding.tvDeleteEvent.setTextColor(-1)
                            binding.tvCopyEvent.setTextColor(-1)
                        }
                    } else {
                        binding.tvDeleteEvent.setTextColor(-1)
                        binding.tvCopyEvent.setTextColor(-1)
                    }
                    binding.viewColorLine.visibility = View.VISIBLE
                    // The all-day adjustment below writes into this same object, so originalEvent
                    // and the isUnchanged baseline hold the hour-based times.
                    val editEvent = arguments?.getParcelable<EventData>("EVENT_EDIT")
                    originalEvent = editEvent
                    // An all-day event opened for editing gets hour-based times. The start takes
                    // the current hour plus one (unless that hour is 23), and the end takes the
                    // start hour plus one (unless that hour is 23). Minutes are kept from the
                    // stored times.
                    if (editEvent != null && editEvent.isAllDay) {
                        // An all-day event gets the current hour when edited
                        val startDate = Calendar.getInstance()
                        val endDate = Calendar.getInstance()
                        val current = Calendar.getInstance()
                        startDate.timeInMillis = editEvent.startTime
                        endDate.timeInMillis = editEvent.endTime
                        startDate.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY))
                        // At 23:xx the start stays at 23 and the end takes hour 23 with no
                        // increment, so both bounds share hour 23 on their stored dates.
                        if (startDate.get(Calendar.HOUR_OF_DAY) != 23) {
                            startDate.add(Calendar.HOUR_OF_DAY, 1)
                        }
                        mStartDateTimePicker = startDate
                        endDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY))
                        if (endDate.get(Calendar.HOUR_OF_DAY) != 23) {
                            endDate.add(Calendar.HOUR_OF_DAY, 1)
                        }
                        mEndDateTimePicker = endDate
                        editEvent.startTime = mStartDateTimePicker.timeInMillis
                        editEvent.endTime = mEndDateTimePicker.timeInMillis
                    }
                    // setUI reads the adjusted times; the color list, selected time and multi-day
                    // state are then refreshed from the event.
                    setUI(originalEvent)
                    originalEvent?.let {
                        colorSelection.color = fromColorIndex(it.color, requireContext())
                    }
                    colorList.remove(colorSelection.color)
                    colorList.add(0, colorSelection.color)
                    mColorAdapter.submitColors(colorList, colorSelection)
                    selectedTimeMillis = mStartDateTimePicker.timeInMillis
                    validateEndDate()
                    val rootView = requireActivity().findViewById<ViewGroup>(android.R.id.content).rootView
                    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                        val visibleFrame = Rect()
                        rootView.getWindowVisibleDisplayFrame(visibleFrame)
                        // The keyboard counts as shown when more than a quarter of the root height
                        // is hidden: with a root of 2000 px and a visible bottom at 1200, 800 >
                        // 500.
                        isKeyboardShown = rootView.height - visibleFrame.bottom > rootView.height / 4
                    }
                    keyboardLayoutListener = layoutListener
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                }
                ScreenType.CopyEvent -> {
                    // setUI fills the form from the copied event, and durationDays is then
                    // measured from the form's dates.
                    val copyEvent = arguments?.getParcelable<EventData>("EVENT_COPY")
                    originalEvent = copyEvent
                    setUI(copyEvent)
                    val startDate = Calendar.getInstance()
                    val endDate = Calendar.getInstance()
                    endDate.timeInMillis = mEndDateTimePicker.timeInMillis
                    startDate.timeInMillis = mStartDateTimePicker.timeInMillis
                    val unit = TimeUnit.DAYS
                    endDate.resetTime()
                    val endTime = endDate.timeInMillis
                    startDate.resetTime()
                    // Both bounds go through resetTime, and the difference is converted to days
                    // with truncation, so Mar 5 22:00 to Mar 7 01:00 gives 2.
                    durationDays = unit.convert(endTime - startDate.timeInMillis, TimeUnit.MILLISECONDS).toInt()
                    validateEndDate()
                }
                ScreenType.AddTemplates -> {
                    // hide auto time
                    binding.apply {
                        llTemplateName.visibility = View.VISIBLE
                        btnToTemPlateActivity.visibility = View.INVISIBLE
                        tvStartDate.visibility = View.GONE
                        tvEndsDate.visibility = View.GONE
                    }
                    // Templates start at 9 o'clock, with minutes left from the earlier
                    // initialisation, and last one hour by default.
                    mStartDateTimePicker.set(Calendar.HOUR_OF_DAY, 9)
                    mEndDateTimePicker = (mStartDateTimePicker.clone() as Calendar).also {
                        it.add(Calendar.HOUR_OF_DAY, 1)
                    }
                    setStartDateTimeText(mStartDateTimePicker.clone() as Calendar)
                    setEndDateTimeText(mEndDateTimePicker.clone() as Calendar)
                    binding.swipeAllDay.isChecked = prefUtils?.let {
                        it.prefs?.getBoolean("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false) ?: false
                    } ?: false
                    // Taken after the all-day switch is set and its listener has loaded default
                    // reminders, so an untouched new template compares equal in handleBack.
                    templateEvent = buildTemplateFromForm()
                    updateRepeatVisibility(clearDays = true)
                }
                ScreenType.EditTemplates -> {
                    val template = arguments?.getParcelable<EventTemplate>("EVENT_TEMPLATE")
                    templateEvent = template
                    setUI(if (template != null) templateToEvent(template) else null)
                    templateEvent?.let {
                        mStartDateTimePicker.timeInMillis = it.startTime
                        setStartDateTimeText(mStartDateTimePicker)
                        mEndDateTimePicker.timeInMillis = it.endTime
                        setEndDateTimeText(mEndDateTimePicker)
                        // hide auto time
                        binding.apply {
                            llTemplateName.visibility = View.VISIBLE
                            btnToTemPlateActivity.visibility = View.INVISIBLE
                            tvStartDate.visibility = View.GONE
                            tvEndsDate.visibility = View.GONE
                        }
                        binding.edtTemplateName.setText(it.templateName)
                    }
                    // Templates never use multi-day picks, so the selection is cleared and repeat
                    // stays available.
                    updateRepeatVisibility(clearDays = true)
                }
                ScreenType.AddEvent -> {
                    // Loads defaults for the switch's initial state; if the switch then flips, its
                    // listener reloads defaults for the other type.
                    loadDefaultReminders()
                    if (isExternalIntent) {
                        // logic for external intent
                        val title = arguments?.getString("title") ?: ""
                        val description = arguments?.getString("description") ?: ""
                        val location = arguments?.getString("eventLocation") ?: ""
                        // -1 means the caller sent no time, so the current default times are kept.
                        val startTime = arguments?.getLong("beginTime", -1L) ?: -1L
                        val endTime = arguments?.getLong("endTime", -1L) ?: -1L
                        val isAllDay = arguments?.getBoolean("allDay", false) ?: false
                        binding.apply {
                            edtTitle.setText(title)
                            edtDescription.setText(description)
                            edtPlace.setText(location)
                            swipeAllDay.isChecked = isAllDay
                        }
                        if (startTime != -1L) {
                            mStartDateTimePicker.timeInMillis = startTime
                            setStartDateTimeText(mStartDateTimePicker)
                        }
                        if (endTime != -1L) {
                            mEndDateTimePicker.timeInMillis = endTime
                            setEndDateTimeText(mEndDateTimePicker)
                        }
                    } else {
                        // logic for internal action
                        binding.swipeAllDay.isChecked = arguments?.getBoolean("IS_ALL_DAY_EXTRAS", false) == true
                        if (!binding.swipeAllDay.isChecked) {
                            binding.swipeAllDay.isChecked = prefUtils?.let {
                                it.prefs?.getBoolean("KEY_SAVE_TURN_ON_ALL_DAY_EVENT", false) ?: false
                            } ?: false
                        }
                    }
                    // Snapshot taken after all defaults are applied, so the unsaved-change check
                    // ignores them.
                    originalEvent = templateToEvent(buildTemplateFromForm())
                    updateRepeatVisibility()
                    if (!saveTitleHistory) {
                        if (!binding.edtTitle.text.isBlank()) {
                            return@screenSetup
                        }
                        // With title history off, the blank title is focused and the keyboard
                        // requested after 500 ms.
                        binding.root.postDelayed({
                            binding.edtTitle.requestFocus()
                            val inputMethodManager = binding.edtTitle.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            inputMethodManager?.showSoftInput(binding.edtTitle, InputMethodManager.SHOW_IMPLICIT)
                        }, 500L)
                    }
                }
                else -> {}
            }

            // Runs after the mode branch and overrides its baseline with EVENT_EXTRAS. The form is
            // then refilled from the history template, whose hours setUI places on the chosen day.
            if (isTemplateHistory) {
                originalEvent = arguments?.getParcelable<EventData>("EVENT_EXTRAS")
                val historyTemplate = arguments?.getParcelable<EventTemplate>("EVENT_HISTORY")
                templateEvent = historyTemplate
                if (historyTemplate != null) {
                    setUI(templateToEvent(historyTemplate))
                }
            }

            EventLogger(requireContext()).logEvent("open_input_event_sc_ft", false)
        }

        // Filled by filterTitleHistory from the title focus and text watchers.
        mAddEventViewModel.filteredHistory.observe(viewLifecycleOwner) {
            historyTitleAdapter.setItems(it)
        }
        // After a saved event, the calendar behind this screen moves to its start before history
        // is saved and the screen closes.
        mAddEventViewModel.eventSaved.observe(viewLifecycleOwner) {
            scrollCalendarTo(mStartDateTimePicker.timeInMillis)
            saveHistoryAndClose()
        }
        mAddEventViewModel.templateSaved.observe(viewLifecycleOwner) {
            saveHistoryAndClose()
        }
        listenThemeChanged { color -> applyTheme(color) }
        // Adds the returned day count to the end date and rechecks multi-day state.
        setFragmentResultListener("${eventType}REQUEST_KEY_LISTEN_MULTI_DAYS") { _, bundle ->
            val days = bundle.getInt("BUNDLE_NUMBER_OF_DAY")
            mEndDateTimePicker.add(Calendar.DAY_OF_MONTH, days)
            setEndDateTimeText(mEndDateTimePicker)
            validateEndDate()
        }
        setFragmentResultListener("${eventType}REQUEST_KEY_LISTEN_COLOR") { _, bundle ->
            val colorResultId = bundle.getInt("RESULT_COLOR_BUNDER")
            colorSelection.color = fromColorIndex(colorResultId, requireContext())
            colorList.remove(colorSelection.color)
            colorList.add(0, colorSelection.color)
            mColorAdapter.submitColors(colorList, colorSelection)
            updateColorIndicator()
            // After the remove and add(0), indexOf always returns 0, so this scrolls to the first
            // chip.
            binding.rvColor.smoothScrollToPosition(colorList.indexOf(colorSelection.color))
        }
        setFragmentResultListener("${eventType}REQUEST_KEY_LISTEN_REPEAT") { _, bundle ->
            val repeatResult = bundle.getString("RESULT_REPEAT_BUNDER", "")
            repeatState.parse(requireContext(), repeatResult)
            binding.tvRepeat.text = repeatState.getLabel(requireContext())
        }
        // A missing or empty selection leaves the current reminders unchanged.
        setFragmentResultListener("${eventType}REQUEST_KEY_FRAGMENT_RESULT") { _, bundle ->
            val selectedItems = bundle.getIntArray("TIME_ALERT_RESULT")
            if (selectedItems != null && selectedItems.isNotEmpty()) {
                reminderList = ArrayList(selectedItems.toList())
                updateReminderText(reminderList)
            }
        }
    }
}
