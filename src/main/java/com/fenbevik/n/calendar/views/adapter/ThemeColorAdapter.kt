/*
 * Supplies a ViewPager with image views built from a list of drawable resource ids, and reports
 * the list many times over so paging seems endless. Each page position maps back to an image by
 * remainder.
 */
package com.fenbevik.n.calendar.views.adapter

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter

private const val MAX_VALUE = 1000

class ThemeColorAdapter(var image: ArrayList<Int>) : PagerAdapter() {

    override fun isViewFromObject(view: View, objectView: Any): Boolean {
        return view == objectView
    }

    // Repeats the images so the pager appears to loop.
    override fun getCount(): Int {
        return image.size * MAX_VALUE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = AppCompatImageView(container.context)
        container.addView(imageView)
        // Maps the virtual position onto the real list: with 3 images, position 1001 gives 1001 %
        // 3 = 2, which is the third image.
        val img = image[position % image.size]
        imageView.setImageResource(img)
        return imageView
    }

    override fun getItemPosition(objectView: Any): Int {
        return super.getItemPosition(objectView) % image.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, objectView: Any) {
        container.removeView(objectView as View)
    }
}
