/*
 * Finishes a lighting refresh after the delay by rebuilding the list adapter from the reloaded
 * data and stopping the spinner. Everything goes through the activity that the refresh listener
 * holds.
 */
package ir.quaranor.zsl.activities

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.LightingAdapter

internal class LightingRefreshRunnable(private val refreshListener: LightingRefreshListener) :
    Runnable {

    /**
     * Runs on the looper that created the Handler. Throws if the list is null.
     */
    override fun run() {

        val recyclerView =
            refreshListener.activity.findViewById<RecyclerView>(R.id.recycler_lighting)

        // A new adapter is built instead of notifying the old one, so the whole list is rebound.
        recyclerView.adapter =
            LightingAdapter(
                refreshListener.activity,
                refreshListener.activity.list!!,
                refreshListener.activity
            )

        val swipe = refreshListener.activity.findViewById<SwipeRefreshLayout>(R.id.refresh_lighting)
        // Clears the spinner that the swipe gesture started.
        swipe.isRefreshing = false
    }
}
