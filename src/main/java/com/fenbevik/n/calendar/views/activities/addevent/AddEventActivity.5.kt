package com.fenbevik.n.calendar.views.activities.addevent

import android.app.Dialog
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.ScreenName
import com.fenbevik.n.calendar.common.showDialogDeleteEvent
import com.fenbevik.n.calendar.db.EventEntity
import com.fenbevik.n.calendar.extensions.clearTime
import com.fenbevik.n.calendar.extensions.onClick
import com.fenbevik.n.calendar.models.ColorEvent
import com.fenbevik.n.calendar.models.RepeatEvent
import com.fenbevik.n.calendar.viewmodels.AddEventViewModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.addevent.repeat.RepeatActivity
import java.util.Calendar

class AddEventActivity : BaseActivity(), View.OnFocusChangeListener {
    private var mEventEntity: EventEntity? = null
    private lateinit var mAddEventViewModel: AddEventViewModel

    private var mScreenNameBase: ScreenName? = null

    private lateinit var mStartDateTimePicker: Calendar

    private var time: Long = -1L
    private var dialog: Dialog? = null

    private var mRepeatModel = RepeatEvent()

    private var mColor = ColorEvent()

    private fun setOnClickListeners() {
        findViewById<ImageButton>(R.id.imbCancel)?.onClick {
            findViewById<EditText>(R.id.edtTitle).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelPlace)?.onClick {
            findViewById<EditText>(R.id.edtPlaceLink).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelUrl)?.onClick {
            findViewById<EditText>(R.id.edtUrlLink).setText(null)
        }

        findViewById<ImageButton>(R.id.imbCancelDescription)?.onClick {
            findViewById<EditText>(R.id.edtDescription).setText(null)
        }

        findViewById<ImageView>(R.id.imvNextPlace)?.onClick {
            startActivity(
                mAddEventViewModel.initEventPlaceAndUrl(findViewById<EditText>(R.id.edtPlaceLink).text.toString())
            )
        }

        findViewById<ImageView>(R.id.btnOpenUrlEvent)?.onClick {
            openUrl()
        }

        val llRepeat = findViewById<LinearLayout>(R.id.llRepeat)
        llRepeat.onClick {
            Intent(this, RepeatActivity::class.java).apply {
                // The repeat settings travel as a Gson JSON string, so RepeatActivity must parse
                // the same RepeatEvent shape back.
                putExtra("REPEAT_EVENT_EXTRAS", Gson().toJson(mRepeatModel))
                // The start picker's time is passed through clearTime before it is sent; request
                // code 10 tags the returned result.
                putExtra("REPEAT_TIME_SELECT_EXTRAS", clearTime(mStartDateTimePicker.timeInMillis))
            }.run {
                startActivityForResult(this, 10)
            }
        }

        findViewById<LinearLayout>(R.id.llAlert)?.onClick {
            checkNotificationPermission(NotificationPermissionCallback(this))
        }

        findViewById<TextView>(R.id.tvStartDate)?.onClick {
            // true opens the date picker, false the hour picker; the end fields below follow the
            // same rule.
            showDateTimeStarts(true)
        }

        findViewById<TextView>(R.id.tvStartHour)?.onClick {
            showDateTimeStarts(false)
        }

        findViewById<TextView>(R.id.tvEndsDate)?.onClick {
            showDateTimeEnds(true)
        }

        findViewById<TextView>(R.id.tvEndsHour)?.onClick {
            showDateTimeEnds(false)
        }

        findViewById<ImageButton>(R.id.btn_Color)?.onClick {
            Intent(this, ColorActivity::class.java).run {
                // The cast throws ClassCastException unless ColorEvent implements Parcelable;
                // request code 30 tags the result returned from ColorActivity.
                putExtra("LIST_COLOR_EXTRA", mColor as Parcelable)
                startActivityForResult(this, 30)
            }
        }

        findViewById<ImageView>(R.id.btnDone)?.onClick {
            // A null or unlisted screen name makes Done do nothing; AddEvent and CopyEvent both
            // insert a new row.
            when (mScreenNameBase) {
                ScreenName.AddEvent, ScreenName.CopyEvent -> insertData()

                ScreenName.EditEvent -> updateData()

                ScreenName.AddTemplates -> insertDataTemplate()

                ScreenName.EditTemplates -> updateDataTemplate()
                else -> {}
            }
        }

        findViewById<TextView>(R.id.tvDeleteEvent)?.onClick {
            // Delete does nothing when no event is loaded; the dialog is told whether the event
            // has a non-blank recurrence rule.
            mEventEntity?.run {
                dialog = showDialogDeleteEvent(
                    this@AddEventActivity,
                    !rRule.isNullOrBlank(),
                    DeleteEventCallback(this@AddEventActivity, this)
                )
            }
        }

        findViewById<TextView>(R.id.tvCopyEvent)?.onClick {
            Intent(this, AddEventActivity::class.java).run {
                // The safe cast puts a null extra when there is no event or it is not Parcelable.
                putExtra("EVENT_COPY", mEventEntity as? Parcelable)
                putExtra("GO_TO_SCREEN_NAME", ScreenName.CopyEvent.name)
                // CLEAR_TOP closes activities above an existing instance of this screen in the
                // task instead of stacking another copy on top.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(this)
            }
        }

        findViewById<ImageView>(R.id.btnToTemPlateActivity)?.onClick {
            Intent(this, TemplatesHistoryActivity::class.java).run {
                // Stays -1L while no time has been assigned.
                putExtra("TIME_ADD_EVENT_EXTRAS", time)
                putExtra("GO_TO_SCREEN_NAME", mScreenNameBase?.name)
                // This cast throws if the event is non-null but not Parcelable; a null event
                // passes as null.
                putExtra("EVENT_EXTRAS", mEventEntity as Parcelable?)
                startActivityForResult(this, 40)
            }
        }

        findViewById<EditText>(R.id.edtTitle)?.onClick {
            // Search the title history only while the history list is hidden and a title is typed
            val rvTitleHistory = findViewById<RecyclerView>(R.id.rvTitleHistory)
            val edtTitle = findViewById<EditText>(R.id.edtTitle)
            if (rvTitleHistory.visibility != View.VISIBLE && edtTitle.text.isNotEmpty()) {
                mAddEventViewModel.searchTitleHistory(
                    edtTitle.text.toString(),
                    getListTitleHistory()
                )
            }
        }
    }

}
