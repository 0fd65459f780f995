/*
 * Shows the RepeatRepeat passed in the intent as a list through RepeatRepeatAdapter. When the user
 * goes back, it returns the same object under the same extra key.
 */
package com.fenbevik.n.calendar.views.activities.addevent.repeat

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.models.RepeatRepeat
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.RepeatRepeatAdapter

class RepeatRepeatActivity : BaseActivity() {
    /**
     * This is null when the intent lacks the extra. In that case no adapter is attached and null
     * is sent back.
     */
    var mRepeat: RepeatRepeat? = null
    /**
     * Only set when mRepeat is present.
     */
    private lateinit var mRepeatRepeatAdapter: RepeatRepeatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_repeat)
        findViewById<TextView>(R.id.tvTitleCommon).text = getString(R.string.repeat_repeat_title)
        mRepeat = intent.getParcelableExtra("REPEAT_REPEAT_EXTRAS")

        initViews()
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.rvTimeRepeat).layoutManager = LinearLayoutManager(this)
        mRepeat?.let {
            mRepeatRepeatAdapter = RepeatRepeatAdapter(this, it)
            findViewById<RecyclerView>(R.id.rvTimeRepeat).adapter = mRepeatRepeatAdapter
        }
    }

    /**
     * Returns the very instance given to the adapter, not a fresh value read back from it.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("REPEAT_REPEAT_EXTRAS", mRepeat)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }
}
