/*
 * Inflates the language screen, checks the radio button that matches the stored "lang" code and
 * writes a new code back to SharedHelper whenever the choice changes, confirming each save with a
 * toast.
 */
package com.quarezo.passenger.NTFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.R

/**
 * Lets the passenger pick the language sent with requests as X-localization ("lang").
 */
class FragmentLanguage : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootview = inflater.inflate(R.layout.fragment_language, container, false)
        val rg_language = rootview.findViewById<RadioGroup>(R.id.rg_language)
        // Nothing stored yet counts as English.
        rg_language.check(when (SharedHelper.getKey(requireActivity(), "lang")) {
            "fr" -> R.id.rb_french
            "es" -> R.id.rb_spanish
            else -> R.id.rb_english
        })
        // The listener is attached only after the initial check(), so preselecting the stored
        // language neither saves it again nor shows the toast.
        rg_language.setOnCheckedChangeListener { _, checkedId ->
            val lang = when (checkedId) {
                // Every button other than French or Spanish maps to "en", so only "fr", "es" or
                // "en" is ever stored.
                R.id.rb_french -> "fr"
                R.id.rb_spanish -> "es"
                else -> "en"
            }
            SharedHelper.putKey(requireActivity(), "lang", lang)
            Toast.makeText(activity, getString(R.string.language_saved), Toast.LENGTH_SHORT).show()
        }
        rootview.findViewById<ImageView>(R.id.backArrow).setOnClickListener { requireActivity().onBackPressed() }
        return rootview
    }
}
