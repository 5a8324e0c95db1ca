package com.gartalio

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * README's start command: does the host's part. As Android's installer it points the app's
 * native library directory at stubs/, launches MainActivity, and as the Dart side sends each call
 * of -Dcalls ("method key=value ...; ...") to the channel and prints its answer.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Sends the app's log lines to stdout, between the printed calls and answers.
        ShadowLog.stream = System.out
        val activity = launch(File("stubs"))
        // Calls are split on ";" and blanks are skipped. Without -Dcalls nothing is sent.
        for (line in System.getProperty("calls").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val args = words.drop(1).associate { word ->
                val (key, value) = word.split("=", limit = 2)
                // Values made only of digits become Int, e.g. port=37123 becomes 37123. Values
                // beyond Int range throw.
                key to (if (value.matches(Regex("\\d+"))) value.toInt() else value)
            }
            println("> $line")
            println("< ${send(activity, words[0], args)}")
        }
    }
}

const val CHANNEL = "com.renew.jss/adb"

/** Installs the app with [nativeLibraryDir] as its native library directory and starts its launcher activity. */
fun launch(nativeLibraryDir: File): FlutterActivity {
    val app = RuntimeEnvironment.getApplication()
    // Set before the activity is built, since launching registers the channel.
    app.applicationInfo.nativeLibraryDir = nativeLibraryDir.absolutePath
    // Fails if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<FlutterActivity>
    return Robolectric.buildActivity(launcher, intent).setup().get()
}

/** Sends [method] with [args] as the Dart side does, and idles the main looper until it is answered. */
fun send(activity: FlutterActivity, method: String, args: Map<String, Any> = emptyMap()): String {
    // Null means unanswered, so every answer is a non-null string.
    var answer: String? = null
    val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "success: $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = "error $errorCode: $errorMessage | details: $errorDetails"
        }
        override fun notImplemented() { answer = "not implemented" }
    }
    activity.flutterEngine.dartExecutor.binaryMessenger.send(CHANNEL, MethodCall(method, args), result)
    // Idles the main looper until one of the Result callbacks runs. A call that is never answered
    // loops forever.
    while (answer == null) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return answer!!
}
