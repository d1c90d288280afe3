/*
 * Reads versionName from this app's own PackageInfo and formats it into the about_version string
 * resource each time the view is created. The back arrow calls the host activity's onBackPressed,
 * so it leaves the screen the same way the system Back does.
 */
package com.quarezo.passenger.NTFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.R

/**
 * Shows the app's name and its installed version.
 */
class FragmentAbout : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootview = inflater.inflate(R.layout.fragment_about, container, false)
        val txt_version = rootview.findViewById<NTTextView>(R.id.txt_version)
        val info = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        txt_version.text = getString(R.string.about_version, info.versionName)
        rootview.findViewById<ImageView>(R.id.backArrow).setOnClickListener { requireActivity().onBackPressed() }
        return rootview
    }
}
