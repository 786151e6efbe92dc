// Stand-in for the uni-app host's UTSAndroid (not served here): the host hands it the activity
// that the module's pages run in.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    private var activity: Activity? = null

    /** The activity that the host gave, or null until it gives one. */
    fun getUniActivity(): Activity? = activity

    /** Called by the host (here: the example and the tests) when its activity is ready or gone. */
    fun setUniActivity(host: Activity?) {
        activity = host
    }
}
