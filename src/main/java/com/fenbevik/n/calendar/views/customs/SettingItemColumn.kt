/*
 * A settings row built as a LinearLayout that holds a title, a value text, an optional icon and an
 * optional switch, and is set up from its XML styleable attributes. initView inflates the layout
 * into this view and reads the attributes once. That fixes the icon and switch flags that
 * applyTheme later checks. Switch changes go to swipeCallback and row clicks go to
 * onItemClickListener. Both are read when the event fires, so they can be assigned after
 * construction. Colours are applied only when a caller invokes applyTheme or applyThemeNoTintIcon.
 */
package com.fenbevik.n.calendar.views.customs

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.extensions.setColor
import kotlinx.android.synthetic.main.view_setting_item.view.*

class SettingItemColumn @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    lateinit var layout: View
    // These flags are set only from attributes, so a view built without attrs keeps them all false
    // and applyTheme then tints neither the icon nor the switch.
    private var mHasIconSetting = false
    private var isUsingIcon = false
    private var isUsingSwipe = false
    private var isIconApp = false
    // Receives the switch's new checked state; the switch listener is installed only when
    // sicUsingSwipe is true.
    var swipeCallback: ((Boolean) -> Unit)? = null

    init {
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet?) {
        // Inflation always happens; attribute reading happens only when attrs is non-null.
        // With attachToRoot true, inflate returns this view, which is why the cast to
        // LinearLayout holds.
        layout =
            LayoutInflater.from(context).inflate(R.layout.view_setting_item, this) as LinearLayout
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.SettingItemColumn)
            val title = ta.getString(R.styleable.SettingItemColumn_sicTitle)
            val value = ta.getString(R.styleable.SettingItemColumn_sicValue)
            mHasIconSetting = ta.getBoolean(R.styleable.SettingItemColumn_sicHasIconSetting, false)
            isUsingIcon = ta.getBoolean(R.styleable.SettingItemColumn_sicUsingIcon, false)
            isUsingSwipe = ta.getBoolean(R.styleable.SettingItemColumn_sicUsingSwipe, false)
            isIconApp = ta.getBoolean(R.styleable.SettingItemColumn_sicIsIconApp, false)
            tvTitle.text = title
            tvValue.text = value
            if (mHasIconSetting) {
                // Clears any background on the icon view by passing resource id 0.
                ivItem.setBackgroundResource(0)
            }
            if (isUsingIcon) {
                ivItem.visibility = View.VISIBLE
                tvValue.visibility = View.INVISIBLE
                // A missing sicIcon gives null, which leaves the image in the layout unchanged.
                val icon = ta.getDrawable(R.styleable.SettingItemColumn_sicIcon)
                icon?.let { ivItem.setImageDrawable(it) }
            } else {
                ivItem.visibility = View.GONE
                tvValue.visibility = View.VISIBLE
            }

            // Runs after the icon block, so it decides tvValue's final visibility: icon on and
            // swipe off keeps tvValue hidden.
            if (isUsingSwipe) {
                swEnabled.visibility = View.VISIBLE
                tvValue.visibility = View.INVISIBLE
                swEnabled.setOnCheckedChangeListener { _, isChecked ->
                    swipeCallback?.invoke(isChecked)
                }
            } else {
                swEnabled.visibility = View.GONE
                // The net result is that tvValue is visible only when both the icon and the switch
                // are off; if either is on, it stays INVISIBLE and keeps its space.
                if (!isUsingIcon) tvValue.visibility = View.VISIBLE
            }

            // This listener is attached only inside the attrs block, so a row built in code
            // without attrs never calls onItemClickListener.
            llContainer.setOnClickListener {
                onItemClickListener?.invoke()
            }
            // Must come after the last read from ta, because a recycled TypedArray can't be used
            // again.
            ta.recycle()
        }
    }

    // Declared below init, so its null initializer runs after initView; the click lambda reads the
    // field at click time, so a later assignment still works.
    var onItemClickListener: (() -> Unit)? = null

    // Same base colours as applyTheme, but the icon, switch and value text are left untouched.
    fun applyThemeNoTintIcon() {
        llContainer.setBackgroundColor(context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        tvTitle.setTextColor(context.getColorWithAttr(R.attr.colorTextPrimary))
        dividerItem.setBackgroundColor(context.getColorWithAttr(R.attr.colorHint))
    }

    // color is used only for the switch; tvValue is tinted only when the switch is off.
    fun applyTheme(color: Int) {
        llContainer.setBackgroundColor(context.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
        tvTitle.setTextColor(context.getColorWithAttr(R.attr.colorTextPrimary))
        dividerItem.setBackgroundColor(context.getColorWithAttr(R.attr.colorHint))
        if (isUsingIcon) {
            ivItem.setColorFilter(context.getColorWithAttr(R.attr.colorTextPrimary))
        }
        if (isUsingSwipe) {
            swEnabled?.apply {
                setColor(context, color)
            }
        } else {
            tvValue.setTextColor(context.getColorWithAttr(R.attr.colorTextPrimary))
        }
    }

    fun setTitle(value: String) {
        tvTitle.text = value
    }

    fun setValue(value: String) {
        tvValue.text = value
    }

    fun setEnable(value: Boolean, context: Context) {
        if (value) {
            tvTitle.setTextColor(context.getColorWithAttr(R.attr.colorTextPrimary))
        } else {
            // The disabled state uses a fixed colour resource instead of a theme attribute, so it
            // doesn't follow the theme.
            tvTitle.setTextColor(resources.getColor(R.color.gray9A9A9A))
        }
        isEnabled = value
    }

    // Replaces the container background that applyTheme sets; a later applyTheme call overwrites
    // it again.
    fun setBackGroundColor(color: Int) {
        llContainer.setBackgroundColor(color)
    }
}
