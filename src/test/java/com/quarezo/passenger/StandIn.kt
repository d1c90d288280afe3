package com.quarezo.passenger

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/** Starts the stand-in server (stubs/server) once per test run and helps tests wait for replies on the main looper. */
object StandIn {
    private var process: Process? = null

    /**
     * Synchronized so that two tests starting together do not launch two servers. Any listener
     * already on the port counts as started, whoever launched it.
     */
    @Synchronized
    fun start() {
        if (listening()) return
        // Uses the same Java install as the tests and runs the source file directly. This needs a
        // JDK that can launch single-file sources, and the project root as the working directory,
        // because the path is relative.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/server/StandInServer.java").redirectErrorStream(true).start()
        process = p
        // Kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        // Drains the merged stdout and stderr so the child never stalls on a full pipe. Lines are
        // echoed to stderr only when the STANDIN_LOG variable is set. The thread is a daemon, so
        // it never keeps the JVM alive.
        Thread {
            while (true) {
                val line = out.readLine() ?: break
                if (System.getenv("STANDIN_LOG") != null) System.err.println(line)
            }
        }.apply { isDaemon = true }.start()
        // Polls every 100 ms for up to 60 s. It fails at once if the child exits, for example when
        // its key store or places file cannot be read.
        val end = System.currentTimeMillis() + 60000
        while (!listening()) {
            check(p.isAlive && System.currentTimeMillis() < end) { "stand-in server did not start" }
            Thread.sleep(100)
        }
    }

    private fun listening(): Boolean = try {
        // Each probe has a 300 ms connect timeout, and any failure, refused or timed out, reads as
        // not listening.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 300) }; true
    } catch (e: Exception) {
        false
    }

    /** Calls the stand-in backend directly (test set-up only); returns the reply's text. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): String {
        val c = URL("https://demo.taxiapp.example/api/user/" + path).openConnection() as HttpsURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Codes of 400 and up are read from the error stream, so a 401 or 422 returns its JSON
        // message as text instead of throwing.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    /** Signs a new user up and in on the server and stores the token as ActivitySignIn does; returns the mail. */
    fun signedIn(first: String = "Ada"): String {
        start()
        val mail = uniqueMail()
        // The reply to signup is not checked. A failed signup shows up one step later: the signin
        // reply has no access_token, and getString throws.
        call("POST", "signup", JSONObject().put("first_name", first).put("last_name", "Lovelace").put("email", mail)
            .put("mobile", "5550100").put("dial_code", "+1").put("password", "secret12"))
        val token = JSONObject(call("POST", "signin", JSONObject().put("email", mail).put("password", "secret12")))
        val context = RuntimeEnvironment.getApplication()
        SharedHelper.putKey(context, "access_token", token.getString("access_token"))
        SharedHelper.putKey(context, "token_type", token.getString("token_type"))
        SharedHelper.putKey(context, "loggedIn", "true")
        return mail
    }

    /** Puts the phone at King's Cross, one of the stand-in's places, with the location permission granted. */
    fun atKingsCross() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted and the GPS provider enabled on the shadows first, so the
        // app's permission and provider checks pass before it reads the last known fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = 51.5308; here.longitude = -0.1238; here.time = System.currentTimeMillis()
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    fun token(): String = SharedHelper.getKey(RuntimeEnvironment.getApplication(), "access_token")

    fun uniqueMail(): String = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs everything posted to the main looper, such as the map fragment's
            // getMapAsync callback, before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The deadline is checked only after done, so a condition that holds on the last pass
            // still succeeds. The 50 ms sleep lets background threads make progress between
            // passes.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(50)
        }
    }

    /** Every text shown in the view tree, in order. */
    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        // GONE and INVISIBLE views are both skipped, and so are all their children, so a hidden
        // parent hides its whole subtree.
        if (view.visibility != View.VISIBLE) return out
        // Button labels and EditText contents are included, as both are TextViews. Hints are not
        // read.
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        // Walks depth-first, each parent before its children, in child index order.
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        return out
    }

    /**
     * Starts at the window's decor view, so TextViews outside the content view, such as a toolbar
     * title, are included too.
     */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)
}
