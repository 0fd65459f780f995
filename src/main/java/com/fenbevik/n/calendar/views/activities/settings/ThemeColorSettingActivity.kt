/*
 * Lets the user browse the app's themes in a ViewPager of preview images, watch the screen
 * recolour live and save one. The saved index is read in initView, so it must run before
 * initAdapter and initDotLayouts, which both depend on mCurrentTheme. Paging fires onPageScrolled,
 * which moves the active dot, updates mCurrentTheme and calls the overridden setTheme. setTheme
 * applies the style and walks the layout, recolouring views by their tag. The confirm button
 * stores the index under "KEY_THEME_SELECTED" and closes the screen.
 */
package com.fenbevik.n.calendar.views.activities.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getCurrentLocale
import com.fenbevik.n.calendar.common.getDrawableWithName
import com.fenbevik.n.calendar.common.getWidthFollowScreenType
import com.fenbevik.n.calendar.common.isNightTheme
import com.fenbevik.n.calendar.common.setDefaultNightMode
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.LogEventAnalytics
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.extensions.ARRAY_NAME_THEME
import com.fenbevik.n.calendar.extensions.ARRAY_THEME
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ThemeColorAdapter

class ThemeColorSettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Style resource last accepted by setTheme; applyThemeColor compares it with
     * ThemeMonotoneBlack to choose between the two background branches.
     */
    private var themeID: Int? = null
    /**
     * Preview drawables, one per ARRAY_THEME entry and in the same order, so a pager position
     * modulo this size maps directly to a theme index.
     */
    private var mArrImage = arrayListOf<Int>()
    /**
     * Index into ARRAY_THEME, not a style id; the ThemeSimpleBlack index is only the fallback when
     * no saved preference exists.
     */
    private var mCurrentTheme = ARRAY_THEME.indexOf(R.style.ThemeSimpleBlack)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_color_setting)
        initView()
        initListener()
        initAdapter()
        initDotLayouts()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.img_nextTheme).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_backTheme).setOnClickListener(this)
        findViewById<CardView>(R.id.btnChangeTheme).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_backSettingTheme).setOnClickListener(this)
    }

    private fun initView() {
        // Uses the same key that onClick writes when the user confirms, so reopening the screen
        // starts on the saved theme.
        mCurrentTheme = PrefUtils.getInstance(this).getValue("KEY_THEME_SELECTED", mCurrentTheme)
        findViewById<ImageView>(R.id.img_backSettingTheme).setColorFilter(getColorWithAttr(R.attr.colorIconToolBar))
        findViewById<ImageView>(R.id.img_backTheme).setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
        findViewById<ImageView>(R.id.img_nextTheme).setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))

        LogEventAnalytics(this).logEvent("open_change_theme_sc_ft")
        findViewById<CardView>(R.id.btnChangeTheme).layoutParams.width = getWidthFollowScreenType()
    }

    private fun initDotLayouts() {
        // Adds one dot per theme, in theme order, so child index i of llDots always corresponds to
        // theme index i.
        for (i in ARRAY_THEME.indices) {
            val dot = createDot(
                findViewById<LinearLayout>(R.id.llDots).context,
               if(i == mCurrentTheme) R.color.colorDotActive else R.color.colorDotInActive
            )
            findViewById<LinearLayout>(R.id.llDots).addView(dot)
        }
    }

    private fun createDot(context: Context, color: Int): View {
        val dot = View(context)

        // Each dot is a 6dp square with 4dp horizontal and 2dp vertical margins; the oval
        // background makes it round.
        val params = ViewGroup.MarginLayoutParams(
            resources.getDimension(R.dimen.dp6).toInt(),
            resources.getDimension(R.dimen.dp6).toInt()
        ).apply {
            setMargins(
                resources.getDimension(R.dimen.dp4).toInt(),
                resources.getDimension(R.dimen.dp2).toInt(),
                resources.getDimension(R.dimen.dp4).toInt(),
                resources.getDimension(R.dimen.dp2).toInt()
            )
        }
        dot.layoutParams = params

        val shape = ShapeDrawable(OvalShape())
        shape.setTint(ContextCompat.getColor(this, color))
        dot.background = shape

        return dot
    }

    private fun setColorForDot(position: Int, isActive: Boolean) {
        // The null-safe getChildAt means a position with no dot yet is silently skipped instead of
        // throwing.
        findViewById<LinearLayout>(R.id.llDots).getChildAt(position)?.apply {
            // mutate gives this dot's drawable its own state before tinting, so the colour change
            // stays on this one view.
            background?.mutate()?.let { shape ->
                shape.setTint(
                    ContextCompat.getColor(
                        this@ThemeColorSettingActivity,
                        if (isActive) R.color.colorDotActive else R.color.colorDotInActive
                    )
                )
            }
        }
    }

    private fun initAdapter() {
        // Chooses the preview set: Japanese locale loads "theme_jp_1", "theme_jp_2", …, otherwise
        // "theme_1", …; names are 1-based while theme indexes are 0-based.
        val isCurrentLanguageJP = getCurrentLocale().language == Languages.JP.language

        // theme jp
        if (isCurrentLanguageJP) {
            for (i in ARRAY_THEME.indices) {
                mArrImage.add(getDrawableWithName("theme_jp_" + (i + 1)))
            }
        }
        // theme normal
        else {
            for (i in ARRAY_THEME.indices) {
                mArrImage.add(getDrawableWithName("theme_" + (i + 1)))
            }
        }
        val pagerAdapter = ThemeColorAdapter(mArrImage)
        findViewById<ViewPager>(R.id.vp_theme).adapter = pagerAdapter

        // xét vi tri hien tai cua theme là vitri bat đầu cho vp theme
        findViewById<ViewPager>(R.id.vp_theme).currentItem = mCurrentTheme + pagerAdapter.count / 2

        findViewById<ViewPager>(R.id.vp_theme).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Reduces a pager position to a theme index; for example, with 8 images, position
                // 13 gives 13 % 8 = 5.
                val realPosition = position % mArrImage.size

                // The previous dot is cleared before the new one is lit, and mCurrentTheme is
                // updated only afterwards, so the old index is still available here.
                setColorForDot(mCurrentTheme, false)
                setColorForDot(realPosition, true)

                mCurrentTheme = realPosition
                // mCurrentTheme must already hold the new index, or the guard in setTheme would
                // reject the style.
                setTheme(ARRAY_THEME[mCurrentTheme])
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(position: Int) {}
        })
    }

    override fun setTheme(theme: Int) {
        // An unknown style id is replaced by the currently selected theme, so themeID always holds
        // a member of ARRAY_THEME.
        themeID = if (ARRAY_THEME.contains(theme)) theme
        else ARRAY_THEME[mCurrentTheme]

        // Only the style matching mCurrentTheme is applied; any other request leaves the theme
        // unchanged.
        if (themeID != ARRAY_THEME[mCurrentTheme]) return
        super.setTheme(themeID!!)

        (findViewById<ConstraintLayout>(R.id.screen_setting_theme) ?: return).let {
            applyThemeColor(it)

            // theme name
            findViewById<TextView>(R.id.theme_name).text = getString(
                ARRAY_NAME_THEME[ARRAY_THEME.indexOf(themeID)]
            )
        }
    }

    /**
     * Recursively visits every descendant and sets colours according to the view's tag string.
     * Untagged views or unknown tags are left as they are.
     */
    private fun applyThemeColor(v: ViewGroup) {
        // The range is inclusive, so the final iteration gets a null child; the safe call on tag
        // yields null, which matches no branch.
        for (i in 0..v.childCount) {
            val child = v.getChildAt(i)
            if (child is ViewGroup) {
                applyThemeColor(child)
            }
            val tag = child?.tag
            when (tag) {
                getString(R.string.tag_color_hint) -> {
                    themeID.let {
                        // ThemeMonotoneBlack is the one theme that uses a fixed colour resource
                        // for hint views instead of the theme attribute.
                        if (it != R.style.ThemeMonotoneBlack) {
                            child.setBackgroundColor(getColorWithAttr(R.attr.colorHint))
                        } else {
                            child.setBackgroundColor(
                                ContextCompat.getColor(this, R.color.colorHintView)
                            )
                        }
                    }
                }
                getString(R.string.tag_space) -> {
                    themeID.let {
                        // Space views are plain white in every theme except ThemeMonotoneBlack,
                        // which takes its in-month date background colour.
                        if (it != R.style.ThemeMonotoneBlack) {
                            child.setBackgroundColor(Color.WHITE)
                        } else {
                            child.setBackgroundColor(
                                getColorWithAttr(R.attr.colorBackgroundDateInOfMonth)
                            )
                        }
                    }
                }
                getString(R.string.tag_primary) -> {
                    // Primary-tagged views can be either text or icons, so the type decides
                    // between text colour and a colour filter.
                    if (child is TextView) {
                        child.setTextColor(getColorWithAttr(R.attr.colorTextPrimary))
                    } else {
                        if (child is ImageView) {
                            child.setColorFilter(getColorWithAttr(R.attr.colorTextPrimary))
                        }
                    }
                }
                getString(R.string.tag_icon_toolbar) -> {
                    (child as ImageView).setColorFilter(
                        getColorWithAttr(R.attr.colorIconToolBar)
                    )
                }
                getString(R.string.tag_text_toolbar) -> {
                    (child as TextView).setTextColor(
                        getColorWithAttr(R.attr.colorTextToolBar)
                    )
                }
                getString(R.string.tag_background_toolbar) -> {
                    child.setBackgroundColor(getColorWithAttr(R.attr.colorBackgroundToolBar))
                }
                getString(R.string.tag_circle_date_now) -> {
                    (child as CardView).setCardBackgroundColor(
                        getColorWithAttr(R.attr.colorCircleDateNow)
                    )
                }
                getString(R.string.tag_btn_set_theme) -> {
                    if (child is TextView) {
                        child.setTextColor(getColorWithAttr(R.attr.colorDateNow))
                    }
                }
            }
        }
    }

    /**
     * Returns the raw pager index offset from the current item, not a theme index; onPageScrolled
     * later reduces it with the modulo.
     */
    private fun getPositionThemeWhenClickButtonNextOrBack(position: Int): Int {
        return findViewById<ViewPager>(R.id.vp_theme).currentItem + position
    }

    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.img_backSettingTheme) -> this.finish()
            findViewById<ImageView>(R.id.img_backTheme) -> {
                // Jumps one page back without animation; the resulting onPageScrolled callback
                // updates the dots, the index and the theme.
                findViewById<ViewPager>(R.id.vp_theme).setCurrentItem(
                    getPositionThemeWhenClickButtonNextOrBack(-1),
                    false
                )
            }
            findViewById<ImageView>(R.id.img_nextTheme) -> {
                findViewById<ViewPager>(R.id.vp_theme).setCurrentItem(
                    getPositionThemeWhenClickButtonNextOrBack(1),
                    false
                )
            }
            findViewById<CardView>(R.id.btnChangeTheme) -> {
                PrefUtils.getInstance(this).apply {
                    // Persists the index, not the style id, which matches what initView reads
                    // back.
                    putValue("KEY_THEME_SELECTED", mCurrentTheme)
                }
                // Switches the app-wide night mode according to isNightTheme before closing, so
                // the saved choice takes effect in other screens.
                setDefaultNightMode(isNightTheme())

                finish()
            }
        }
    }

    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        // Recomputes the confirm button width, as initView does, because the width depends on the
        // current screen type.
        findViewById<CardView>(R.id.btnChangeTheme).layoutParams.width = getWidthFollowScreenType()
    }
}
