/*
 * Builds the wallet screen from stored preferences alone, with no network call. The balance label
 * is read once, when the view is created, and the back arrow hands control to the activity.
 */
package com.quarezo.passenger.NTFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.R

/**
 * Shows the wallet balance stored by MainActivity's profile fetch.
 */
class FragmentWallet : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootview = inflater.inflate(R.layout.fragment_wallet, container, false)
        val txt_wallet_balance = rootview.findViewById<NTBoldTextView>(R.id.txt_wallet_balance)
        // The currency and balance are joined by one space, for example "$" and "12.50" give "$
        // 12.50". The label refreshes only when the view is recreated.
        txt_wallet_balance.text = SharedHelper.getKey(requireActivity(), "currency") + " " + SharedHelper.getKey(requireActivity(), "wallet_balance")
        rootview.findViewById<ImageView>(R.id.backArrow).setOnClickListener { requireActivity().onBackPressed() }
        return rootview
    }
}
