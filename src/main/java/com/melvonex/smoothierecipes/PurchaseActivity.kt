/*
 * Shows the premium purchase screen and runs Play Billing for two subscriptions and one one-time
 * product. onCreate picks a theme from the "pref" preferences before inflating the layout, then
 * hides the cards behind a progress dialog that cannot be dismissed by the user, and calls
 * connectBillingClient. The product-detail queries in connectBillingClient fill the price labels,
 * store the SkuDetails fields and reveal the cards. Card taps launch the billing flow only once
 * their SkuDetails is set, and results return through purchasesUpdatedListener to handlePurchase,
 * which acknowledges the purchase, writes premiumuser = 1 and restarts the app. The restore button
 * reconnects and runs queryPurchases, which checks subscriptions first and one-time purchases only
 * if none are found.
 */
package com.melvonex.smoothierecipes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds the billing client, the three loaded products and the views the billing callbacks update.
 */
class PurchaseActivity : AppCompatActivity() {

    /**
     * Set by the product-detail callbacks in connectBillingClient and null until then; while null,
     * the matching card shows a wait-or-reload toast instead of launching the billing flow.
     */
    var skudetailsmonthly : SkuDetails? = null
    var skudetailsyearly : SkuDetails? = null
    var skudetailsonetime : SkuDetails? = null
    /**
     * Rebuilt on every connect and on every restore tap; after a disconnect it is null only until
     * connectBillingClient assigns a new client.
     */
    var billingClient: BillingClient? = null
    /**
     * Must be assigned before connectBillingClient runs, because every client built here reads it,
     * and reading an unassigned lateinit property throws.
     */
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var monthlyrate : TextView
    lateinit var yearlyrate : TextView
    lateinit var onetimerate : TextView
    lateinit var monthlycard : CardView
    lateinit var yearlycard : CardView
    lateinit var onetimecard : CardView
    lateinit var managesubscriptionbtn: Button
    lateinit var freetrialmsg : TextView
    lateinit var hostRelativelayout : RelativeLayout
    lateinit var progressDialog : Dialog
    lateinit var progressTextview : TextView
    lateinit var cancelbutton : Button
    /**
     * 1 selects DarkTheme and 0 AppTheme; it is decided from preferences before setContentView.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check if user decided to change theme rather than system default
        val themespref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces the light style and 2 the dark
        // style, and the chosen style id is also stored under "theme" with a synchronous commit.
        // Any other value writes nothing and leaves themeflag at 0, which is light.
        when (themespref.getInt("theme_selection",0)) {
            0 -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        val editor1 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                        editor1.putInt("theme", R.style.DarkTheme)
                        editor1.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        val editor1 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                        editor1.putInt("theme", R.style.AppTheme)
                        editor1.commit()
                        themeflag = 0
                    }
                    // An undefined night mode falls back to the light style, the same as NIGHT_NO.
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        val editor1 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                        editor1.putInt("theme", R.style.AppTheme)
                        editor1.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                val editor1 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                editor1.putInt("theme", R.style.AppTheme)
                editor1.commit()
                themeflag = 0
            }
            2 -> {
                val editor1 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                editor1.putInt("theme", R.style.DarkTheme)
                editor1.commit()
                themeflag = 1
            }
        }

        // as per user selection, set theme to be dark or light
        if (themeflag==1) {
            setTheme(R.style.DarkTheme)
        }
        else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_purchase)

        val PurchaseHeadingTextview = findViewById<TextView>(R.id.purchase_heading)
        monthlyrate = findViewById(R.id.monthlyrate)
        yearlyrate = findViewById(R.id.yearlyrate)
        onetimerate = findViewById(R.id.onetimerate)
        monthlycard = findViewById(R.id.monthlycard)
        yearlycard = findViewById(R.id.yearlycard)
        onetimecard = findViewById(R.id.onetimecard)
        freetrialmsg  = findViewById(R.id.freetrialmsg)
        val restorebutton = findViewById<Button>(R.id.button_restore)
        val closeButton = findViewById<ImageView>(R.id.close_button)
        val termsOfService = findViewById<TextView>(R.id.termsofuse)
        managesubscriptionbtn = findViewById(R.id.managesubscriptionbtn)
        hostRelativelayout = findViewById(R.id.hostRelativelayout)
        // Stays invisible until at least one product's details arrive, so the cards appear only
        // once a price has been filled in.
        hostRelativelayout.setVisibility(View.INVISIBLE)

        // The dialog cannot be cancelled by back or outside taps; its cancel button is the only
        // way out, and it closes the whole activity.
        progressDialog = Dialog(this)
        progressDialog.setCancelable(false)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById<TextView>(R.id.progressTextview)
        cancelbutton = progressDialog.findViewById<Button>(R.id.cancelbutton)

        progressTextview.text = getString(R.string.please_wait)
        cancelbutton.setOnClickListener {
            finish()
        }
        progressDialog.show()

        closeButton.setOnClickListener {
            onBackPressed()
        }

        // Receives results from launchBillingFlow for any client built with this listener. Any
        // response other than OK with a non-null list, including a user cancel, is ignored.
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
        }

        // Called only after the listener is assigned, since the client builder needs it.
        connectBillingClient()

        // Each card builds flow params from its stored SkuDetails. The returned response code is
        // discarded, so outcomes arrive only through purchasesUpdatedListener.
        monthlycard.setOnClickListener{
            if (skudetailsmonthly != null) {
                val billingFlowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skudetailsmonthly!!).build()
                billingClient!!.launchBillingFlow(this, billingFlowParams).responseCode
            }
            else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        yearlycard.setOnClickListener {
            if (skudetailsyearly != null) {
                val billingFlowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skudetailsyearly!!).build()
                billingClient!!.launchBillingFlow(this, billingFlowParams).responseCode
            }
            else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        onetimecard.setOnClickListener {
            if (skudetailsonetime != null) {
                val billingFlowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skudetailsonetime!!).build()
                billingClient!!.launchBillingFlow(this, billingFlowParams).responseCode
            }
            else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        // Builds a new client with the same listener and runs queryPurchases once setup reports
        // OK. A disconnect on this client does nothing, and any exception while building or
        // connecting is ignored.
        restorebutton.setOnClickListener {

            try {
                billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                    }

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            queryPurchases()
                        }
                    }
                })
            }
            catch (e:Exception) {
            }

        }

        // Opens the store's subscription management page in whichever app handles the view intent.
        managesubscriptionbtn.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
            startActivity(i)
        }

        // Opens the terms page in a browser; if starting the activity throws, for example because
        // no app handles the intent, nothing happens.
        termsOfService.setOnClickListener {
            try {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://appmaker.example/terms.php")
                )
                startActivity(browserIntent)
            } catch (e: Exception) {
            }
        }

        // Obtain the FirebaseAnalytics instance.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PurchaseActivity")
            // The event name is the appname string followed by "_Purchase_Activity"; any analytics
            // exception is caught so it never stops the screen from loading.
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Purchase_Activity",bundle)
        }
        catch(e:Exception) {}


    }

    /**
     * Only the PURCHASED state grants premium, so a pending or unspecified purchase does nothing
     * here. An unacknowledged purchase is acknowledged with its token, and the outcome passed to
     * the empty listener is ignored. premiumuser = 1 is then committed synchronously so the
     * restarted process reads it.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val ackPurchaseResponseListener = AcknowledgePurchaseResponseListener {
            }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener)
            }
            val activepurchchk = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val activepurchchkeditor = activepurchchk.edit()
            activepurchchkeditor.putInt("premiumuser", 1)
            activepurchchkeditor.commit()
            Toast.makeText(this, getString(R.string.congrats_premium_member), Toast.LENGTH_SHORT).show()
            // triggerRebirth exits the process, so a loop calling this method over several
            // purchases stops at the first PURCHASED one.
            triggerRebirth(this)
        }

    }

    /**
     * The editor is fetched once and shared by both nested callbacks. Only list sizes are checked,
     * not the billing results. Subscriptions come first; an empty subscription list triggers the
     * one-time query, and premiumuser drops to 0 only when both lists are empty. For example, one
     * active subscription gives premiumuser 1, the restored toast, and a restart through
     * handlePurchase. No subscription and one one-time purchase gives 1 with no restored toast.
     * Neither gives 0 and the no-records toast.
     */
    fun queryPurchases() {
        val activepurchchk = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val activepurchchkeditor = activepurchchk.edit()
        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, list ->
            if (list.size>0) {
                activepurchchkeditor.putInt("premiumuser", 1)
                activepurchchkeditor.commit()
                // Toasts are posted through runOnUiThread because the query callback is not
                // assumed to run on the main thread.
                runOnUiThread {
                    Toast.makeText(this,resources.getString(R.string.sub_restored),Toast.LENGTH_SHORT).show()
                }
                for (purchase in list) {
                    handlePurchase(purchase)
                }
            }
            else {
                billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult2, list2 ->
                    if (list2.size>0) {
                        activepurchchkeditor.putInt("premiumuser", 1)
                        activepurchchkeditor.commit()
                        for (purchase in list2) {
                            handlePurchase(purchase)
                        }
                    }
                    else {
                        activepurchchkeditor.putInt("premiumuser", 0)
                        activepurchchkeditor.commit()
                        runOnUiThread {
                            Toast.makeText(this,resources.getString(R.string.sub_no_records),Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * On a disconnect, the client is ended, cleared and rebuilt by this same method, so every
     * disconnect triggers a new connection attempt. After an OK setup it issues two independent
     * detail queries: subscriptions for the monthly and yearly ids, and in-app for the one-time
     * id. Either query can reveal the screen on its own.
     */
    fun connectBillingClient() {
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                billingClient!!.endConnection()
                billingClient = null
                connectBillingClient()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val subsskuList = ArrayList<String>()
                    subsskuList.add("recipes_monthly3")
                    subsskuList.add("recipes_yearly3")

                    val inappskuList = ArrayList<String>()
                    inappskuList.add("recipes_inapp")


                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(subsskuList).setType(BillingClient.SkuType.SUBS)

                    val params2 = SkuDetailsParams.newBuilder()
                    params2.setSkusList(inappskuList).setType(BillingClient.SkuType.INAPP)


                    // Label and field updates run through runOnUiThread. Each returned detail is
                    // matched by its product id. For example, a price of "$2.99" with a month
                    // string of "month" makes the monthly label read "$2.99 / month".
                    billingClient!!.querySkuDetailsAsync(params.build()) { subsBillingResult, skudetailsmonthlyandyearly ->

                        if (subsBillingResult.responseCode == BillingClient.BillingResponseCode.OK && skudetailsmonthlyandyearly != null) {
                            runOnUiThread {

                                for (skudetails in skudetailsmonthlyandyearly) {
                                    if (skudetails.sku == "recipes_monthly3") {
                                        monthlyrate.text = "${skudetails.price} / ${getString(R.string.month)}"
                                        skudetailsmonthly = skudetails
                                        try {
                                            // The dismiss is skipped when the activity is
                                            // finishing or destroyed, because this callback can
                                            // arrive after the dialog's cancel button closed the
                                            // screen. Any exception from dismissing is ignored.
                                            if(!isFinishing&&!isDestroyed) {
                                                if (progressDialog.isShowing) {
                                                    progressDialog.dismiss()
                                                }
                                            }
                                        }
                                        catch (e:Exception) {}
                                        hostRelativelayout.visibility = View.VISIBLE
                                    } else
                                        if (skudetails.sku == "recipes_yearly3") {
                                            yearlyrate.text = "${skudetails.price} / ${getString(R.string.year)}"
                                            skudetailsyearly = skudetails
                                            try {
                                                if(!isFinishing&&!isDestroyed) {
                                                    if (progressDialog.isShowing) {
                                                        progressDialog.dismiss()
                                                    }
                                                }
                                            }
                                            catch (e:Exception) {}
                                            hostRelativelayout.visibility = View.VISIBLE
                                        }

                                    // Any returned subscription with a non-empty free trial period
                                    // shows the trial message, and nothing here hides it again.
                                    if(skudetails.freeTrialPeriod.isNotEmpty()) {
                                        freetrialmsg.visibility = View.VISIBLE
                                    }
                                }

                            }
                        }
                        else if (subsBillingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            runOnUiThread {
                                Toast.makeText(this@PurchaseActivity,getString(R.string.no_network),Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    // Runs alongside the subscription query. Whichever returns first dismisses the
                    // dialog, and the later one finds it already hidden.
                    billingClient!!.querySkuDetailsAsync(params2.build()) { inappBillingResult, skudetailsonetimelist ->

                        if (inappBillingResult.responseCode == BillingClient.BillingResponseCode.OK && skudetailsonetimelist != null) {
                            runOnUiThread {

                                for (skudetails in skudetailsonetimelist) {
                                    if (skudetails.sku == "recipes_inapp") {
                                        // The one-time price is shown on its own, with no period
                                        // suffix.
                                        onetimerate.text = "${skudetails.price}"
                                        skudetailsonetime = skudetails
                                        try {
                                            if(!isFinishing&&!isDestroyed) {
                                                if (progressDialog.isShowing) {
                                                    progressDialog.dismiss()
                                                }
                                            }
                                        }
                                        catch (e:Exception) {}
                                        hostRelativelayout.visibility = View.VISIBLE
                                    }
                                }

                            }
                        }
                        else if (inappBillingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            runOnUiThread {
                                Toast.makeText(this@PurchaseActivity,getString(R.string.no_network),Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                }
            }
        })
    }

    /**
     * Restarts the app. It gets the package's launch intent, turns its component into a restart
     * intent that clears the task, starts it, and then ends the process with exit(0) so all
     * in-memory state starts fresh. A missing launch intent throws at the non-null assertion
     * before anything is started.
     */
    fun triggerRebirth(context: Context) {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(
            context.packageName
        )
        val componentName = intent!!.component
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }

}
