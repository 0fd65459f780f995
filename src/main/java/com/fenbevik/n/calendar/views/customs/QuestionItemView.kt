/*
 * A ConstraintLayout that inflates its own item layout, binds the children into a
 * QuestionItemBinding and applies question, answer and icon values from XML attributes. The
 * binding must be assigned before applyAttributes runs, because both applyAttributes and
 * setShowImage read it. The phone images and texts are collected from the binding and are shown or
 * hidden together.
 */
package com.fenbevik.n.calendar.views.customs

import databinding.QuestionItemBinding

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.StringDecoder

class QuestionItemView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    private val binding: QuestionItemBinding
    /**
     * Lazy so the array is only built on first use, after init has assigned binding, even though
     * it is declared before init.
     */
    private val phoneViews: Array<View> by lazy {
        arrayOf(
            binding.phoneImage1,
            binding.phoneImage2,
            binding.phoneText1,
            binding.phoneText2,
            binding.phoneText3,
            binding.phoneText4
        )
    }

    init {
        // The layout resource id is computed at runtime
        val view: View = LayoutInflater.from(context).inflate(
            0x7f0d2a9a xor 0xccc xor 0xa93 xor 0x2557 xor StringDecoder.decodeInt("\u06e3\u06e4\u06e0") xor
                    StringDecoder.decodeInt("\u06e5\u06e3\u06e5"),
            this,
            false
        )
        // The layout is inflated with attachToRoot false and then added explicitly, so it becomes
        // the single child of this view.
        addView(view)

        // Every child with an id must be present, otherwise the view cannot be built
        findRequiredView<ConstraintLayout>(view, 2131361969)
        // The two layouts and two guidelines are only checked for presence; their references are
        // not kept.
        findRequiredView<ConstraintLayout>(view, 2131362012)
        findRequiredView<Guideline>(view, 2131362229)
        findRequiredView<Guideline>(view, 2131362230)
        val leftIcon = findRequiredView<ImageView>(view, 2131362388)
        val phoneImage1 = findRequiredView<ImageView>(view, 2131362396)
        val phoneImage2 = findRequiredView<ImageView>(view, 2131362397)
        val rightIcon = findRequiredView<ImageView>(view, 2131362398)
        val questionText = findRequiredView<TextView>(view, 2131363074)
        val phoneText1 = findRequiredView<TextView>(view, 2131363084)
        val phoneText2 = findRequiredView<TextView>(view, 2131363085)
        val phoneText3 = findRequiredView<TextView>(view, 2131363086)
        val phoneText4 = findRequiredView<TextView>(view, 2131363087)
        val answerText = findRequiredView<TextView>(view, 2131363088)

        // The views are passed by position, so their order here must match the constructor
        // parameters of QuestionItemBinding.
        binding = QuestionItemBinding(
            leftIcon,
            phoneImage1,
            phoneImage2,
            rightIcon,
            questionText,
            phoneText1,
            phoneText2,
            phoneText3,
            phoneText4,
            answerText
        )

        // Without attrs, texts and icons stay as inflated and the phone views keep their layout
        // visibility. The finally block recycles the TypedArray even if applying throws.
        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.QuestionItem)
            try {
                applyAttributes(a)
            } finally {
                a.recycle()
            }
        }
    }

    /**
     * Throws NullPointerException naming the resource when a child is absent, so construction
     * fails instead of leaving a binding field unset.
     */
    private fun <T : View> findRequiredView(root: View, id: Int): T =
        ViewBindings.findChildViewById<T>(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

    /**
     * Reads styleable entries by raw index: 0 question, 1 answer, 2 left icon, 3 right icon, 4
     * show-image flag. An undefined string or drawable comes back null and clears that text or
     * image.
     */
    fun applyAttributes(a: TypedArray) {
        val rightIcon = a.getDrawable(3)
        binding.rightIcon.setImageDrawable(rightIcon)

        val answerText = a.getString(1)
        binding.answerText.text = answerText

        val leftIcon = a.getDrawable(2)
        binding.leftIcon.setImageDrawable(leftIcon)

        val questionText = a.getString(0)
        binding.questionText.text = questionText

        // The flag defaults to false, so without the attribute the phone views are hidden.
        setShowImage(a.getBoolean(4, false))
    }

    /**
     * GONE rather than INVISIBLE, so the hidden views take no layout space.
     */
    fun setShowImage(isShowImage: Boolean) {
        phoneViews.forEach { view ->
            view.visibility = if (isShowImage) VISIBLE else GONE
        }
    }
}
