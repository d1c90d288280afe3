/*
 * Hosts the passenger app's main screen: a drawer holding a profile header and a menu list, plus a
 * frame where the home fragment and the menu's fragments are stacked. onCreate wires the header,
 * starts location and permission checks, fills the menu from getData through CustomAdapter, and
 * posts the home fragment. Taps on the menu reach onItemClick, which either opens a fragment
 * through loadFragment or asks for login through showCustomAlert. Login state, profile fields and
 * the access token live in SharedHelper under string keys; getPassengerDetails refreshes them from
 * the server, and logout clears them.
 */
package com.quarezo.passenger.NTActivity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.squareup.picasso.Picasso
import com.quarezo.passenger.NTAdapter.NavigationAdapter
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTCircularImageView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTFragment.FragmentAbout
import com.quarezo.passenger.NTFragment.FragmentEmergencyContact
import com.quarezo.passenger.NTFragment.FragmentHistory
import com.quarezo.passenger.NTFragment.FragmentHome
import com.quarezo.passenger.NTFragment.FragmentLanguage
import com.quarezo.passenger.NTFragment.FragmentListAddress
import com.quarezo.passenger.NTFragment.FragmentNavigationPayment
import com.quarezo.passenger.NTFragment.FragmentNotification
import com.quarezo.passenger.NTFragment.FragmentOffers
import com.quarezo.passenger.NTFragment.FragmentRefer
import com.quarezo.passenger.NTFragment.FragmentSupport
import com.quarezo.passenger.NTFragment.FragmentWallet
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTHelper.URLHelper
import com.quarezo.passenger.NTModel.NavigationDataModel
import com.quarezo.passenger.NTUtilites.CustomTypefaceSpan
import com.quarezo.passenger.NTUtilites.GPSTracker
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as the item click listener for its own drawer list, so onItemClick receives taps by row
 * position.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    /**
     * The one runtime permission checked and, if missing, requested in onCreate.
     */
    var mPermission: String = Manifest.permission.ACCESS_FINE_LOCATION

    var context: Context = this@MainActivity
    private var drawer: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var navigationView: NavigationView? = null
    private var mHandler: Handler? = null
    var nav_header_view: View? = null
    private var txtName: NTBoldTextView? = null
    private var navHeader: RelativeLayout? = null
    private var txtWebsite: TextView? = null
    private var imgProfile: NTCircularImageView? = null
    var loadingDialog: LoadingDialog? = null
    var activity: Activity = this@MainActivity

    var mainLayout: LinearLayout? = null
    var errorLayout: LinearLayout? = null
    var navListView: ListView? = null
    var pManager: PackageManager? = null

    /**
     * Tag given to the home fragment in loadHomeFragment; loadHomeFragment and loadFragment both
     * look the home fragment up by this tag.
     */
    var CURRENT_TAG: String = TAG_HOME
    var fragmentHomeback: FragmentHome? = null
    var footer_container: LinearLayout? = null

    private val shouldLoadHomeFragOnBackPress: Boolean = true


    var adapter: NavigationAdapter? = null
    var arrayList: ArrayList<NavigationDataModel> = ArrayList()
    var logVal: String? = null


    private var mLocationRequest: LocationRequest? = null
    var supportMapFragment: SupportMapFragment? = null

    private var customAdapter: CustomAdapter? = null


    private val UPDATE_INTERVAL = (10 * 1000).toLong()  /* 10 secs */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */

    /**
     * Holds the Google Play services availability code from onCreate; the location is only logged
     * when it equals ConnectionResult.SUCCESS.
     */
    var status: Int = 0

    var gps: GPSTracker? = null
    var layoutManager: LinearLayoutManager? = null

    private var toolbar: Toolbar? = null
    var locationReceiver: BroadcastReceiver? = null
    var msg: String? = null
    var utils: Utilities = Utilities()

    companion object {

        // TAGS used to attach the fragments
        private const val TAG_HOME = "home"
        private const val TAG_PAYMENT = "payments"
        // Request code passed with the location permission request, so a result for this request
        // can be matched.
        private const val REQUEST_CODE_PERMISSION = 2

        // Passed as msg_type to showCustomAlert to pick the title color and icon; any other value
        // leaves the icon empty and the title in its default color.
        const val ALERT_SUCCESS: Int = 0
        const val ALERT_ERROR: Int = 1
        const val ALERT_WARNING: Int = 2

    }

    /**
     * Builds the drawer and header, reads login state, starts token, permission and location
     * checks, fills the menu, then queues the home fragment. Steps are wrapped in try blocks so a
     * failure in one does not stop the rest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mHandler = Handler()

        drawer = findViewById<DrawerLayout>(R.id.drawer_layout)      //Handling Navigation View

        navigationView = findViewById<NavigationView>(R.id.nav_view)

        mainLayout = findViewById<LinearLayout>(R.id.mainActivity_mainLayout)

        errorLayout = findViewById<LinearLayout>(R.id.mainActivity_error_layout)

        // Created once here and reused by logout to show and hide progress.
        loadingDialog = LoadingDialog(activity)

        // navigation header
        navHeader = findViewById<RelativeLayout>(R.id.nav_header)
        txtName = navHeader!!.findViewById<NTBoldTextView>(R.id.usernameTxt)
        txtWebsite = navHeader!!.findViewById<TextView>(R.id.status_txt)
        imgProfile = navHeader!!.findViewById<NTCircularImageView>(R.id.img_profile)
        nav_header_view = findViewById<View>(R.id.nav_header_view)
        footer_container = findViewById<LinearLayout>(R.id.footer_container)

        // Read once at startup and only printed; the click handlers read "loggedIn" again at tap
        // time, so they see later changes.
        logVal = SharedHelper.getKey(context, "loggedIn")
        println("MainActivity logval=" + logVal)
        // The drawer cannot be swiped open by the user; the code only ever closes it.
        drawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        fragmentHomeback = FragmentHome()

        if (footer_container != null) {
            // Opens the driver app address from URLHelper with ACTION_VIEW, so whichever app
            // handles that link (store or browser) takes over.
            footer_container!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val driverAppUrl = URLHelper.DRIVER_APP_URL
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(driverAppUrl))
                    startActivity(intent)
                }
            })
        }


        if (nav_header_view != null) {
            nav_header_view!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only a stored "loggedIn" of exactly "true" opens the profile; anything else
                    // shows the login alert, whose OK button leads to sign-in.
                    if (SharedHelper.getKey(this@MainActivity, "loggedIn") == "true") {
                        drawer!!.closeDrawers()
                        val intent = Intent(activity, ActivityProfile::class.java)
                        intent.putExtra("tag", "personal")
                        startActivity(intent)
                    } else {
                        drawer!!.closeDrawers()
                        val message = resources.getString(R.string.app_name)
                        val subMessage = "Login To Access Details."
                        showCustomAlert(context, ALERT_ERROR, message, subMessage)
                    }
                }
            })
        }


        try {

            // Saves the Firebase instance token under "device_token" when the lookup succeeds; the
            // listener is scoped to this activity, so it is dropped if the activity stops first.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this@MainActivity, OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                        val newToken = instanceIdResult.token
                        SharedHelper.putKey(applicationContext, "device_token", "" + newToken)
                        Log.e("newToken", "device token updated")
                    })
            // Fills the header from cached preferences at once; getPassengerDetails later
            // overwrites these from the server.
            if (SharedHelper.getKey(this, "loggedIn") == "true") {

                txtName!!.setText(SharedHelper.getKey(context, "user_name"))
                // A picture is loaded only when the stored value is non-empty and differs from the
                // bare storage base address, which the server returns when no picture is set;
                // otherwise the view keeps whatever image it had.
                if (SharedHelper.getKey(context, "user_picture") != "" && SharedHelper.getKey(context, "user_picture") != "https://demo.taxiapp.example/storage") {

                    Picasso.with(context).load(SharedHelper.getKey(context, "user_picture")).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(imgProfile)
                }
            } else {

                // Guests see a blank name and the default icon.
                txtName!!.setText("")
                Picasso.with(context).load(R.drawable.ic_driver).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(imgProfile)
            }

            // Same behavior as the nav_header_view handler above, so a tap on either header view
            // acts alike.
            navHeader!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (SharedHelper.getKey(this@MainActivity, "loggedIn") == "true") {
                        drawer!!.closeDrawers()
                        val intent = Intent(activity, ActivityProfile::class.java)
                        intent.putExtra("tag", "personal")
                        startActivity(intent)
                    } else {
                        drawer!!.closeDrawers()
                        val message = resources.getString(R.string.app_name)
                        val subMessage = "Login To Access Details."
                        showCustomAlert(context, ALERT_ERROR, message, subMessage)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }



        drawer!!.setFitsSystemWindows(true)
        // Creating Toggles
        drawerToggle = ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer!!.addDrawerListener(drawerToggle!!)
        drawerToggle!!.syncState()

        pManager = packageManager

        try {
            // Asks for fine location only when it is not yet granted; the answer arrives
            // asynchronously, so the GPSTracker check below may still run without it.
            if (ActivityCompat.checkSelfPermission(this, mPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(mPermission), REQUEST_CODE_PERMISSION)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            gps = GPSTracker(context)
        } else {
            gps = GPSTracker(context)
        }

        // When location is off, GPSTracker shows its own settings prompt instead of reading a
        // position.
        if (gps!!.canGetLocation()) {

            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
            if (status == ConnectionResult.SUCCESS) {
                val lat_origin = gps!!.getLatitude()
                Log.d("dashlatlongon", lat_origin.toString() + "-" + gps!!.getLongitude())
            }

        } else {
            gps!!.showSettingsAlert()
        }

        // A "message" extra in the launching intent, as a notification or another screen might
        // pass, is shown once as an alert.
        var intent: Intent = getIntent()
        var extras: Bundle? = intent.getExtras()
        if (extras != null) {
            if (extras.getString("message") != null) {
                utils.showAlert(context, extras.getString("message"))
            }
        }


        // The menu list sits inside the header layout, so it is looked up there rather than on the
        // activity.
        navListView = navHeader!!.findViewById(R.id.navListView)


        //rendering view
        layoutManager = LinearLayoutManager(context)

        // getData order fixes the row positions that onItemClick switches on.
        customAdapter = CustomAdapter((activity as MainActivity), getData())
        navListView!!.setAdapter(customAdapter)

        navListView!!.setOnItemClickListener(this)
        // Raises the list above its siblings in the header so it draws on top and gets touches
        // first.
        navListView!!.bringToFront()

        // The home fragment is committed on a later message, after onCreate returns.
        loadHomeFragment()


        val toggle = object : ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                getPassengerDetails()
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Keeps the screen on for as long as this window is visible; adding the flag again on each
        // resume has no further effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs on every resume with a stored token, so profile edits made in ActivityProfile show
        // in the drawer header when the user comes back. It also means a network failure toasts
        // again on each resume. A guest has no token to send.
        if (SharedHelper.getKey(this, "access_token").isNotEmpty()) getPassengerDetails()

    }

    private fun onLocationChanged(location: Location) {
        // New location has now been determined
        msg = "Updated Location: " +
                location.getLatitude().toString() + "," +
                location.getLongitude().toString()
    }


    /**
     * Confirms logout in a dialog that cannot be dismissed by back or outside taps, so only OK or
     * Cancel closes it.
     */
    fun showLogoutDialog() {

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.layout_alert, null)
        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView)
        val dialog = alertDialog.create()
        val title_txt: NTTextView = dialogView.findViewById(R.id.tv_alert_title)
        val desc_txt: NTTextView = dialogView.findViewById(R.id.tv_alert_desc)
        val okBtn: NTTextView = dialogView.findViewById(R.id.tv_alert_okBtn)
        val noBtn: NTTextView = dialogView.findViewById(R.id.tv_alert_noBtn)
        title_txt.setText(resources.getString(R.string.alert_logout_title))
        desc_txt.setText(resources.getString(R.string.logout_alert))
        okBtn.setText(resources.getString(R.string.ok))
        noBtn.setText(resources.getString(R.string.cancel))
        okBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // logout only sends the request; the screen change happens later in its response
                // listener, so the dialog is dismissed right after the call.
                logout()

                dialog.dismiss()
            }

        })


        noBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                dialog.dismiss()
            }

        })
        // Window features and attributes are set before show, since a feature request is not
        // allowed once the dialog's content exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes!!.windowAnimations = R.style.dialog_animation
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.show()
    }

    /**
     * Calls the logout endpoint with the stored token. Only a successful response clears local
     * data and returns to ActivityBegin; on failure a toast names the error type and the user
     * stays logged in locally.
     */
    private fun logout() {
        if (loadingDialog != null) {
            loadingDialog!!.showDialog()
        }
        val apiUrl = "https://demo.taxiapp.example/api/user/logout"
        Utilities.PrintAPI_URL(apiUrl, "GET")

        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, apiUrl, null, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }

            Utilities.printAPI_Response(response.toString())
            // Preferences are wiped first, then "loggedIn" is written as "false", so the guest
            // state survives the clear.
            SharedHelper.clearSharedPreferences(activity)
            SharedHelper.putKey(activity, "loggedIn", "false")
            val intent = Intent(activity, ActivityBegin::class.java)
            // CLEAR_TASK with NEW_TASK removes this activity and everything under it, so back from
            // ActivityBegin cannot return to the logged-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        },
                Response.ErrorListener { error ->
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    // Volley error subclasses are tested from the most specific upward:
                    // NoConnectionError and AuthFailureError are checked before the more general
                    // NetworkError. An error matching none of them shows no toast.
                    try {
                        if (error is TimeoutError) {

                            Toast.makeText(activity, activity.getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show();
                        } else if (error is NoConnectionError) {

                            Toast.makeText(activity, activity.getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                        } else if (error is AuthFailureError) {

                            Toast.makeText(activity, activity.getString(R.string.error_auth_failure), Toast.LENGTH_LONG).show();
                        } else if (error is ServerError) {

                            Toast.makeText(activity, activity.getString(R.string.error_server_connection), Toast.LENGTH_LONG).show();
                        } else if (error is NetworkError) {

                            Toast.makeText(activity, activity.getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        } else if (error is ParseError) {

                            Toast.makeText(activity, activity.getString(R.string.error_parse), Toast.LENGTH_LONG).show();
                        }
                    } catch (e: Exception) {
                        e.printStackTrace();
                        Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // Headers are built when Volley sends the request, so they carry the token stored at
            // that moment.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()

                headers["X-localization"] = "en"
                headers["Content-Type"] = "application/json"
                headers["X-Requested-With"] = "XMLHttpRequest"
                // Joins token type and token with a space, for example a type "Bearer" and token
                // "abc" give "Bearer abc".
                headers["Authorization"] = SharedHelper.getKey(activity, "token_type") + " " + SharedHelper.getKey(activity, "access_token")
                return headers
            }
        }
        // Queued on the app-wide Volley queue; listeners run later on the main thread.
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The transaction is posted to mHandler, so it runs after the current message (for example
     * onCreate) has finished. The home fragment is added under CURRENT_TAG, so a home restored with
     * the activity takes the early return.
     */
    fun loadHomeFragment() {

        // if user select the current navigation menu again, don't do anything
        // just close the navigation drawer
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) != null) {
            // Home is already present, for example after a configuration change restored it, so
            // adding another would stack a duplicate.
            drawer!!.closeDrawers()

            return
        }

        // Built as a Runnable so the transaction can be posted to mHandler rather than committed
        // inside the current call.
        val mPendingRunnable = object : Runnable {
            override fun run() {
                // add the home fragment to the main content
                val fragment = FragmentHome()
                val fragmentTransaction = getSupportFragmentManager().beginTransaction()

                // Uses add, not replace, so later fragments from loadFragment can hide this one
                // and reveal it again on pop.
                fragmentTransaction.add(R.id.frame, fragment, CURRENT_TAG)
                // onBackPressed treats a top entry named "Home" as the bottom of navigation and
                // does nothing.
                fragmentTransaction.addToBackStack("Home")
                fragmentTransaction.commit()
            }
        }

        // If mPendingRunnable is not null, then add to the message queue
        if (mPendingRunnable != null) {
            mHandler!!.post(mPendingRunnable)
        }

        // Closing drawer
        drawer!!.closeDrawers()


    }


    private fun applyFontToMenuItem(mi: MenuItem) {
        val font = ResourcesCompat.getFont(applicationContext, R.font.opensregular)
        val mNewTitle = SpannableString(mi.title)
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = mNewTitle
    }

    /**
     * Inflates the action bar menu; returning true makes it shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The settings item is consumed with no action; other items fall to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)

    }

    /**
     * Chooses what back does from the name of the top support back stack entry, since all fragment
     * transactions here go through the support manager.
     */
    override fun onBackPressed() {
        val fragments = getFragmentManager()
        // The platform fragment manager is consulted first; this class only adds fragments through
        // the support manager, so for those the else branch decides.
        if (fragments.getBackStackEntryCount() > 0) {
            // Yes we can pop the fragment back stack
            getFragmentManager().popBackStack()
        } else {
            try {
                val backStackCount = getSupportFragmentManager().getBackStackEntryCount()
                // Reads the newest entry; with an empty back stack the index becomes -1, the
                // lookup throws and the outer catch swallows it, so back does nothing.
                val name = getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1).getName()
                println("BACK STACK : " + name)
                try {
                    // Example: stack [Home, History] gives name "History", which falls to the
                    // final else; super.onBackPressed pops History, undoing its hide of home so
                    // home shows again.
                    if (name == "Payment") {
                        super.onBackPressed()
                    } else if (name == "Home") {
                    } else if (name == "Address List") {
                        // Adds a fresh home on top instead of popping, leaving the earlier entries
                        // on the stack.
                        loadFragment(FragmentHome(), "Home");

                    } else {
                        super.onBackPressed()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Opens a menu screen over home: the home fragment, found by CURRENT_TAG, is hidden, the new
     * fragment is added to the same frame and the step is recorded under aBackstack. fragment must
     * be non-null or the !! throws.
     */
    fun loadFragment(fragment: Fragment?, aBackstack: String?) {

        val frag_back = getSupportFragmentManager().findFragmentByTag(CURRENT_TAG)
        val transaction = getSupportFragmentManager().beginTransaction()
        // If home is not yet attached, for example before the posted home transaction runs,
        // nothing is hidden and the new fragment draws over an empty frame.
        frag_back?.let { transaction.hide(it) }
        transaction.add(R.id.frame, fragment!!)
        // Popping this entry removes the added fragment and reverses the hide, restoring home.
        transaction.addToBackStack(aBackstack)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    /**
     * Shows a one-button alert styled by msg_type. The dialog cannot be cancelled, so OK is the
     * only way out.
     */
    fun showCustomAlert(context: Context, msg_type: Int, title: String?, desc: String) {
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(context)
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.layout_custom_alert, null)
        alertDialog.setCancelable(false)
        alertDialog.setView(dialogView)
        val dialog = alertDialog.create()
        val alert_image: ImageView = dialogView.findViewById(R.id.alert_image)
        val btnOk: NTBoldTextView = dialogView.findViewById(R.id.btnOk)
        val alert_title: NTBoldTextView = dialogView.findViewById(R.id.alert_title)
        val alert_desc: NTTextView = dialogView.findViewById(R.id.alert_desc)
        var drawable: Drawable? = null
        // Each ALERT_ constant sets a title color and icon; the icon is fetched only on Lollipop
        // and later, because Context.getDrawable exists only from that level.
        when (msg_type) {
            ALERT_SUCCESS -> {
                alert_title.setTextColor(context.resources.getColor(R.color.green))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getDrawable(R.drawable.icon_success)
                }
            }
            ALERT_ERROR -> {
                alert_title.setTextColor(context.resources.getColor(R.color.red))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getDrawable(R.drawable.icon_error)
                }
            }
            ALERT_WARNING -> {
                alert_title.setTextColor(context.resources.getColor(R.color.quantum_yellow))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getDrawable(R.drawable.icon_warning)
                }
            }
        }
        // A null drawable clears the image, as happens for unknown types or older platforms.
        alert_image.setImageDrawable(drawable)

        alert_title.text = title
        alert_desc.text = desc


        btnOk!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Sign-in opens only when desc equals this exact text, which every caller in this
                // class passes; changing the wording in a caller without changing it here stops
                // the redirect.
                if (desc == "Login To Access Details.") {
                    val intent = Intent(this@MainActivity, ActivitySignIn::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                dialog.dismiss()


            }

        })


        // Set before show, as the dialog's features must be requested before its content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes!!.windowAnimations = R.style.dialog_animation
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()


    }

    /**
     * Fetches the user's profile with the stored token, caches each field in preferences and
     * refreshes the drawer header. Called from onResume, and errors surface only as toasts.
     */
    private fun getPassengerDetails() {

        val detailsURL = "https://demo.taxiapp.example/api/user/details"
        Utilities.PrintAPI_URL(detailsURL, "GET")
        val profileObjectRequest = object : JsonObjectRequest(Request.Method.GET, detailsURL, null, Response.Listener { response ->
            Utilities.printAPI_Response(response.toString())

            // A successful fetch counts as proof of login, so "loggedIn" is set to "true" before
            // the fields are stored.
            if (response != null) {

                SharedHelper.putKey(context, "loggedIn", "true")
                // optString gives an empty string for a missing field, so an absent field
                // overwrites the cached value with empty text.
                SharedHelper.putKey(context, "wallet_balance", response!!.optString("wallet_balance"));
                SharedHelper.putKey(context, "user_name", response!!.optString("first_name"))
                SharedHelper.putKey(context, "user_mail", response!!.optString("email"))
                SharedHelper.putKey(context, "user_mobile", response!!.optString("mobile"))
                SharedHelper.putKey(context, "user_gender", response!!.optString("gender"))
                SharedHelper.putKey(context, "user_picture", response!!.optString("picture"))
                SharedHelper.putKey(context, "currency", response!!.optString("currency"))
                SharedHelper.putKey(context, "contact_number", response!!.optString("contact_number"))

                // "loggedIn" was just written as "true", so this reads back that value and takes
                // the first branch.
                if (SharedHelper.getKey(this, "loggedIn") == "true") {

                    txtName!!.setText(SharedHelper.getKey(context, "user_name"))

                    if (SharedHelper.getKey(context, "user_picture") != "" && SharedHelper.getKey(context, "user_picture") != "https://demo.taxiapp.example/storage") {
                        Picasso.with(context).load(SharedHelper.getKey(context, "user_picture")).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(imgProfile)
                    }
                } else {

                    txtName!!.setText("")
                    Picasso.with(context).load(R.drawable.ic_driver).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(imgProfile)
                }
            }
        },
                Response.ErrorListener { error ->

                    try {
                        if (error is TimeoutError) {

                            Toast.makeText(context, context.getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show();
                        } else if (error is NoConnectionError) {

                            Toast.makeText(context, context.getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                        } else if (error is AuthFailureError) {

                            Toast.makeText(context, context.getString(R.string.error_auth_failure), Toast.LENGTH_LONG).show();
                        } else if (error is ServerError) {

                            Toast.makeText(context, context.getString(R.string.error_server_connection), Toast.LENGTH_LONG).show();
                        } else if (error is NetworkError) {

                            Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        } else if (error is ParseError) {

                            Toast.makeText(context, context.getString(R.string.error_parse), Toast.LENGTH_LONG).show();
                        }
                    } catch (e: Exception) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // Same header set as logout, read when the request is sent.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["X-localization"] = "en";
                headers["Content-Type"] = "application/json";
                headers["X-Requested-With"] = "XMLHttpRequest";
                headers["Authorization"] = SharedHelper.getKey(context, "token_type") + " " + SharedHelper.getKey(context, "access_token");
                return headers
            }
        }
        // Queued like logout; the header updates once the response arrives.
        NTApplication.getInstance().addToRequestQueue(profileObjectRequest)
    }


    /**
     * Builds the 12 menu rows by pairing icons[i] with title[i]; the two arrays must stay in the
     * same order, since the row index is what onItemClick acts on.
     */
    fun getData(): List<NavigationDataModel> {
        val data = java.util.ArrayList<NavigationDataModel>()

        val icons = intArrayOf(R.drawable.pro_yourtrips, R.drawable.pro_promocode, R.drawable.pro_payment, R.drawable.pro_wallet,R.drawable.pro_emergency,  R.drawable.pro_settings, R.drawable.pro_language, R.drawable.pro_favadd, R.drawable.support,R.drawable.pro_notification , R.drawable.pro_refer,  R.drawable.pro_logout)

        val title = arrayOf(activity.resources.getString(R.string.action_trips), activity.resources.getString(R.string.action_promocode), activity.resources.getString(R.string.action_payment),activity.resources.getString(R.string.action_wallet),activity.resources.getString(R.string.action_emergency_contact), activity.resources.getString(R.string.action_settings), activity.resources.getString(R.string.action_language), activity.resources.getString(R.string.action_favorite),activity.resources.getString(R.string.action_support),  activity.resources.getString(R.string.action_notification), activity.resources.getString(R.string.action_refer_earn),activity.resources.getString(R.string.action_logout))
        var i = 0
        // Stops at the shorter array, so an extra icon or title is dropped rather than throwing;
        // with 12 of each, rows 0 to 11 are made.
        while (i < title.size && i < icons.size) {
            val current = NavigationDataModel()
            current.icon = icons[i]
            current.title = title[i]
            data.add(current)
            i++
        }
        return data
    }

    /**
     * Dispatches a menu tap by row position. Rows 0 to 2 (trips, promo code, payment) need login,
     * the others open for anyone, and row 11 asks to log out.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

        when (position) {
            0 -> {

                // Only a stored value of exactly "false" blocks access; any other value opens the
                // fragment.
                if (SharedHelper.getKey(this@MainActivity, "loggedIn") == "false") {
                    drawer!!.closeDrawers()

                    val message = resources.getString(R.string.app_name)
                    val subMessage = "Login To Access Details."

                    showCustomAlert(context, ALERT_ERROR, message, subMessage)
                } else {
                    drawer!!.closeDrawers()
                    loadFragment(FragmentHistory(), "History")
                }
            }
            1 -> {
                if (SharedHelper.getKey(this@MainActivity, "loggedIn") == "false") {
                    drawer!!.closeDrawers()

                    val message = resources.getString(R.string.app_name)
                    val subMessage = "Login To Access Details."

                    showCustomAlert(context, ALERT_ERROR, message, subMessage)
                } else {
                    drawer!!.closeDrawers()
                    loadFragment(FragmentOffers(), "Offers")
                }
            }
            2 -> {
                if (SharedHelper.getKey(this@MainActivity, "loggedIn") == "false") {
                    drawer!!.closeDrawers()

                    val message = resources.getString(R.string.app_name)
                    val subMessage = "Login To Access Details."

                    showCustomAlert(context, ALERT_ERROR, message, subMessage)
                } else {
                    drawer!!.closeDrawers()
                    loadFragment(FragmentNavigationPayment(), "payment")
                }
            }
            // Wallet and the rows after it skip the login check.
            3 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentWallet(), "Wallet")
            }
            4 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentEmergencyContact(), "Emergency")
            }
            5 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentAbout(), "About")
            }
            6 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentLanguage(), "Language")
            }
            7 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentListAddress(), "List Address")
            }
            8 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentSupport(), "Support")
            }
            9 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentNotification(), "Notification")
            }
            10 -> {
                drawer!!.closeDrawers()
                loadFragment(FragmentRefer(), "Refer")
            }
            // The last row from getData, matching the logout title and icon.
            11 -> {
                drawer!!.closeDrawers()
                showLogoutDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Feeds the drawer list from a fixed list of NavigationDataModel; the row count is the list
     * size.
     */
    inner class CustomAdapter(val activity: MainActivity, items: List<NavigationDataModel>) : BaseAdapter() {

        var items: List<NavigationDataModel> = items


        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        /**
         * Every row reports id 0, so callers tell rows apart only by position.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Inflates a fresh row on each call and ignores convertView, then sets its icon and title
         * from the item at position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater: LayoutInflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.custom_tv, null)
            val imgIcon: ImageView = view.findViewById(R.id.navIcon)
            val text: TextView = view.findViewById(R.id.navTitle)
            imgIcon.setImageResource(items[position].icon)
            text.text = items[position].title
            return view
        }


    }
}
