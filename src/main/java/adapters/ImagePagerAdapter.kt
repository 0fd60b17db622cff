/*
 * Pages through chat images in a ViewPager, with one ZoomableImageView per page that Glide fills
 * from the item's file. A tap sends a local broadcast with ImageViewerFragment's toolbar action.
 * setImages only swaps the list, so the caller must then call notifyDataSetChanged; POSITION_NONE
 * then makes the pager rebuild every page.
 */
package adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import app.chat.fragment.ChatFragment
import app.chat.fragment.ImageViewerFragment
import com.bumptech.glide.Glide
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageItem
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

/** One page per image; a tap on a page toggles the viewer's toolbar. */
class ImagePagerAdapter(private val activity: FragmentActivity, private var images: List<ImageItem>) : PagerAdapter() {

    fun setImages(images: List<ImageItem>) {
        this.images = images
    }

    override fun getCount(): Int = images.size

    /**
     * The page object is the view itself, because instantiateItem returns it.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    // The list is replaced as a whole, so every page is rebuilt on notifyDataSetChanged.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ZoomableImageView(container.context)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view.setOnClickListener {
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent(ImageViewerFragment.ACTION_TOOLBAR_VISIBILITY_CHANGE))
        }
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A null file is passed to Glide unchanged; ImageLoadListener receives this view's load
        // result.
        Glide.with(activity).load(images[position].file).listener(ChatFragment.ImageLoadListener(view)).into(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        // Glide.with throws for a destroyed activity, so the clear is skipped then; the view is
        // removed either way.
        if (!activity.isDestroyed) Glide.with(activity).clear(view)
        container.removeView(view)
    }
}
