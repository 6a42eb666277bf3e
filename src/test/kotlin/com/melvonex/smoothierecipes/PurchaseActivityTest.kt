/*
 * Checks PurchaseActivity under Robolectric against the billing stub, which reads products from a
 * JSON catalog, answers on the main looper and never takes payment. open() carries an activity
 * through its whole lifecycle, by which point the stub's replies have put the prices on screen,
 * while waiting() stops after create with the progress dialog still up. Purchases are handed
 * straight to the activity's purchasesUpdatedListener while an ExitTrap catches its System.exit
 * call, so the exit status can be asserted. Results are read from the "pref" SharedPreferences,
 * the toast shadow and ShadowLog. The "billing.catalog" property is JVM-wide, so resetCatalog
 * clears it after every test.
 */
package com.melvonex.smoothierecipes

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {

    /**
     * A getter, so each use fetches the "pref" file afresh; it is where the activity keeps
     * theme_selection, theme and premiumuser, as the assertions below show.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0)

    /**
     * setup() runs create, start, resume and visible, after which the catalog prices are shown.
     */
    private fun open(): PurchaseActivity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()

    /**
     * Only create runs, so the screen is still waiting for prices and its progress dialog is
     * showing.
     */
    private fun waiting(): PurchaseActivity = Robolectric.buildActivity(PurchaseActivity::class.java).create().get()

    /**
     * Runs the tasks queued on the main looper, such as the replies the billing stub posts there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(activity: PurchaseActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Messages only, for the tags the stubs log under: "BillingClient" and "FirebaseAnalytics".
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @After
    fun resetCatalog() {
        // Without this, a catalog path set by one test would still be read by the next one instead
        // of stubs/catalog.json.
        System.clearProperty("billing.catalog")
    }

    @Test
    fun opensInTheUsersThemeAndWaitsForPrices() {
        // theme_selection 1 and 2 pick AppTheme and DarkTheme whatever the night qualifier says,
        // while 0 follows the qualifier: 0 with "night" gives DarkTheme and 0 with "notnight"
        // gives AppTheme.
        for ((selection, qualifiers, style) in listOf(
            Triple(1, "night", R.style.AppTheme), Triple(2, "notnight", R.style.DarkTheme),
            Triple(0, "night", R.style.DarkTheme), Triple(0, "notnight", R.style.AppTheme))) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            // commit() writes before waiting() creates the activity, which reads the selection
            // during create.
            prefs.edit().putInt("theme_selection", selection).commit()
            val activity = waiting()
            assertEquals(style, activity.themeResId)
            assertEquals(style, prefs.getInt("theme", 0))
            assertTrue(activity.progressDialog.isShowing)
            assertEquals(activity.getString(R.string.please_wait), activity.progressTextview.text)
            assertEquals(View.INVISIBLE, activity.hostRelativelayout.visibility)
        }
        // The analytics stub logs the event name followed by the Bundle's toString, which is the
        // form matched here.
        assertTrue(logs("FirebaseAnalytics").contains("Recipes_Purchase_Activity Bundle[{screen_class=PurchaseActivity}]"))
    }

    @Test
    fun showsThePlansWithTheirPrices() {
        val activity = open()
        assertEquals("$1.99 / month", text(activity, R.id.monthlyrate))
        assertEquals("$14.99 / year", text(activity, R.id.yearlyrate))
        assertEquals("$29.99", text(activity, R.id.onetimerate))
        assertFalse(activity.progressDialog.isShowing)
        assertEquals(View.VISIBLE, activity.hostRelativelayout.visibility)
        assertEquals(View.VISIBLE, activity.freetrialmsg.visibility)
    }

    @Test
    fun freeTrialMessageAndNoNetworkFollowTheCatalog() {
        // A catalog with only the monthly product and no freeTrialPeriod: the plans still show,
        // but the free-trial message is GONE.
        val catalog = File.createTempFile("catalog", ".json")
        catalog.writeText("""[{"productId": "recipes_monthly3", "type": "subs", "price": "$1"}]""")
        System.setProperty("billing.catalog", catalog.path)
        val activity = open()
        assertEquals(View.VISIBLE, activity.hostRelativelayout.visibility)
        assertEquals(View.GONE, activity.freetrialmsg.visibility)

        // Reading a file that does not exist throws inside the stub, which then answers
        // SERVICE_UNAVAILABLE; the screen toasts no_network and keeps waiting.
        System.setProperty("billing.catalog", File(catalog.parent, "missing.json").path)
        val offline = open()
        assertEquals(offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
        assertTrue(offline.progressDialog.isShowing)
        assertEquals(View.INVISIBLE, offline.hostRelativelayout.visibility)
    }

    @Test
    fun aTappedCardLaunchesTheFlowForItsPlan() {
        // Before prices arrive, a tap only toasts please_wait_or_reload and starts no flow, which
        // is why exactly three flows are expected below.
        waiting().monthlycard.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_wait_or_reload), ShadowToast.getTextOfLatestToast())
        val activity = open()
        activity.monthlycard.performClick()
        activity.yearlycard.performClick()
        activity.onetimecard.performClick()
        assertEquals(listOf("recipes_monthly3", "recipes_yearly3", "recipes_inapp").map { "purchase flow for $it: no payment taken" },
            logs("BillingClient"))
    }

    /**
     * System.exit consults the installed SecurityManager through checkExit; throwing there stops
     * the JVM from exiting and records the status. checkPermission is empty, so every other check
     * passes, including removing the manager again.
     */
    class ExitTrap : SecurityManager() {
        var status: Int? = null
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) {
            this.status = status
            throw SecurityException("exit $status")
        }
    }

    /**
     * Returns the exit status the activity asked for, or null when it never called System.exit.
     */
    private fun purchase(activity: PurchaseActivity, json: String): Int? {
        val trap = ExitTrap()
        System.setSecurityManager(trap)
        try {
            // Called directly with OK, because the stub's launchBillingFlow only ever reports
            // USER_CANCELED with no purchases.
            activity.purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult(BillingClient.BillingResponseCode.OK), listOf(Purchase(json)))
        } catch (e: SecurityException) {
        } finally {
            // Done in finally, so nothing after this call runs with the trap installed, whether or
            // not the exit happened.
            System.setSecurityManager(null)
        }
        return trap.status
    }

    @Test
    fun aCompletedPurchaseIsAcknowledgedAndRestartsTheApp() {
        val activity = open()
        // purchaseState 1 is PurchaseState.PURCHASED in the stub.
        assertEquals(0, purchase(activity, """{"purchaseState": 1, "purchaseToken": "token1"}"""))
        assertTrue(logs("BillingClient").contains("acknowledged token1"))
        assertEquals(1, prefs.getInt("premiumuser", 0))
        assertEquals(activity.getString(R.string.congrats_premium_member), ShadowToast.getTextOfLatestToast())
        // The app restarts itself by launching PurchaseActivity again in a fresh, cleared task.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun onlyPurchasedPurchasesCountAndAcknowledgedOnesAreNotAcknowledgedAgain() {
        val activity = open()
        // State 2 is not PURCHASED, so there is no exit and no premium flag.
        assertEquals(null, purchase(activity, """{"purchaseState": 2, "purchaseToken": "pending"}"""))
        assertEquals(0, prefs.getInt("premiumuser", 0))
        // Already acknowledged: premium is still granted and the app exits, but
        // acknowledgePurchase is not called, so no "acknowledged" line is logged.
        assertEquals(0, purchase(activity, """{"purchaseState": 1, "purchaseToken": "done", "acknowledged": true}"""))
        assertEquals(1, prefs.getInt("premiumuser", 0))
        assertTrue(logs("BillingClient").none { it.startsWith("acknowledged") })
    }

    @Test
    fun restoreWithNoPurchasesFindsNoRecords() {
        // Starts as premium to show that a restore finding an empty purchase list takes the flag
        // away.
        prefs.edit().putInt("premiumuser", 1).commit()
        val activity = open()
        activity.findViewById<View>(R.id.button_restore).performClick()
        // Delivers the stub's posted queryPurchasesAsync reply, which is always an empty list.
        idle()
        assertEquals(0, prefs.getInt("premiumuser", 1))
        assertEquals(activity.getString(R.string.sub_no_records), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun manageSubscriptionsAndTermsOpenTheirPages() {
        val activity = open()
        activity.managesubscriptionbtn.performClick()
        activity.findViewById<View>(R.id.termsofuse).performClick()
        // Both clicks open their page with ACTION_VIEW, and nextStartedActivity hands the intents
        // back in this order, terms first.
        for (page in listOf("http://appmaker.example/terms.php", "https://play.google.com/store/account/subscriptions")) {
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(page, intent.dataString)
        }
    }

    @Test
    fun closeAndCancelLeaveTheScreen() {
        val closed = open()
        closed.findViewById<View>(R.id.close_button).performClick()
        assertTrue(closed.isFinishing)
        val cancelled = waiting()
        // waiting() leaves the progress dialog up, and its cancel button finishes the activity
        // too.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelbutton).performClick()
        assertTrue(cancelled.isFinishing)
    }
}
