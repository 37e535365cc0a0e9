package ir.quaranor.zsl.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.utils.SmsReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Steps shared by the tests of the list screens: lighting, cooler, plug and door. */
internal object DeviceScreenSteps {

    fun dialog() = ShadowDialog.getLatestDialog()

    /** Lays the list out so that its rows exist, and returns row [i]. */
    fun row(screen: Activity, recyclerId: Int, i: Int): View {
        val recycler = screen.findViewById<RecyclerView>(recyclerId)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 8000)
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Opens a row's popup menu with its icon and picks [item]. */
    fun menu(icon: View, item: Int) {
        icon.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /**
     * Makes the manifest's SmsReceiver hear replies as on a phone: SMS_RECEIVED is an ordered
     * broadcast, so a receiver the screen registered hears it first, and a manifest receiver is a
     * new instance for each broadcast. Robolectric registers one instance of it, ahead of the screen's.
     */
    fun smsReceiverAsOnAPhone() {
        for (w in shadowOf(Zsl.app).registeredReceivers.filter { it.broadcastReceiver is SmsReceiver }) {
            Zsl.app.unregisterReceiver(w.broadcastReceiver)
            Zsl.app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = SmsReceiver().onReceive(context, intent)
            }, IntentFilter("android.provider.Telephony.SMS_RECEIVED"))
        }
    }

    /** Leaves the screen's own receiver as the only one that reads replies. */
    fun onlyTheScreenHearsReplies() {
        for (w in shadowOf(Zsl.app).registeredReceivers.filter { it.broadcastReceiver is SmsReceiver }) {
            Zsl.app.unregisterReceiver(w.broadcastReceiver)
        }
    }

    /**
     * Job 8 of a screen: img_update toasts until the settings are complete and then asks for the
     * status; img_add toasts too; pulling down rebuilds the list a second later; linear_back goes home.
     */
    fun refreshUpdateAndBack(screenClass: Class<out Activity>, refreshId: Int, recyclerId: Int, addRow: () -> Unit) {
        Zsl.start()
        val screen = Robolectric.buildActivity(screenClass).setup().get()
        screen.findViewById<View>(R.id.img_update).performClick()
        assertEquals("تنظیمات سیستم کامل نشده است", Zsl.toast())
        screen.findViewById<View>(R.id.img_add).performClick()
        assertEquals("ابتدا تنظیمات را کامل کنید", Zsl.toast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(Zsl.sent())
        Zsl.configured()
        screen.findViewById<View>(R.id.img_update).performClick()
        assertEquals("1234,status#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())

        addRow()
        val refresh = screen.findViewById<SwipeRefreshLayout>(refreshId)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val recycler = screen.findViewById<RecyclerView>(recyclerId)
        assertEquals(0, recycler.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, recycler.adapter!!.itemCount)
        assertFalse(refresh.isRefreshing)

        screen.findViewById<View>(R.id.linear_back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
