// Stand-in for the uni-app host's UTSCallback (not served here): a callback into the page's
// JavaScript, which the host implements.
package io.dcloud.uts

abstract class UTSCallback {
    /** The function bound to this callback, if any. */
    var fnJS: Any? = null

    /** Calls the JavaScript side with the given arguments. */
    abstract fun invoke(vararg args: Any?)
}
