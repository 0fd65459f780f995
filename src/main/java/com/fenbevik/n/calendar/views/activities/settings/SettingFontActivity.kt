/*
 * Lets the user pick label text size, font style and label text color, and previews each choice on
 * a sample month layout. initRecyclerView builds one flat list: a header row, then one row per
 * enum value, for each of the three groups. Adapter clicks come back through onItemFontSizeClick,
 * which keeps the chosen enum ordinal and restyles the preview by walking the view tree and
 * matching view tags. Picks stay in memory until saveFontSizeAndStylePref writes them, either on
 * back press or from the onboarding Next button. setTheme re-applies the saved prefs and theme
 * colors through applyTheme.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.FontSizeItemType
import com.fenbevik.n.calendar.common.FontStyleEnum
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.TextColorInLabel
import com.fenbevik.n.calendar.common.TextSizeEnum
import com.fenbevik.n.calendar.common.createDialogHasIconApp
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.common.setLayoutDialogCustom
import com.fenbevik.n.calendar.extensions.getDateTimeWithFormat
import com.fenbevik.n.calendar.models.FontSizeModel
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.activities.FinalSettingActivity
import com.fenbevik.n.calendar.views.adapter.FontSizeAdapter
import kotlinx.android.synthetic.main.activity_setting_font.*
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.min

class SettingFontActivity : BaseActivity(), FontSizeAdapter.IFontSizeListener {

    /**
     * Kept so onChangeOrientationOrSizeScreen can re-lay out the welcome dialog while it is
     * showing.
     */
    private var tutorialDialog: Dialog? = null
    /**
     * Scroll distance in pixels over which the Next button backdrop fades; initViews sets it from
     * dp138 before any scroll event can arrive.
     */
    var heightBtnNext = 0
    /**
     * False means the onboarding variant of the screen is active; it also decides whether saving
     * logs the non-tutorial analytics event.
     */
    private var mIsTutorialDone = false
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var mListFontTextSize: ArrayList<FontSizeModel> = arrayListOf()
    private var mLisFontSizeAdapter: FontSizeAdapter? = null
    /**
     * Last text size model picked in the list; null until the first size row is clicked.
     */
    var mFontSizeModel: FontSizeModel? = null
    /**
     * These three hold enum ordinals, not list positions; -1 means untouched, and
     * saveFontSizeAndStylePref skips writing that pref.
     */
    private var mFontSizePosition: Int = -1
    private var mFontStylePosition: Int = -1
    private var mTextColorInLabelPosition: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_font)
        // The adapter must exist before initViews, because initRecyclerView attaches it and hands
        // it the rows.
        mLisFontSizeAdapter = FontSizeAdapter(this, this)
        initViews()
        // Runs after initViews so the onboarding changes override the default view setup.
        checkTutorial()
    }

    private fun checkTutorial() {
        mIsTutorialDone = PrefUtils.getInstance(this).getValue("KEY_TUTORIAL_DONE", false)

        if (!mIsTutorialDone) {
            btnNextFloatingShadow.visibility = View.INVISIBLE
            btnNextFloating.visibility = View.VISIBLE
            btnNext.layoutParams.width = getWidthFollowScreenType()
            tvChangeLater.visibility = View.VISIBLE
            llContentCalendarSecond.visibility = View.GONE
            tvRegular3.visibility = View.VISIBLE
            btnBackCommon.visibility = View.INVISIBLE
            // diff is the distance still left to scroll below the viewport; e.g. last child bottom
            // 2000, viewport height 1500, scrollY 400 gives diff 100.
            netScrollView.setOnScrollChangeListener { v: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
                val viewScroll = v.getChildAt(v.childCount - 1)
                val diff = (viewScroll.bottom - (v.height + v.scrollY))
                changeAlphaButtonNext(diff)
            }
            // Prefs are saved right after FinalSettingActivity is launched; this path logs the
            // tutorial variant of the analytics event.
            btnNext.setOnClickListener {
                startActivity(Intent(this, FinalSettingActivity::class.java))
                saveFontSizeAndStylePref()
                LogEventAnalytics(this).logEventFontSetting(true)
            }
            // The dialog is kept in tutorialDialog; its callback does nothing.
            tutorialDialog = createDialogHasIconApp(getString(R.string.welcome_message)) {

            }
        }
    }

    private fun changeAlphaButtonNext(dy: Int) {
        // The fraction is capped at 1 and scaled to 0.8; e.g. heightBtnNext 400 and dy 100 give
        // 0.25 * 0.8 = 0.2, dy of 400 or more gives 0.8, and dy 0 at the bottom gives a fully
        // transparent backdrop.
        val setAlpha = min(dy, heightBtnNext) * 1f / heightBtnNext * 0.8f
        bgBtnNext.alpha = setAlpha
    }

    override fun onBackPressed() {
        // Saving comes before super, because super finishes the activity and the result must
        // already be set.
        saveFontSizeAndStylePref()
        super.onBackPressed()
    }

    private fun initViews() {
        setLayoutFollowScreenHeight()
        tvTitleCommon.text = getString(R.string.font_style_title)
        heightBtnNext = this.resources.getDimension(R.dimen.dp138).toInt()
        // The sample event times are shown only when the show-time-on-label pref is on.
        if (PrefUtils(this).getValue("KEY_SHOW_TIME_ON_LABEL", false)) {
            val timeFormat = resources.getString(if (PrefUtils.getInstance(this).getValue("KEY_24_HOUR_TIME", false)) R.string.format_time_list_event_24h else R.string.format_time_list_event_12h)
            val calenTime = Calendar.getInstance()
            // Calendar months are zero-based, so 8 is September; the date is a fixed sample, and
            // only the hours 12:00 and 18:00 matter, formatted with the 12h or 24h pattern.
            calenTime.set(1999, 8, 18, 12, 0)
            tvTimeLunch.text = calenTime.timeInMillis.getDateTimeWithFormat(timeFormat, this)

            calenTime.set(1999, 8, 18, 18, 0)
            tvTimeGym.text = calenTime.timeInMillis.getDateTimeWithFormat(timeFormat, this)

            tvTimeLunch.visibility = View.VISIBLE
            tvTimeGym.visibility = View.VISIBLE
        } else {
            tvTimeLunch.visibility = View.GONE
            tvTimeGym.visibility = View.GONE
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        linearLayoutManager = LinearLayoutManager(this)
        rcvFontSize.layoutManager = linearLayoutManager
        rcvFontSize.itemAnimator = null
        // Row order is a text size header and its TextSizeEnum rows, then a font style header and
        // its FontStyleEnum rows, then a text color header and its TextColorInLabel rows; index
        // stores the enum ordinal so a click can map back to values()[index].
        mListFontTextSize.add(FontSizeModel(R.string.text_size_title, typeItem = FontSizeItemType.TypeCategoriesFont))
        TextSizeEnum.values().forEach {
            mListFontTextSize.add(
                    FontSizeModel(it.fontSizeModel.nameFontSizeResource, typeItem = FontSizeItemType.TypeNameTextSize, index = it.ordinal)
            )
        }
        mListFontTextSize.add(FontSizeModel(R.string.font_style_title, typeItem = FontSizeItemType.TypeCategoriesFont))
        FontStyleEnum.values().forEach {
            mListFontTextSize.add(
                    FontSizeModel(it.nameFont, typeItem = FontSizeItemType.TypeNameFontStyle, index = it.ordinal)
            )
        }
        mListFontTextSize.add(FontSizeModel(R.string.text_color, typeItem = FontSizeItemType.TypeCategoriesFont))
        TextColorInLabel.values().forEach {
            mListFontTextSize.add(
                    FontSizeModel(it.nameColor, typeItem = FontSizeItemType.TypeTextColorInLabel, index = it.ordinal, colorTextInLabel = it.color)
            )
        }
        rcvFontSize.adapter = mLisFontSizeAdapter
        mLisFontSizeAdapter?.setListItem(mListFontTextSize)
    }

    /**
     * Reads the saved ordinals, or the defaults, rather than the in-memory picks, so the stored
     * values must be valid ordinals of their enums or the values() lookups throw.
     */
    private fun setCurrentFontSizeAndStyle() {
        val currentTextSizePos = PrefUtils.getInstance(this).getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE)
        val currentTextStylePos = PrefUtils.getInstance(this).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE)
        val currentTextColorInLabelPos = PrefUtils.getInstance(this).getValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE)

        setTextStyle(FontStyleEnum.values()[currentTextStylePos].fontStyleValue, llScreenSettingFont)
        setTextSize(TextSizeEnum.values()[currentTextSizePos].fontSizeModel, llScreenSettingFont)
        setTextColorInLabel(TextColorInLabel.values()[currentTextColorInLabelPos].color, llScreenSettingFont)
        setColorEvent(listColor(TextColorInLabel.values()[currentTextColorInLabelPos].color))
    }

    /**
     * position indexes mListFontTextSize directly; header rows have type TypeCategoriesFont and
     * fall into the empty else branch.
     */
    override fun onItemFontSizeClick(position: Int) {
        val fontSizeModel = mListFontTextSize[position]
        when (fontSizeModel.typeItem) {
            FontSizeItemType.TypeNameTextSize -> {
                fontSizeModel.index?.let {
                    mFontSizePosition = it
                    mFontSizeModel = TextSizeEnum.values()[it].fontSizeModel
                }
                // Applies whatever size model is current; if the row had no index, the previous
                // pick is reapplied.
                mFontSizeModel?.let {
                    setTextSize(it, llScreenSettingFont)
                }
            }
            FontSizeItemType.TypeNameFontStyle -> {
                fontSizeModel.index?.let {
                    mFontStylePosition = it
                    val fontValue = FontStyleEnum.values()[it].fontStyleValue
                    setTextStyle(fontValue, llScreenSettingFont)
                }
            }
            // Changing the label color also swaps the event background palette, so text and
            // backgrounds stay matched.
            FontSizeItemType.TypeTextColorInLabel -> {
                fontSizeModel.index?.let {
                    mTextColorInLabelPosition = it
                    setTextColorInLabel(TextColorInLabel.values()[it].color, llScreenSettingFont)
                    val listColor = listColor(TextColorInLabel.values()[it].color)
                    setColorEvent(listColor)
                }

            }
            else -> {}
        }

    }

    /**
     * Compared as a color value: the default black label color selects list_color, and any other
     * color selects list_color_dark.
     */
    private fun listColor(typePosition: Int): ArrayList<Int> {
        return if (typePosition == TextColorInLabel.BlackDefault.color) resources.getIntArray(
                R.array.list_color).toList() as ArrayList<Int>
        else resources.getIntArray(
                R.array.list_color_dark).toList() as ArrayList<Int>
    }

    /**
     * Uses palette entries 0, 2, 6, 10 and 13, so both color arrays need at least 14 entries.
     */
    private fun setColorEvent(listColor: ArrayList<Int>) {
        ctLunch.setBackgroundColor(listColor[0])
        tvRegular.setBackgroundColor(listColor[13])
        tvRegular2.setBackgroundColor(listColor[13])
        tvMeeting.setBackgroundColor(listColor[10])

        ctGym.setBackgroundColor(listColor[6])
        tvRegular1.setBackgroundColor(listColor[2])
        tvRegular3.setBackgroundColor(listColor[2])
    }

    /**
     * Recurses into nested groups first, then sizes TextViews by tag: day items get dayTitleSize,
     * event titles get eventTitleSize, and time labels get eventTitleSize / 1.6.
     */
    private fun setTextSize(fontSizeModel: FontSizeModel, viewGroup: ViewGroup) {
        val heightTitleDayList = resources.getDimension(fontSizeModel.dayTitleSize ?: 0)
        val textSizeEvent = resources.getDimension(fontSizeModel.eventTitleSize ?: 0)
        viewGroup.children.forEach {
            if (it is ViewGroup) {
                setTextSize(fontSizeModel, it)
            }
            when {
                it.tag == getString(R.string.tag_item) -> {
                    (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightTitleDayList)
                }
                it.tag == getString(R.string.tag_event_title) -> {
                    (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeEvent)
                }
                // e.g. an event title size of 16px gives time labels 10px.
                it.tag == getString(R.string.tag_time_on_label) -> (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeEvent / 1.6f)
            }
        }
    }

    /**
     * Only event titles and time labels are recolored, at every depth of the tree.
     */
    private fun setTextColorInLabel(mTextColorInLabel: Int, viewGroup: ViewGroup) {
        viewGroup.children.forEach {
            if (it is ViewGroup) {
                setTextColorInLabel(mTextColorInLabel, it)
            }
            if (it.tag == getString(R.string.tag_event_title) || it.tag == getString(R.string.tag_time_on_label)) {
                (it as? TextView)?.setTextColor(mTextColorInLabel)
            }
        }
    }

    /**
     * setTypeface(null, style) keeps the default family and applies the style int from
     * FontStyleEnum; the lint check does not see that value as a Typeface constant.
     */
    @SuppressLint("WrongConstant")
    private fun setTextStyle(mFontStyleModel: Int, viewGroup: ViewGroup) {

        viewGroup.children.forEach {
            if (it is ViewGroup) {
                setTextStyle(mFontStyleModel, it)
            }
            if (it.tag == getString(R.string.tag_event_title) || it.tag == getString(R.string.tag_time_on_label)) {
                (it as? TextView)?.setTypeface(null, mFontStyleModel)
            }
        }
    }

    /**
     * Only the groups the user changed are written; RESULT_OK is set either way.
     */
    private fun saveFontSizeAndStylePref() {
        if (mFontSizePosition != -1)
            PrefUtils.getInstance(this).putValue("KEY_SETTING_FONT_SIZE", mFontSizePosition)
        if (mFontStylePosition != -1)
            PrefUtils.getInstance(this).putValue("KEY_SETTING_FONT_STYLE", mFontStylePosition)
        if (mTextColorInLabelPosition != -1)
            PrefUtils.getInstance(this).putValue("KEY_SAVE_TEXT_COLOR_IN_LABEL", mTextColorInLabelPosition)
        setResult(Activity.RESULT_OK)
        // The tutorial path logs its own event from the Next button, so only the regular path logs
        // here.
        if (mIsTutorialDone)
            LogEventAnalytics(this).logEventFontSetting(false)
    }

    /**
     * setTheme can run before setContentView, while the synthetic view lookup is still null; the
     * let skips styling until the layout exists.
     */
    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        llScreenSettingFont?.let {
            it.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
            applyTheme(llScreenSettingFont)
        }
    }

    /**
     * Each recursive call for a nested group repeats the work above the loop, including reloading
     * prefs and refreshing the adapter.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        setCurrentFontSizeAndStyle()
        rcvFontSize.adapter?.notifyDataSetChanged()
        // mutate() gives this view its own drawable state, so changing the stroke and fill does
        // not alter other views that share the same background resource.
        val bgDr = llColorBorder.background.mutate() as GradientDrawable
        bgDr.setStroke(resources.getDimensionPixelSize(R.dimen.dp1), getColorWithAttr(R.attr.colorBorderDateSelected))
        bgDr.setColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        tvChangeLater.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
        rcvFontSize.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
        netScrollView.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
        llFontSetting.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))
        bgBtnNext.setBackgroundColor(getColorWithAttr(R.attr.colorSpace))

        bgTvToday.setColorFilter(getColorWithAttr(R.attr.colorCircleDateNow))
        // Recurses first, then colors each view by its tag; views with no matching tag are left
        // unchanged.
        viewGroup.children.forEach {
            (it as? ViewGroup)?.let {
                applyTheme(it)
            }
            when (it.tag) {
                getString(R.string.tag_item) -> {
                    (it as? TextView)?.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                    (it as? RecyclerView)?.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                }
                getString(R.string.tag_primary) -> it.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
                getString(R.string.tag_color_hint) -> it.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                getString(R.string.tag_event_title) -> (it as? TextView)?.setTextColor(getColorWithAttr(R.attr.colorTitleEvent))
                getString(R.string.tag_background_toolbar) -> it.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundToolBar))
                getString(R.string.tag_icon_toolbar) -> (it as? ImageView)?.setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
                getString(R.string.tag_text_toolbar) -> (it as? TextView)?.setTextColor(getColorWithAttr(R.attr.colorTextToolBar))
                getString(R.string.tag_btn_set_theme) -> {
                    (it as? Button)?.let { bt ->
                        bt.setTextColor(getColorWithAttr(R.attr.colorDateNow))
                        bt.backgroundTintList = ColorStateList.valueOf(getColorWithAttr(R.attr.colorCircleDateNow))
                    }
                }
            }
        }
        // Fixed sample day numbers: 13 uses the today color, and 11 and 18 are shown in red.
        tvNumber13.setTextColor(getColorWithAttr(R.attr.colorDateNow))
        tvNumber11.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
        tvNumber18.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
    }

    /**
     * Re-applies the width of the onboarding Next button and moves the preview again, since both
     * depend on the current screen size.
     */
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        if (!mIsTutorialDone) {
            btnNext.layoutParams.width = getWidthFollowScreenType()
        }
        setLayoutFollowScreenHeight()
        tutorialDialog?.let {
            if (it.isShowing) {
                it.setLayoutDialogCustom()
            }
        }
    }

    // On short screens the month preview moves into the content area above the list
    private fun setLayoutFollowScreenHeight() {
        (layout_month.parent as? ViewGroup)?.let {
            // The preview is detached first, because addView throws if the view still has a
            // parent.
            it.removeView(layout_month)
        }
        val layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Compares the screen height in pixels with dp450 converted to pixels; below it, the list
        // is constrained under the moved preview, otherwise the preview goes into llFontSetting
        // and the list is pinned to the parent top.
        if (resources.displayMetrics.heightPixels + 0f < resources.getDimension(R.dimen.dp450)) {
            layout_content.addView(layout_month)
            layoutParams.topToBottom = layout_month.id
            rcvFontSize.layoutParams = layoutParams
        } else {
            llFontSetting.addView(layout_month)
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            rcvFontSize.layoutParams = layoutParams
        }
    }
}
