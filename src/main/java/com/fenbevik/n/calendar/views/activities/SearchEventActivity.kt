/*
 * Runs the event search screen. Typed text goes to SearchEventViewModel, whose observed result
 * list fills EventsSearchAdapter and scrolls it toward the current day. initViews must build the
 * view model before initObserves subscribes, or nothing is observed. Tapping a result opens
 * AddEventActivity with that event. Submitting empty text lists events with no title, and later
 * resumes repeat whichever search matches the current text.
 */
package com.fenbevik.n.calendar.views.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.hideKeyboard
import com.fenbevik.n.calendar.extensions.showKeyboard
import com.fenbevik.n.calendar.viewmodels.SearchEventViewModel
import com.fenbevik.n.calendar.views.activities.addevent.AddEventActivity
import com.fenbevik.n.calendar.views.adapter.EventsSearchAdapter
import kotlinx.android.synthetic.main.activity_search_event.*

class SearchEventActivity : BaseActivity() {

    private var mEventsSearchAdapter: EventsSearchAdapter? = null
    private var mSearchEventViewModel: SearchEventViewModel? = null
    // Stays false until the first onResume, so that resume does not run a search.
    private var isStartFirst = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_event)

        initViews()
        // Must follow initViews, because mSearchEventViewModel is still null before it and the let
        // block would skip registering the observer.
        initObserves()
    }

    private fun initObserves() {
        mSearchEventViewModel?.let { viewModel ->
            viewModel.listEventHandle?.observe(this) { listEvents ->
                findViewById<TextView>(R.id.tvNothingFound).visibility = if (listEvents.isEmpty()) View.VISIBLE else View.GONE
                mEventsSearchAdapter?.setListEvent(listEvents)
                // Falls back to -1 when the adapter is null, and the check below then skips the
                // scroll.
                val pos = mEventsSearchAdapter?.getPositionCurrentDay(this) ?: -1
                if (pos >= 0) {
                    rcvEventsSearch.scrollToPosition(pos)
                }
            }
        }
    }

    private fun initViews() {
        ivBackSearch.setOnClickListener {
            closeKeyboard()
            // Going back is delayed 300 ms after the keyboard is asked to hide.
            Handler(Looper.getMainLooper()).postDelayed({
                onBackPressed()
            }, 300)
        }
        mEventsSearchAdapter = EventsSearchAdapter() {
            onEventClickItem(it)
        }
        mSearchEventViewModel = SearchEventViewModel(application, this)

        rcvEventsSearch.adapter = mEventsSearchAdapter

        // Waits 500 ms after the field is posted before focusing it and opening the keyboard.
        etSearchEvent?.postDelayed({
            etSearchEvent?.requestFocus()
            etSearchEvent?.let {
                it.showKeyboard()
            }
        }, 500)

        etSearchEvent.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every edit runs a new search, so each typed character queries the view model again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setHintEditTextSearch()
                searchEvents(s.toString())
            }
        })

        etSearchEvent.setOnClickListener {
            etSearchEvent.isCursorVisible = true
        }

        ivRemoveTextSearch.setOnClickListener {
            etSearchEvent.setText("")
            closeKeyboard()
        }

        etSearchEvent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val searchString = etSearchEvent.text
                // An empty search lists the events that have no title
                if (searchString.isEmpty()) {
                    // The clear button shows even with no text, and the blanked hint comes back on
                    // the next text change because setHintEditTextSearch refills only an empty
                    // hint.
                    findViewById<ImageView>(R.id.ivRemoveTextSearch).visibility = View.VISIBLE
                    etSearchEvent.hint = ""
                    mSearchEventViewModel?.searchEventsNoTitleFromDB()
                }
                closeKeyboard()
            }
            // Returning true consumes every editor action, not just search.
            true
        }
    }

    private fun setHintEditTextSearch() {
        if (etSearchEvent.hint.isEmpty()) {
            etSearchEvent.hint = resources.getString(R.string.title_location_etc)
        }
    }

    private fun closeKeyboard() {
        etSearchEvent.isCursorVisible = false
        etSearchEvent.hideKeyboard()
    }

    private fun onEventClickItem(event: EventEntity) {
        val intent = Intent(this, AddEventActivity::class.java)
        // Passes the event under "EVENT_EDIT" with a screen name of "EditEvent" for
        // AddEventActivity to read.
        intent.putExtra("GO_TO_SCREEN_NAME", "EditEvent")
        intent.putExtra("EVENT_EDIT", event)
        startActivity(intent)
    }

    private fun searchEvents(strSearch: String) {
        // Empty text clears the list locally without querying and hides both the empty-result
        // label and the clear button.
        if (strSearch.isEmpty()) {
            mEventsSearchAdapter?.setListEvent(emptyList())
            tvNothingFound.visibility = View.GONE
            ivRemoveTextSearch.visibility = View.GONE
        } else {
            mSearchEventViewModel?.searchEventsFromDB(strSearch)
            ivRemoveTextSearch.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume only marks the screen as started; later ones refresh the results
        if (!isStartFirst) {
            isStartFirst = true
        } else {
            val strSearch = etSearchEvent.text
            // Matches the empty-submit path, so returning to an empty field shows events without
            // titles again.
            if (strSearch.isEmpty()) {
                mSearchEventViewModel?.searchEventsNoTitleFromDB()
            } else {
                searchEvents(etSearchEvent.text.toString())
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // The first visible row is read before the delay, while the old layout still holds it; a
        // missing LinearLayoutManager gives null and the scroll falls back to position 0.
        val firstPositionVisibleItem = (rcvEventsSearch.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        Handler(Looper.getMainLooper()).postDelayed({
            // Setting the adapter again after 100 ms rebinds its rows for the new size before
            // scrolling back to the saved row.
            rcvEventsSearch?.adapter = mEventsSearchAdapter
            rcvEventsSearch?.scrollToPosition(firstPositionVisibleItem ?: 0)
        }, 100)
    }
}
