/*
 * Lists every Languages entry with a tick beside the chosen one, starting from the language index
 * saved in preferences. Tapping another row moves the tick by redrawing the old and new rows, then
 * tells the IOnClickLanguage listener, which can read the new index from selected. Each bind also
 * recolours the row's views from the theme through applyTheme.
 */
package com.fenbevik.n.calendar.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.INDEX_DEFAULT_LANGUAGE_ENGLISH_US
import com.fenbevik.n.calendar.common.Languages
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.extensions.languagesName

class LanguageAdapter(
    var mContext: Context,
    var mOnClickLanguage: IOnClickLanguage,
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    /**
     * Row index of the ticked language; it follows the order of Languages.values().
     */
    var selected = 0
    private var mListLanguages: Array<Languages>

    init {
        mListLanguages = emptyArray()
        mListLanguages = Languages.values()
        selected = PrefUtils(mContext).getValue("KEY_SAVE_LANGUAGE_SETTING", INDEX_DEFAULT_LANGUAGE_ENGLISH_US)
    }

    /**
     * Walks the view tree depth first and recolours each view whose tag matches one of three tag
     * strings. Views with other tags are left as they are. The as? casts skip a tag placed on the
     * wrong view type, except for the hint tag, which sets the background of any view.
     */
    private fun applyTheme(viewGroup: ViewGroup) {
        viewGroup.children.forEach {
            if (it is ViewGroup) {
                applyTheme(it)
            }
            when (it.tag) {
                mContext.getString(R.string.tag_icon) -> {
                    (it as? ImageView)?.setColorFilter(
                        mContext.getColorWithAttr(
                            R.attr.colorCircleDateNow
                        )
                    )
                }

                mContext.getString(R.string.tag_primary) -> {
                    (it as? TextView)?.setTextColor(
                        mContext.getColorWithAttr(
                            R.attr.colorTextPrimary
                        )
                    )
                }

                mContext.getString(R.string.tag_color_hint) -> {
                    it.setBackgroundColor(
                        mContext.getColorWithAttr(
                            R.attr.colorHint
                        )
                    )
                }
            }
        }
    }


    interface IOnClickLanguage {
        fun onClickLanguage()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_setting_weekend, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(mListLanguages[position], position)
    }

    override fun getItemCount(): Int {
        return mListLanguages.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("SetTextI18n")
        fun onBind(languages: Languages, position: Int) {
            view.findViewById<ImageView>(R.id.ivTick).visibility =
                if (selected == position) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvTitleDay).text =
                languages.detail + " (" + mContext.resources.getString(languagesName[adapterPosition]) + ")"
            view.findViewById<ConstraintLayout>(R.id.itemContainer).setOnClickListener {
                // Tapping the row that is already ticked does nothing. Otherwise the old row is
                // redrawn without its tick before selected changes, and the new row is then
                // redrawn with it.
                if (selected != position) {
                    notifyItemChanged(selected)
                    selected = position
                    notifyItemChanged(selected)
                    mOnClickLanguage.onClickLanguage()
                }
            }
            applyTheme(view.findViewById(R.id.itemContainer))
        }
    }
}
