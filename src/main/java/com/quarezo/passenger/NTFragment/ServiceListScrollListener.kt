/*
 * Scroll listener that enlarges rv_ServiceTypes to 500sdp and hides the back, map-focus and swipe
 * views while the user scrolls down or drags. When a fling settles, it shrinks the list back to
 * 250sdp and shows those views again.
 */
package com.quarezo.passenger.NTFragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quarezo.passenger.R

internal class ServiceListScrollListener(private val listener: ServiceListResponseListener) : RecyclerView.OnScrollListener() {

    /**
     * FragmentHome.lastScrollDy keeps the last vertical delta; a positive one means scrolling down.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The delta is stored before the direction check, so upward and zero deltas are recorded
        // too.
        FragmentHome.lastScrollDy = dy
        if (dy > 0) {
            //Scroll Down
            val params = listener.fragment.rv_ServiceTypes!!.layoutParams
            params.height = listener.fragment.resources.getDimensionPixelSize(R.dimen._500sdp)
            // Reassigning layoutParams makes the view lay itself out again at the new height.
            listener.fragment.rv_ServiceTypes!!.layoutParams = params
            listener.fragment.img_back_service!!.visibility = View.GONE
            listener.fragment.mapfocus_service!!.visibility = View.GONE
            listener.fragment.ll_swipe!!.visibility = View.GONE

        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Only the settling state restores the small height. SCROLL_STATE_IDLE changes nothing, so
        // a drag released without a fling leaves the list at 500sdp.
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            val params = listener.fragment.rv_ServiceTypes!!.layoutParams
            params.height = listener.fragment.resources.getDimensionPixelSize(R.dimen._250sdp)
            listener.fragment.rv_ServiceTypes!!.layoutParams = params

            listener.fragment.img_back_service!!.visibility = View.VISIBLE
            listener.fragment.mapfocus_service!!.visibility = View.VISIBLE
            listener.fragment.ll_swipe!!.visibility = View.VISIBLE

        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            val params = listener.fragment.rv_ServiceTypes!!.layoutParams
            params.height = listener.fragment.resources.getDimensionPixelSize(R.dimen._500sdp)
            listener.fragment.rv_ServiceTypes!!.layoutParams = params

            listener.fragment.img_back_service!!.visibility = View.GONE
            listener.fragment.mapfocus_service!!.visibility = View.GONE
            listener.fragment.ll_swipe!!.visibility = View.GONE
        }
    }
}
