/*
 * Handles a pull-to-refresh on the lighting list by reloading data from the database right away.
 */
package ir.quaranor.zsl.activities

import android.os.Handler
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class LightingRefreshListener(val activity: LightingActivity) :
    SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {

        activity.list = activity.dbHelper?.getLightingByCategory(activity.category)
        val handler = Handler()
        // The view update is delayed by one second and runs on this thread's looper.
        handler.postDelayed(LightingRefreshRunnable(this), 1000)
    }
}
