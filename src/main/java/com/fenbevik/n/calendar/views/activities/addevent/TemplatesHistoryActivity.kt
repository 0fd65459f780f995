/*
 * Shows saved event entries in two tabs, templates and history, both split from one LiveData list
 * in AddEventViewModel. Tapping an entry either builds an event on the passed-in day, hands it to
 * the view model and closes the screen, or opens AddEventActivity with the entry. Edit and sort
 * modes are toggled by checkEdit and checkSort, and both clear daySelected so taps open the editor
 * instead. Sort mode works on a copy, tempListEventTemplate, which replaces the live list on
 * refreshes. The chosen tab is kept in PrefUtils under KEY_TEMPLATES_HISTORY.
 */
package com.fenbevik.n.calendar.views.activities.addevent

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.HandlerReminder
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.db.TemplatesHistoryEntity
import com.fenbevik.n.calendar.extensions.getInstanceCalendar
import com.fenbevik.n.calendar.extensions.setColor
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.TemplatesHistoryAdapter
import kotlinx.android.synthetic.main.activity_templates_history.*
import java.util.Calendar

class TemplatesHistoryActivity : BaseActivity(), View.OnClickListener {
    lateinit var mTemplatesHistoryAdapter: TemplatesHistoryAdapter
    lateinit var mAddEventViewModel: AddEventViewModel
    /**
     * Passed on unchanged to AddEventActivity on a normal tap; when the extra is absent, calling
     * toString on the null value stores the text "null".
     */
    var screenNameString=""
    var event: EventEntity? = null
    /**
     * Target day in millis for direct insertion; -1 means no target, so taps open
     * AddEventActivity. It is copied from dateTime in initView and restored whenever edit or sort
     * mode is left.
     */
    private var daySelected = -1L
    private var dateTime = -1L
    private var time = -1L
    /**
     * Set only in the direct-insert branch of onItemClick; the mLastIdEvent observer reads it to
     * rebuild the event for its reminder, so that observer relies on this branch having run first.
     */
    lateinit var mTemplatesHistoryEntity: TemplatesHistoryEntity
    private var mListEventHistory = ArrayList<TemplatesHistoryEntity>()
    private var mListEventTemplates = ArrayList<TemplatesHistoryEntity>()
    /**
     * Snapshot of the templates taken when sort mode starts; while non-empty it replaces
     * mListEventTemplates on every refresh. It is cleared by the sort button and by adding a
     * template, and swiped items are removed from it.
     */
    private var tempListEventTemplate = ArrayList<TemplatesHistoryEntity>()
    /**
     * Becomes true when a tapped entry ends on a different day of month than it starts;
     * setDateNewEvent then moves the end one day later.
     */
    private var isDifferent = false
    var checkEdit = false
    var checkSort = false
    var screenName = SCREEN_TEMPLATES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_templates_history)
        time = intent.getLongExtra("TIME_ADD_EVENT_EXTRAS", -1L)
        mAddEventViewModel = AddEventViewModel(application)
        dateTime = intent.getLongExtra("DAY_SELECTED_TEMPLATE_HISTORY_EXTRAS", -1L)
        screenNameString=(intent.getStringExtra("GO_TO_SCREEN_NAME") as String?).toString()
        event = intent.getParcelableExtra("EVENT_EXTRAS")
        // Observers are registered before the adapter exists, which works because LiveData only
        // delivers once the activity is started, after onCreate has finished.
        registerObserve()
        initView()
        initOnClickListener()
        // Must run after initView, because backgroundTemplate and backgroundHistory use
        // mTemplatesHistoryAdapter.
        setTheme()
    }

    private fun setTheme(){
        llToolBarTemplateHistory.setBackgroundColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundToolBar))
        ctl_templateHistory.setBackgroundColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorSpace))
        imbBack.setColorFilter(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorIconToolBar))
        llTemplateHistoryBackground.background.setColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundTemplateHistory))
        // Restores the last tab chosen in onClick, defaulting to templates.
        screenName = PrefUtils(this).getValue("KEY_TEMPLATES_HISTORY",SCREEN_TEMPLATES)
        if (screenName == SCREEN_TEMPLATES) {
            backgroundTemplate()
        } else {
            backgroundHistory()
        }
    }
    private fun registerObserve() {
        mAddEventViewModel.mListTemplatesHistoryLiveData.observe(this, Observer {
            mListEventHistory.clear()
            mListEventTemplates.clear()
            // Templates keep the order they arrive in, while history entries are each inserted at
            // index 0, so history A, B, C arriving in that order is shown as C, B, A.
            it.forEach { event ->
                if (event.isTemplate) {
                    mListEventTemplates.add(event)
                } else {
                    mListEventHistory.add(0, event)
                }
            }
            setView()
        })

        // Fires with the id of the inserted event and schedules its reminder from the stored
        // entity.
        mAddEventViewModel.mLastIdEvent.observe(this, Observer { id ->
            val newEvent = newEvent(mTemplatesHistoryEntity)
            HandlerReminder(this).createReminderNew(newEvent, id)
        })
    }

    private fun initView() {
        daySelected = dateTime
        rvTemplateHistory.layoutManager = LinearLayoutManager(this)
        mTemplatesHistoryAdapter =
            TemplatesHistoryAdapter(this, onItemSwipe, onItemClick, updateSort, onAddTemplateClick)
        // screenName is still its default here; setTheme reads the saved tab afterwards and sets
        // this flag again.
        mTemplatesHistoryAdapter.isAddTemplate = screenName == SCREEN_TEMPLATES
        rvTemplateHistory.adapter = mTemplatesHistoryAdapter
        ItemTouchHelper(simpleCallback).attachToRecyclerView(rvTemplateHistory)
    }

    private fun screenHistory() {
        tvSort.visibility=View.INVISIBLE
        tvEdit.visibility=View.INVISIBLE
        llButton.visibility=View.GONE
        viewImgBack.visibility=View.GONE
        mTemplatesHistoryAdapter.isAddTemplate = false
        mTemplatesHistoryAdapter.setList(mListEventHistory, screenName)
    }
    private fun screenTemplates(){
        tvSort.visibility=View.VISIBLE
        tvEdit.visibility=View.VISIBLE
        llButton.visibility=View.VISIBLE
        viewImgBack.visibility=View.VISIBLE
        mTemplatesHistoryAdapter.isAddTemplate = true
        // Keeps the order from an unfinished sort session when coming back to the templates tab.
        if (tempListEventTemplate.isNotEmpty()) {
            mListEventTemplates = tempListEventTemplate.clone() as ArrayList<TemplatesHistoryEntity>
        }
        mTemplatesHistoryAdapter.setList(mListEventTemplates, screenName)
    }

    private val simpleCallback =
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            override fun isLongPressDragEnabled(): Boolean {
                // Long-press dragging works only while sort mode is on.
                return if (!checkSort)
                    false
                else
                    super.isLongPressDragEnabled()
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Rows of different view types can't be swapped.
                if (viewHolder.itemViewType != target.itemViewType) {
                    return false
                }
                if (checkSort) {
                    mTemplatesHistoryAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
                }
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }

    /**
     * Removing the entry from the snapshot keeps a later refresh from restoring it, while the view
     * model deletes it by id.
     */
    private val onItemSwipe: (TemplatesHistoryEntity) -> Unit = {
        tempListEventTemplate.remove(it)
        mAddEventViewModel.deleteTemplatesHistory(it.id)
    }

    private val onItemClick: (TemplatesHistoryEntity) -> Unit = {
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()
        if (daySelected != -1L) {
            startTime.timeInMillis = it.startTime
            endTime.timeInMillis = it.endTime
            // Keeps the time of day and moves it to daySelected. Example: start 23:00 on day N,
            // end 01:00 on day N+1 and target day T give start 23:00 on T and end 01:00 on T+1.
            // The start is moved before isDifferent is checked, and the check compares the
            // original calendars. The tapped entity itself is changed in place.
            it.startTime = setDateNewEvent(startTime.timeInMillis).timeInMillis
            if (endTime.get(Calendar.DATE) != startTime.get(Calendar.DATE))
                isDifferent = true
            it.endTime = setDateNewEvent(endTime.timeInMillis).timeInMillis
            mTemplatesHistoryEntity = it
            insertData(it)
        } else {
            val intent = Intent(this, AddEventActivity::class.java)
            // In edit mode the entry is opened as a template, and setViewEditTemplate flips edit
            // mode off, since checkEdit is true here.
            if (checkEdit) {
                intent.putExtra("EVENT_TEMPLATE", it)
                intent.putExtra("GO_TO_SCREEN_NAME","EditTemplates")
                setViewEditTemplate()
            } else {
                intent.putExtra("EVENT_HISTORY", it)
                intent.putExtra("GO_TO_SCREEN_NAME", screenNameString)
                intent.putExtra("IS_SCREEN_EVENT_TEMPLATE_HISTORY_EXTRAS", true)
                intent.putExtra("TIME_ADD_EVENT_EXTRAS", time)
                intent.putExtra("EVENT_EXTRAS", event)
                // CLEAR_TOP closes any activities above an existing AddEventActivity in the task
                // instead of stacking a new one.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
        }
    }

    /**
     * Called by the adapter after a drag to save the new position for each entry id.
     */
    private val updateSort: (Int, Long) -> Unit = { position, id ->
        mAddEventViewModel.updateSortTemplates(position, id)
    }
    private val onAddTemplateClick: () -> Unit = {
        backgroundTemplate()
        tempListEventTemplate.clear()
        val intent = Intent(this, AddEventActivity::class.java)
        intent.putExtra("GO_TO_SCREEN_NAME", "AddTemplates")
        startActivity(intent)
        isSortAndEdit(true)
        setView()
        LogEventAnalytics(this).logEvent("open_input_template_sc_ft")
    }

    private fun insertData(it: TemplatesHistoryEntity) {
        // The screen closes right after the event is handed to the view model.
        mAddEventViewModel.insertNewEvent(newEvent(it))
        onBackPressed()
    }

    /**
     * Copies the entry's fields into a new EventEntity; the entry's id is not passed.
     */
    private fun newEvent(templatesHistoryEntity: TemplatesHistoryEntity) = EventEntity(
        templatesHistoryEntity.title,
        templatesHistoryEntity.color,
        templatesHistoryEntity.allDay,
        templatesHistoryEntity.startTime,
        templatesHistoryEntity.endTime,
        templatesHistoryEntity.rRule,
        templatesHistoryEntity.alert,
        templatesHistoryEntity.urlEvent,
        templatesHistoryEntity.place,
        templatesHistoryEntity.note
    )

    // Moves the given time onto the selected day, one day later if the event spans two days
    private fun setDateNewEvent(time: Long): Calendar {
        // Setting DATE from the target day's own fields keeps the result valid, and add rolls into
        // the next month or year when the target is the last day of one.
        val dat = daySelected.getInstanceCalendar()
        val newTime = Calendar.getInstance()
        newTime.timeInMillis = time
        newTime.set(Calendar.YEAR, dat.get(Calendar.YEAR))
        newTime.set(Calendar.MONTH, dat.get(Calendar.MONTH))
        newTime.set(Calendar.DATE, dat.get(Calendar.DATE))
        if (isDifferent) {
            newTime.add(Calendar.DATE, 1)
        }
        return newTime
    }

    private fun initOnClickListener() {
        imbBack.setOnClickListener(this)
        tvTemplates.setOnClickListener(this)
        tvHistory.setOnClickListener(this)
        tvEdit.setOnClickListener(this)
        tvSort.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            imbBack -> {
                onBackPressed()
            }

            // backgroundTemplate and backgroundHistory update screenName first, so the saved value
            // is the tab just chosen.
            tvTemplates -> {
                backgroundTemplate()
                PrefUtils(this).putValue("KEY_TEMPLATES_HISTORY", screenName)
            }

            tvHistory -> {
                backgroundHistory()
                PrefUtils(this).putValue("KEY_TEMPLATES_HISTORY", screenName)
            }

            tvEdit -> {
                setViewEditTemplate()
            }

            tvSort -> {
                // Clearing the snapshot on both entering and leaving sort mode means entering
                // copies the current list, and leaving lets refreshes use the view model's order
                // again.
                tempListEventTemplate.clear()
                mTemplatesHistoryAdapter.resetIndex()
                setViewSortTemplate()
            }
        }
    }

    /**
     * isSortAndEdit(true) sets both flags and then toggles each one, so both modes end up off,
     * labels are restored and daySelected goes back to dateTime.
     */
    private fun backgroundTemplate() {
        setBackGroundTemplates()
        screenName = SCREEN_TEMPLATES
        screenTemplates()
        isSortAndEdit(true)
        setView()
    }

    private fun backgroundHistory() {
        setBackGroundHistory()
        screenName = SCREEN_HISTORY
        screenHistory()
        // Flags are cleared directly without the toggles because the edit and sort buttons are
        // hidden on this tab.
        checkEdit = false
        checkSort = false
        mTemplatesHistoryAdapter.setSortTemplate(checkSort)
    }

    private fun setBackGroundTemplates() {
        tvTemplates.background.setColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundSwitchButton))
        tvTemplates.setTextColor(
            this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSwitchButton)
        )
        tvHistory.background.setColor( Color.TRANSPARENT)
        tvHistory.setTextColor(
            this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundSwitchButton)
        )
    }

    private fun setBackGroundHistory() {
        tvHistory.background.setColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundSwitchButton))
        tvHistory.setTextColor(
            this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSwitchButton)
        )
        tvTemplates.background.setColor(Color.TRANSPARENT)
        tvTemplates.setTextColor(
            this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorBackgroundSwitchButton)
        )
    }

    /**
     * Each call flips edit mode. Entering it disables sort and clears daySelected so taps open the
     * editor; leaving it restores both.
     */
    private fun setViewEditTemplate() {
        if (!checkEdit) {
            tvEdit.text = getString(R.string.done)
            tvSort.isEnabled = false
            tvSort.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSortEditTemplateHistory))
            checkEdit = true
            daySelected = -1L
        } else {
            tvEdit.text = getString(R.string.edit_title)
            tvSort.isEnabled = true
            tvSort.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorIconToolBar))
            checkEdit = false
            daySelected = dateTime
        }
        mTemplatesHistoryAdapter.setEditTemplate(checkEdit)
    }

    private fun setViewSortTemplate() {
        // Entering sort mode copies the templates only when no snapshot exists, so an unfinished
        // ordering is kept.
        if (!checkSort) {
            tvSort.text = getString(R.string.done)
            tvEdit.isEnabled = false
            tvEdit.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSortEditTemplateHistory))
            checkSort = true
            daySelected = -1L
            if (tempListEventTemplate.isEmpty())
                tempListEventTemplate = mListEventTemplates.clone() as ArrayList<TemplatesHistoryEntity>
        } else {
            tvSort.text = getString(R.string.sort_title)
            tvEdit.isEnabled = true
            tvEdit.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorIconToolBar))
            checkSort = false
            daySelected = dateTime
        }
        mTemplatesHistoryAdapter.setSortTemplate(checkSort)
    }

    /**
     * Flags are set to the opposite of the state wanted, because the two toggles flip them: true
     * ends with both modes off, and false ends with both on.
     */
    private fun isSortAndEdit(it: Boolean) {
        checkEdit = it
        checkSort = it
        setViewEditTemplate()
        setViewSortTemplate()
    }

    private fun setView() {
        if (screenName == SCREEN_HISTORY) {
            mTemplatesHistoryAdapter.setList(mListEventHistory, screenName)
        } else {
            if (tempListEventTemplate.isNotEmpty()) {
                mListEventTemplates = tempListEventTemplate.clone() as ArrayList<TemplatesHistoryEntity>
            }
            mTemplatesHistoryAdapter.setList(mListEventTemplates, screenName)
            // Sort and edit are enabled only when templates exist and neither mode is active. An
            // empty list disables them; a non-empty list while a mode is active leaves their state
            // unchanged.
            if (mListEventTemplates.size != 0 && !checkSort && !checkEdit) {
                tvSort.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorIconToolBar))
                tvEdit.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorIconToolBar))
                tvSort.isEnabled = true
                tvEdit.isEnabled = true
                tvViewSpace.visibility=View.VISIBLE
            } else if (mListEventTemplates.size == 0) {
                tvSort.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSortEditTemplateHistory))
                tvEdit.setTextColor(this@TemplatesHistoryActivity.getColorWithAttr(R.attr.colorTextSortEditTemplateHistory))
                tvViewSpace.visibility=View.GONE
                tvSort.isEnabled = false
                tvEdit.isEnabled = false
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Setting the adapter again after 200 ms makes the RecyclerView rebuild its rows for the
        // new size.
        rvTemplateHistory.postDelayed({
            rvTemplateHistory.adapter = mTemplatesHistoryAdapter
        }, 200)
    }

    companion object {
        /**
         * Values only need to be distinct, since they are compared to screenName and saved in
         * PrefUtils.
         */
        const val SCREEN_TEMPLATES = 100
        const val SCREEN_HISTORY = 200
    }

}
