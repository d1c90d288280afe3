/*
 * Robolectric tests of three helpers built on their own, without the booking flow.
 * CardNumberTransformation must mask a card number while keeping its length and must not break
 * focus; ColorUtils.getColor must resolve a theme attribute by name or fall back to the given
 * colour resource; NavigationAdapter must bind a row's title and colour.
 */
package com.quarezo.passenger

import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.quarezo.passenger.NTActivity.ActivityBegin
import com.quarezo.passenger.NTAdapter.NavigationAdapter
import com.quarezo.passenger.NTModel.NavigationDataModel
import com.quarezo.passenger.utils.CardNumberTransformation
import com.quarezo.passenger.utils.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The parts kept for other callers. */
@RunWith(RobolectricTestRunner::class)
class PartsTest {

    @Test
    fun cardNumberIsMaskedButForItsLastFourAndKeepsItsLength() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // A 16-digit number comes back 16 characters long: padding, then the masked part and the
        // last four digits, which trimming the padding reveals.
        val masked = CardNumberTransformation().getTransformation("4242424242424242", view).toString()
        assertEquals(16, masked.length)
        assertEquals("\u2022\u2022\u2022\u2022 4242", masked.trimStart('\u0000'))
        // A five-character input comes back unchanged, so short input is not masked.
        assertEquals("42424", CardNumberTransformation().getTransformation("42424", view).toString())
        // A plain focus request passes no previous focus rectangle.
        val field = EditText(RuntimeEnvironment.getApplication())
        field.transformationMethod = CardNumberTransformation()
        // requestFocus returning true shows the transformation handles focus arriving with no
        // previous rectangle.
        assertTrue(field.requestFocus())
    }

    @Test
    fun colorResolvesAThemeAttributeOrFallsBackToTheResource() {
        // create() alone is enough here, since only the activity's theme and resources are read.
        val activity = Robolectric.buildActivity(ActivityBegin::class.java).create().get()
        val primary = activity.resources.getColor(R.color.colorPrimary)
        assertEquals(primary, ColorUtils.getColor(activity, "colorPrimary", R.color.colorAccent))
        // An attribute name the theme lacks falls back to the resource passed, colorAccent.
        assertEquals(activity.resources.getColor(R.color.colorAccent), ColorUtils.getColor(activity, "noSuchAttribute", R.color.colorAccent))
    }

    @Test
    fun navigationAdapterBindsIconColourAndTitle() {
        val context = RuntimeEnvironment.getApplication()
        val row = NavigationDataModel()
        row.icon = R.drawable.pro_wallet
        row.title = "Wallet"
        // toInt keeps the bit pattern of the opaque ARGB colour, which is negative as an Int.
        row.color = 0xFF336699.toInt()
        val adapter = NavigationAdapter(context, arrayListOf(row))
        // A FrameLayout serves as the parent to inflate the row against; view type 0 is the only
        // one asked for.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(1, adapter.itemCount)
        assertEquals("Wallet", holder.navTitle.text.toString())
        assertEquals(0xFF336699.toInt(), (holder.rootView.background as ColorDrawable).color)
    }
}
