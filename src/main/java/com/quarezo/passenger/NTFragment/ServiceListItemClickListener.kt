/*
 * Handles a tap in the service list by filling FragmentHome's detail views. The pager gets a fresh
 * adapter over the shared static service list together with the fragment's confirm, coupon and
 * payment listeners. The fare strip gets a horizontal list of the fragment's fares, and the detail
 * panel is made visible last.
 */
package com.quarezo.passenger.NTFragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.quarezo.passenger.NTAdapter.ApproximateRateAdapter
import com.quarezo.passenger.NTAdapter.DetailViewPagerAdapter
import com.quarezo.passenger.NTAdapter.ServiceListAdapter
import com.quarezo.passenger.NTModel.Datum

/**
 * Opens the service detail panel: one pager page per service, starting at the clicked one, with
 * the fares of the same list above it.
 */
internal class ServiceListItemClickListener(private val listener: ServiceListResponseListener) : ServiceListAdapter.ItemClickListener {

    override fun onItemClick(data: Datum) {
        val fragment = listener.fragment
        val pager = fragment.viewPagerService!!
        pager.adapter = DetailViewPagerAdapter(
            FragmentHome.servicelist!!, fragment.requireActivity(), pager, fragment.ll_service_detail!!,
            fragment.confirmClickListener, fragment.couponClickListener, fragment.paymentClickListener
        )
        // The page is located with indexOf, so page order follows servicelist and the clicked
        // Datum must be one of its elements. Passing false jumps to that page without animation.
        pager.setCurrentItem(FragmentHome.servicelist!!.indexOf(data), false)
        fragment.rv_approximate!!.layoutManager = LinearLayoutManager(fragment.activity, LinearLayoutManager.HORIZONTAL, false)
        fragment.rv_approximate!!.adapter = ApproximateRateAdapter(fragment.requireActivity(), fragment.fares)
        fragment.ll_service_detail!!.visibility = View.VISIBLE
    }
}
