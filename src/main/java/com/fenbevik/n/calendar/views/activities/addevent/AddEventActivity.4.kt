package com.fenbevik.n.calendar.views.activities.addevent

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.HistoryTitleAdapter

/**
 * Acts as the focus listener for its own fields; focusTitle decides whether an empty title shows
 * the title history list.
 */
class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {

    private lateinit var historyTitleAdapter: HistoryTitleAdapter
    private lateinit var mAddEventViewModel: AddEventViewModel
    /**
     * When false, the next delayed title check skips one history search and then sets this back to
     * true.
     */
    private var shouldSearchTitleHistory: Boolean = true
    private var focusTitle = false

    private fun initTextWatchers() {
        findViewById<EditText>(R.id.edtTitle).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce the title history search while the user is typing
                Handler().postDelayed({
                    // Reads the field's text when the delayed check runs, not the Editable passed
                    // in, so the check uses the latest text. Every keystroke posts its own check
                    // 300 ms later.
                    if (findViewById<EditText>(R.id.edtTitle).text.isNotEmpty()) {
                        if (shouldSearchTitleHistory) {
                            mAddEventViewModel.searchTitleHistory(
                                findViewById<EditText>(R.id.edtTitle).text.toString(),
                                listTitleHistory
                            )
                        } else {
                            // Only one search is skipped; later edits search again.
                            shouldSearchTitleHistory = true
                        }
                    } else {
                        // An empty title shows the saved history in place of the main form, but
                        // only if history exists and the title has focus. Otherwise the form stays
                        // visible and the list is hidden.
                        if (listTitleHistory.isNotEmpty() && focusTitle) {
                            historyTitleAdapter.setList(listTitleHistory)
                            findViewById<LinearLayout>(R.id.llAll).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                        }
                    }
                }, 300)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setDateTimeFormat(s.toString())
                // Whitespace-only text counts as empty, so the clear button stays hidden.
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancel).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancel).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<EditText>(R.id.edtPlaceLink).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelPlace).visibility = View.GONE
                    findViewById<ImageView>(R.id.imvNextPlace).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelPlace).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imvNextPlace).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<EditText>(R.id.edtUrlLink).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelUrl).visibility = View.GONE
                    findViewById<ImageView>(R.id.btnOpenUrlEvent).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelUrl).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btnOpenUrlEvent).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<EditText>(R.id.edtDescription).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    findViewById<ImageButton>(R.id.imbCancelDescription).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.imbCancelDescription).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // Lets the focused note field scroll inside the outer ScrollView
        findViewById<EditText>(R.id.edtNote).setOnTouchListener { v, event ->
            if (findViewById<EditText>(R.id.edtNote).hasFocus()) {
                // Stops the outer ScrollView from taking the gesture while the note field has
                // focus, so the note can scroll its own text.
                v?.parent?.requestDisallowInterceptTouchEvent(true)
                when (event?.action) {
                    MotionEvent.ACTION_SCROLL -> {
                        v?.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            // Returns false so the EditText still handles the touch itself.
            false
        }
        findViewById<ScrollView>(R.id.svLayout).setOnTouchListener { _, event ->
            if (event != null) {
                // A touch-down anywhere in the form drops focus from every field and closes the
                // title history list. Returning false lets the ScrollView still scroll.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    clearFocusEditText()
                    if (findViewById<LinearLayout>(R.id.llAll).visibility == View.GONE) {
                        findViewById<LinearLayout>(R.id.llAll).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvTitleHistory).visibility = View.GONE
                    }
                }
            }
            false
        }
    }

    /**
     * Clears focus from all five text fields.
     */
    private fun clearFocusEditText() {
        findViewById<EditText>(R.id.edtTitle).clearFocus()
        findViewById<EditText>(R.id.edtPlaceLink).clearFocus()
        findViewById<EditText>(R.id.edtNote).clearFocus()
        findViewById<EditText>(R.id.edtUrlLink).clearFocus()
        findViewById<EditText>(R.id.edtDescription).clearFocus()
    }

}
