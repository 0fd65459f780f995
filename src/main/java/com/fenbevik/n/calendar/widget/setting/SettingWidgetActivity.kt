/*
 * Lets the user set a home-screen widget's opacity with a seek bar and its text size with a radio
 * group built from SettingType entries, then saves them. The "SETTING" intent extra picks the
 * widget and is also the shared-preferences key: onCreate restores any stored DataSettingWidget
 * under it, and saveSettings writes the current values back as JSON. Each radio button's id is its
 * SettingType ordinal, so the checked id doubles as the saved font-size index. setTheme recolors
 * the views from theme attributes, and the back key closes the whole task.
 */
package com.fenbevik.n.calendar.widget.setting

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import base.BaseActivity
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.StringDecoder
import com.fenbevik.n.calendar.common.themeColor
import com.fenbevik.n.calendar.widget.CalendarScheduleWidget
import com.fenbevik.n.calendar.widget.CalendarWidget
import com.fenbevik.n.calendar.widget.CalendarWidgetTwoWeeks
import databinding.SettingWidgetBinding
import insets.applySystemBarInsets
import kotlinx.serialization.json.Json
import listener.RadioGroupListener
import listener.SeekBarListener
import model.SettingType
import ui.RadioOption

class  SettingWidgetActivity:BaseActivity() {

    val binding: SettingWidgetBinding by lazy {
        SettingWidgetBinding.inflate(layoutInflater)
    }

    /**
     * Read from the intent on every access; null when there is no intent, no extras or no
     * "SETTING" entry.
     */
    val settingKey: String?
        get() {
            val extras: Bundle? = intent?.extras
            return extras?.getString("SETTING")
        }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only the press finishes and removes the task; the matching release is consumed
                // without reaching super.
                return if (event.action == KeyEvent.ACTION_DOWN) {
                    finishAndRemoveTask()
                    true
                } else false
            }
            else -> return super.dispatchKeyEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // One option per SettingType, labelled by its string resource and identified by its
        // ordinal.
        val radioOptions = SettingType.entries.map {
            RadioOption(text = it.label.stringRes, id = it.ordinal)
        }
        for (option in radioOptions){
            val radioButton = RadioButton(this)
            // Using the ordinal as the view id lets check(indexFontSize) reselect the same button
            // that checkedRadioButtonId later saves.
            option.id?.let { radioButton.id = it }
            radioButton.layoutParams = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT
            )
            radioButton.setPadding(
                0, radioButton.resources.getDimension(2131165344).toInt(),
                0, radioButton.resources.getDimension(2131165344).toInt()
            )
            radioButton.setTextAppearance(2132017783)
            radioButton.text =getString(option.text)
            // Right-to-left direction puts the radio circle on the right while the text keeps
            // start alignment.
            radioButton.layoutDirection = View.LAYOUT_DIRECTION_RTL
            radioButton.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            radioButton.buttonTintList = ColorStateList.valueOf(themeColor(2130968900, this))
            binding.radioGroupTextSize.addView(radioButton)
        }

        //find widgetSetting x sharePref => binding.view
        val widgetSetting = this.settingKey?.let {
            // The shared PrefUtils is created and published on first use, so later calls reuse the
            // same instance.
            var prefUtils = PrefUtils.instance
            if (prefUtils == null) {
                prefUtils = PrefUtils(this)
                PrefUtils.instance = prefUtils
            }
            prefUtils.getWidgetSetting(it)
        }
        // With no key or no stored setting, both controls keep their layout defaults.
        if (widgetSetting != null){
            binding.seekBar.progress = widgetSetting.opacity
            binding.radioGroupTextSize.check(widgetSetting.indexFontSize)
        }

        // the string resource id is computed at runtime
        binding.valueText.text = getString(
            0x7f1300af xor 0x905 xor 0x190f xor StringDecoder.decode("\u06e0\u06e4\u06e1")
                    xor StringDecoder.decode("\u06e4\u06e1\u06e8"),
            binding.seekBar.progress.toString()
        )

        // Listeners are attached after the stored values are applied, so restoring progress and
        // the checked button does not invoke them.
        binding.actionButton.setOnClickListener { saveSettings()}
        binding.seekBar.setOnSeekBarChangeListener(
            SeekBarListener(this)
        )
        binding.radioGroupTextSize.setOnCheckedChangeListener(
            RadioGroupListener(this)
        )
    }

    override fun setupInsets() {
        with(binding) {
            applySystemBarInsets(root) { insets ->
                root.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            }
        }
    }

    override fun setTheme(resId: Int) {
        super.setTheme(resId)
        with(binding){
            // These views come from the lazily inflated binding, so calling setTheme inflates the
            // layout if it is not yet inflated.
            root.setBackgroundColor(themeColor(2130968888, this@SettingWidgetActivity))
            actionButton.setBackgroundColor(themeColor(2130968828, this@SettingWidgetActivity))
            titleText.setTextColor(themeColor(2130968909, this@SettingWidgetActivity))
            iconImage.setColorFilter(themeColor(2130968843, this@SettingWidgetActivity))
            labelSmall.setTextColor(themeColor(2130968906, this@SettingWidgetActivity))
            labelLarge.setTextColor(themeColor(2130968906, this@SettingWidgetActivity))
            valueText.setTextColor(themeColor(2130968906, this@SettingWidgetActivity))

            // A single empty state set matches every view state, so the seek bar uses one color
            // throughout.
            val colorStateList = ColorStateList(
                arrayOf(IntArray(0)), intArrayOf(themeColor(2130968831, this@SettingWidgetActivity))
            )
            seekBar.thumbTintList = colorStateList
            seekBar.progressTintList = colorStateList

            // Only radio buttons already added when this runs are recolored.
            binding.radioGroupTextSize.children.forEach{ view ->
                if (view is RadioButton){
                    view.setTextColor(themeColor(2130968906, this@SettingWidgetActivity))
                    view.buttonTintList = ColorStateList.valueOf(themeColor(2130968900, this@SettingWidgetActivity))
                }
            }
            listOf(  binding.divider1,  binding.divider2).forEach { view ->
                view.setBackgroundColor(themeColor(2130968842, this@SettingWidgetActivity))
            }
        }
    }

    fun saveSettings(){
        // Any key other than the two named ones, including null, refreshes the schedule widget.
        when (settingKey){
            "CALENDAR_TWO_WEEKS_WIDGET" -> CalendarWidgetTwoWeeks.updateWidgets(this)
            "CALENDAR_MONTH_WIDGET" -> CalendarWidget.updateWidgets(this)
            else -> CalendarScheduleWidget.updateWidgets(this)
        }
        val data = DataSettingWidget(
            opacity = binding.seekBar.progress,
            indexFontSize = binding.radioGroupTextSize.checkedRadioButtonId
        )
        settingKey?.let {
            var prefUtils = PrefUtils.instance
            if (prefUtils == null) {
                prefUtils = PrefUtils(this)
                PrefUtils.instance = prefUtils
            }
            // The write is skipped when there is no key or sharedPreferences is null; apply()
            // saves asynchronously.
            prefUtils.sharedPreferences?.edit()
                ?.putString(it, Json.encodeToString(DataSettingWidget.serializer(), data))
                ?.apply()
        }
    }
}
