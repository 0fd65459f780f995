/*
 * Shows a settings list of font size, font style and label text color options, grouped under
 * category header rows, and ticks the chosen option in each group. The three chosen positions are
 * read from PrefUtils once at construction and then tracked in memory. A row click reports its
 * position to IFontSizeListener and moves the tick within that row's group. setListItem must
 * supply the rows before anything appears. The fixed offsets added to stored values assume the
 * rows keep a fixed order.
 */
package com.fenbevik.n.calendar.views.adapter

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
import com.fenbevik.n.calendar.common.DEFAULT_FONT_SIZE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_FONT_STYLE_VALUE
import com.fenbevik.n.calendar.common.DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
import com.fenbevik.n.calendar.common.FontSizeItemType
import com.fenbevik.n.calendar.common.PrefUtils
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.models.FontSizeModel

class FontSizeAdapter(
    private val mIFontSizeListener: IFontSizeListener,
    private val mContext: Context
) :
    RecyclerView.Adapter<FontSizeAdapter.FontSizeViewHolder>() {
    /**
     * Replaced wholesale by setListItem; it starts empty, so getItemCount is 0 until then.
     */
    private var mListFontSize: ArrayList<FontSizeModel> = ArrayList()
    /**
     * Adapter position of the ticked row in each of the three groups; a row shows its tick if its
     * position equals any of them.
     */
    var mFontSizePosition: Int
    var mFontStylePosition: Int
    var mTextColorInLabelPosition: Int

    init {
        // Each stored preference index is shifted by a fixed offset to become an adapter position,
        // e.g. a stored font size of 0 gives position 1 and a stored font style of 0 gives
        // position 7.
        mFontSizePosition = PrefUtils.getInstance(mContext).getValue("KEY_SETTING_FONT_SIZE", DEFAULT_FONT_SIZE_VALUE) + 1
        mFontStylePosition = PrefUtils.getInstance(mContext).getValue("KEY_SETTING_FONT_STYLE", DEFAULT_FONT_STYLE_VALUE) + 7
        mTextColorInLabelPosition = PrefUtils.getInstance(mContext).getValue(
            "KEY_SAVE_TEXT_COLOR_IN_LABEL", DEFAULT_TEXT_COLOR_IN_LABEL_VALUE
        ) + 10
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontSizeViewHolder {
        var layoutId: Int =
            com.fenbevik.n.calendar.R.layout.item_setting_weekend
        // Only the category type gets its own layout; every other type inflates the weekend-item
        // layout.
        if (viewType == FontSizeItemType.TypeCategoriesFont.value) {
            layoutId = com.fenbevik.n.calendar.R.layout.item_add_edit_calendar_categories
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return FontSizeViewHolder(view)
    }

    override fun onBindViewHolder(holder: FontSizeViewHolder, position: Int) {

            // Category rows only set a header title; all other rows carry a tick and a click
            // handler.
            if (getItemViewType(position) == FontSizeItemType.TypeCategoriesFont.value) {
                holder.bindCategoriesItem(position)
            } else {
                holder.bindFontSizeItem(position)
            }

    }

    override fun getItemCount(): Int {
        return mListFontSize.size
    }

    fun setListItem(data: ArrayList<FontSizeModel>) {
        // The passed list is kept by reference, not copied, so later edits by the caller show
        // after the next rebind.
        mListFontSize = data
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // TypeTextColorInLabel and any other type fall to the else branch and report
        // TypeNameFontStyle's value; inflation is unaffected because onCreateViewHolder tests only
        // for categories, but the view type cannot tell color rows from style rows.
        return when (mListFontSize[position].typeItem) {
            FontSizeItemType.TypeCategoriesFont -> FontSizeItemType.TypeCategoriesFont.value
            FontSizeItemType.TypeNameTextSize -> FontSizeItemType.TypeNameTextSize.value
            else -> {
                FontSizeItemType.TypeNameFontStyle.value
            }
        }
    }
    inner class FontSizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindFontSizeItem(position: Int) {
            val model = mListFontSize[position]
            itemView.findViewById<TextView?>(R.id.tvTitleDay)
                ?.text = mContext.getString(mListFontSize[position].nameFontSizeResource)

            // The tick is derived from the three stored positions on every bind, so a recycled
            // view never keeps the state of the row it showed before.
            if (position == mFontSizePosition || position == mFontStylePosition || position == mTextColorInLabelPosition) {
                itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.GONE
            }
            itemView.setOnClickListener {
                // The clicked row shows its tick at once; the previous row in the same group loses
                // its tick when notifyItemChanged rebinds it.
                itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
                mIFontSizeListener.onItemFontSizeClick(position)
                when(model.typeItem){
                    FontSizeItemType.TypeNameTextSize -> {
                        // The notify has to use the old position, so it comes before the
                        // assignment; e.g. moving font size from 1 to 3 rebinds row 1, which no
                        // longer matches and hides its tick.
                        notifyItemChanged(mFontSizePosition)
                        mFontSizePosition = position
                    }
                    FontSizeItemType.TypeNameFontStyle -> {
                        notifyItemChanged(mFontStylePosition)
                        mFontStylePosition = position
                    }
                    FontSizeItemType.TypeTextColorInLabel -> {
                        notifyItemChanged(mTextColorInLabelPosition)
                        mTextColorInLabelPosition = position
                    }
                    else -> {}
                }
            }
            // The background and tagged children are recolored from theme attributes on every
            // bind.
            itemView.findViewById<ConstraintLayout>(R.id.itemContainer)
                    .setBackgroundColor(mContext.getColorWithAttr(R.attr.colorBackgroundDateInOfMonth))
            applyTheme(itemView.findViewById<ConstraintLayout>(R.id.itemContainer))

        }

        fun bindCategoriesItem(position: Int) {
            itemView.findViewById<TextView?>(R.id.tvCategories)
                ?.text = mContext.getString(mListFontSize[position].nameFontSizeResource)
            // Category rows get the colorSpace background and primary text color, then the same
            // tag-based tinting under itemCategories.
            itemView.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorSpace))
            itemView.findViewById<TextView>(R.id.tvCategories)
                .setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
            applyTheme(itemView.findViewById<ViewGroup>(R.id.itemCategories))
        }
    }
    // Recursively tints tagged children with the current theme colors
    private fun applyTheme(viewGroup: ViewGroup) {
        // Child groups are recursed into before their own tag is checked, so nested views are
        // tinted at any depth; views whose tag matches none of the three are left unchanged.
        viewGroup.children.forEach { child ->
            if (child is ViewGroup)
                applyTheme(child)
            when (child.tag) {
                mContext.getString(R.string.tag_icon) -> {
                    if (child is ImageView)
                        child.setColorFilter(
                            mContext.getColorWithAttr(R.attr.colorCircleDateNow)
                        )
                }
                mContext.getString(R.string.tag_primary) -> {
                    if (child is TextView)
                        child.setTextColor(mContext.getColorWithAttr(R.attr.colorTextPrimary))
                }
                mContext.getString(R.string.tag_color_hint) -> {
                    child.setBackgroundColor(mContext.getColorWithAttr(R.attr.colorHint))
                }
            }
        }
    }
    /**
     * Receives the raw adapter position of the clicked row, so turning it back into a stored value
     * means subtracting the matching offset used in init.
     */
    interface IFontSizeListener {
        fun onItemFontSizeClick(position: Int)
    }
}
