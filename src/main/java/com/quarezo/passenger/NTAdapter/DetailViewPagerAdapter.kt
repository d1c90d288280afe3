/*
 * Shows one page per service option in a ViewPager2 and wires each page's buttons to
 * caller-supplied callbacks. onCreateViewHolder inflates a page, DetailViewHolder.bind copies one
 * Datum and some SharedHelper keys into its views, and onBindViewHolder sets arrow visibility and
 * click handlers for that position. The next and previous arrows move the pager by adding an
 * offset to its current item. The confirm button saves the service id under "service_type" before
 * notifying its listener, so the listener can read it back.
 */
package com.quarezo.passenger.NTAdapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.squareup.picasso.Picasso
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.Datum
import com.quarezo.passenger.R
import java.util.ArrayList

/**
 * The adapter shows the pages of serviceList, moves viewPager2, and hides ll_Service_detail when a
 * page's close icon is tapped.
 */
class DetailViewPagerAdapter(
    private val serviceList: ArrayList<Datum>,
    private val activity: Activity,
    private val viewPager2: ViewPager2,
    private val ll_Service_detail: LinearLayout,
    private val mClickListener: BtnClickListener,
    private val mClickCouponListner: BtnCouponClickListener,
    private val mClickAddPaymentListner: BtnAddPaymentClickListener
) : RecyclerView.Adapter<DetailViewPagerAdapter.DetailViewHolder>() {


    /**
     * Each of the three callbacks gets the adapter position of the page whose button was tapped.
     */
    interface BtnClickListener {
        fun onBtnClick(position: Int)
    }

    interface BtnCouponClickListener {
        fun onBtnClick(position: Int)
    }

    interface BtnAddPaymentClickListener {
        fun onBtnClick(position: Int)
    }


    /**
     * All views are looked up once, when a page is inflated, and are reused each time the holder
     * is bound again.
     */
    class DetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val banner: ImageView = itemView.findViewById(R.id.img_service_detail_type)
        private val serviceName: NTBoldTextView = itemView.findViewById(R.id.service_detail_name)
        private val subtitle: NTTextView = itemView.findViewById(R.id.service_detail_description)
        private val total: NTBoldTextView = itemView.findViewById(R.id.tv_service_detail_total)
        private val fare_content: NTTextView = itemView.findViewById(R.id.fare_content)
        var close: ImageView = itemView.findViewById(R.id.btn_service_close)

        var next: ImageView = itemView.findViewById(R.id.img_next)
        var previous: ImageView = itemView.findViewById(R.id.img_previous)
        var ll_price_details: LinearLayout? = itemView.findViewById(R.id.ll_price_details)
        private val tv_seats: NTBoldTextView? = itemView.findViewById(R.id.tv_seats)
        /**
         * The four fare views are searched inside ll_price_details, so the layout must have that
         * container; if it is missing, the !! throws while the holder is being built.
         */
        private val tv_minimun: NTBoldTextView? = ll_price_details!!.findViewById(R.id.tv_minimun)
        private val tv_base: NTBoldTextView? = ll_price_details!!.findViewById(R.id.tv_base)
        private val tv_per_mile: NTBoldTextView? = ll_price_details!!.findViewById(R.id.tv_per_mile)
        private val tv_per_minute: NTBoldTextView? = ll_price_details!!.findViewById(R.id.tv_per_minute)
        var txt_payment_label: NTBoldTextView? = itemView.findViewById(R.id.txt_payment_label)
        var btn_price_close: ImageView? = itemView.findViewById(R.id.btn_price_close)
        var imgPaymentType: ImageView? = itemView.findViewById(R.id.imgPaymentType)
        var btn_service_detail_confirm: NTButton? = itemView.findViewById(R.id.btnRequestRideConfirmService)
        var txt_apply_coupon: NTTextView? = itemView.findViewById(R.id.txt_apply_coupon)
        var btn_Payment: NTTextView? = itemView.findViewById(R.id.btn_Payment)
        var ll_payment_coupon: LinearLayout? = itemView.findViewById(R.id.ll_payment_coupon)


        fun bind(service: Datum) {
            Picasso.with(itemView.context).load(service.descriptionImage).into(banner)
            serviceName.text = service.serviceName
            subtitle.text = service.description
            fare_content.text = service.fareDescription
            // Each fare is the currency, a space, then the value. For example, currency "USD" with
            // minFare 5 gives "USD 5".
            tv_seats!!.text = service.seatsAvailable.toString()+""
            tv_minimun!!.text = service.currency+" "+service.minFare+""
            tv_base!!.text = service.currency+" "+service.fareBase+""
            tv_per_mile!!.text = service.currency+" "+service.distanceFare+""
            tv_per_minute!!.text = service.currency+" "+service.fareWaiting+""
            total.text = service.currency+" "+service.estimatedFare+""
            btn_Payment?.let { it.text = SharedHelper.getKey(itemView.context, "cashstatues"); }
            imgPaymentType?.let {
                it.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.cash));
            }

            // Only the exact value "1" hides the payment and coupon row; any other stored value,
            // including an empty one, shows it.
            if(SharedHelper.getKey(itemView.context, "corporate").equals("1")){
                ll_payment_coupon?.let { it.visibility = View.GONE; }
            }else{
                ll_payment_coupon?.let { it.visibility = View.VISIBLE; }
            }

            // If "cashstatues" is empty, the label reads "Cash"; otherwise it shows the stored
            // text. In every branch the icon is the cash drawable.
            if ((SharedHelper.getKey(itemView.context, "cashstatues") == "")) {
                btn_Payment?.let { it.text = "Cash" }
                imgPaymentType?.let {
                    it.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.cash));
                }
            } else {
                btn_Payment?.let {

                    it.text = SharedHelper.getKey(
                        itemView.context, "cashstatues"
                    )
                }
                imgPaymentType?.let {
                    it.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.cash));
                }
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_adapter, parent, false)
        return DetailViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {

        // Position 0 is tested first, so a single-page list takes that branch. With three pages,
        // page 0 shows only next, page 1 shows both arrows, and page 2 shows only previous.
        holder.bind(serviceList[position])
        if (position == 0) {
            holder.previous.setVisibility(View.INVISIBLE)
            holder.next.setVisibility(View.VISIBLE)
        } else if (position == serviceList.size - 1) {
            holder.next.setVisibility(View.INVISIBLE)
            holder.previous.setVisibility(View.VISIBLE)
        } else {
            holder.previous.setVisibility(View.VISIBLE)
            holder.next.setVisibility(View.VISIBLE)
        }
        // Close hides the whole outer detail container, not only this page.
        holder.close.setOnClickListener { ll_Service_detail.setVisibility(View.GONE) }
        // The payment label opens the price breakdown on this page, and btn_price_close hides it
        // again.
        holder.txt_payment_label!!.setOnClickListener { holder.ll_price_details!!.setVisibility(View.VISIBLE) }
        holder.btn_price_close!!.setOnClickListener { holder.ll_price_details!!.setVisibility(View.GONE) }
        holder.btn_service_detail_confirm!!.setOnClickListener {
            // The id is saved before the listener runs, so code called from onBtnClick can read
            // "service_type".
            SharedHelper.putKey(activity, "service_type", "" + serviceList[position].serviceId)
            if (mClickListener != null) mClickListener.onBtnClick(position)
        }
        holder.txt_apply_coupon!!.setOnClickListener {
            if (mClickCouponListner != null) mClickCouponListner.onBtnClick(position)
        }
        holder.btn_Payment!!.setOnClickListener {
            if (mClickAddPaymentListner != null) mClickAddPaymentListner.onBtnClick(position)
        }

        // The arrows step from the pager's current item, not from the bound position. Because the
        // arrow is hidden on the first and last page, taps from the visible arrows stay within 0
        // until size minus 1.
        holder.next.setOnClickListener { viewPager2.setCurrentItem(getItemofviewpager(1), true); }
        holder.previous.setOnClickListener { viewPager2.setCurrentItem(getItemofviewpager(-1), true); }


        holder.btn_Payment!!.setOnClickListener {
            if (mClickAddPaymentListner != null) mClickAddPaymentListner.onBtnClick(position)
        }


        // One callback for the adapter, so binding again does not add another.
        viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)

    }

    /**
     * Only the scroll-state hook is overridden, and it does nothing beyond the base call.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)

        }


    }

    /**
     * Adds the offset (+1 or -1) to the page currently shown.
     */
    private fun getItemofviewpager(offset: Int): Int {
        // For example, if page 2 is showing, offset -1 returns 1 and offset 1 returns 3.
        return viewPager2.currentItem + (offset)
    }

    /**
     * The page count is the list size, so an empty list shows no pages and no arrows.
     */
    override fun getItemCount(): Int {
        return serviceList.size
    }
}
