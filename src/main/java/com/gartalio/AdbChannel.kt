/*
 * Runs a bundled adb executable as a child process to pair with, connect to and enroll another
 * device over wireless debugging, all driven from Dart over a method channel. onMethodCall routes
 * each request to a handler, which checks its arguments, then runs adb on the IO scope and replies
 * on the main thread. Success is judged by matching text in adb's merged output, not by its exit
 * code. A successful connect stores its host:port in connectedTarget, setDeviceOwner reuses it,
 * and disconnect clears it.
 */
package com.gartalio

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each handler sends exactly one reply per call, either from its argument check or from its
 * launched coroutine.
 */
class AdbChannel(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "com.renew.jss/adb"
        private const val TAG = "AdbChannel"
    }

    /**
     * The IO dispatcher suits runAdb, which blocks a thread. SupervisorJob keeps one failed launch
     * from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Track the pre-connected target for use in setDeviceOwner
    @Volatile
    private var connectedTarget: String? = null

    /**
     * The bundled adb binary — ships as libadb_exec.so in the native
     * library directory.
     */
    private val adbBinary: File by lazy {
        File(context.applicationInfo.nativeLibraryDir, "libadb_exec.so")
    }

    /**
     * Home directory where adb stores its keys, a subdir of the
     * package's filesDir.
     */
    private val adbHome: File by lazy {
        // mkdirs runs once, on first access; its result is ignored, so a failure surfaces later
        // when adb cannot write there.
        File(context.filesDir, "adb-home").apply { mkdirs() }
    }

    /**
     * Temporary directory handed to adb via TMPDIR.
     */
    private val adbTmp: File by lazy {
        File(context.cacheDir, "adb-tmp").apply { mkdirs() }
    }

    /**
     * Must be called before Dart sends any call; this object handles every method on the channel.
     */
    fun register(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler(this)
    }

    /**
     * "disconnect" takes no arguments; any other unknown name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pair" -> handlePair(call, result)
            "connect" -> handleConnect(call, result)
            "setDeviceOwner" -> handleSetDeviceOwner(call, result)
            "disconnect" -> handleDisconnect(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Verify the adb binary exists and is executable. Returns null on success,
     * or an error message string on failure.
     */
    private fun ensureBinary(): String? {
        if (!adbBinary.exists()) {
            return "ADB binary missing: ${adbBinary.absolutePath}"
        }
        // A zero-length file counts as missing, so a broken extraction fails here with a clear
        // message instead of at process start.
        if (adbBinary.length() <= 0) {
            return "ADB binary is empty"
        }
        // Try to mark the binary executable if it isn't yet.
        if (!adbBinary.canExecute()) {
            // Passing false for ownerOnly grants execute to all users. The boolean result is
            // ignored, and canExecute is checked again to see whether it took effect.
            adbBinary.setExecutable(true, false)
            if (!adbBinary.canExecute()) {
                return "ADB binary not executable"
            }
        }
        return null
    }

    /**
     * Run `adb <args>` with a timeout, collecting stdout and stderr together.
     * Returns a Pair(output, errorOrNull). Blocks the calling thread.
     * On timeout, the output collected so far is returned.
     */
    private fun runAdb(
        timeoutMs: Long,
        vararg args: String,
    ): Pair<String, String?> {
        val binaryErr = ensureBinary()
        if (binaryErr != null) return Pair("", binaryErr)

        val cmd = mutableListOf<String>(adbBinary.absolutePath).apply { addAll(args) }
        // Keep the pairing code out of the log
        val logged = if (args.firstOrNull() == "pair" && args.size > 1) cmd.dropLast(1) + "<redacted>" else cmd
        Log.d(TAG, "RUN: ${logged.joinToString(" ")}")

        return try {
            val pb = ProcessBuilder(cmd)
            // Set environment so adb can write keys. HOME points at our
            // writable internal storage.
            pb.environment().apply {
                put("HOME", adbHome.absolutePath)
                put("TMPDIR", adbTmp.absolutePath)
                // Tell adb to use the hidden Android keys directory
                put("ADB_VENDOR_KEYS", File(adbHome, ".android").apply { mkdirs() }.absolutePath)
                // The app's native library directory is listed first, so libraries bundled beside
                // the binary are found before the system ones.
                put("LD_LIBRARY_PATH", listOf(
                    context.applicationInfo.nativeLibraryDir,
                    "/system/lib64",
                    "/apex/com.android.runtime/lib64",
                    "/vendor/lib64",
                ).joinToString(":"))
                // Removing these inherited variables makes adb use its default server address and
                // port.
                remove("ANDROID_ADB_SERVER_ADDRESS")
                remove("ANDROID_ADB_SERVER_PORT")
            }
            // Merging stderr into stdout lets one reader thread drain both, so a full stderr pipe
            // cannot stall the process.
            pb.redirectErrorStream(true)

            val process = pb.start()

            // Read output in a separate thread so we can timeout cleanly
            val output = StringBuffer()
            // StringBuffer is synchronized, so the reader thread can append while this thread
            // later reads it.
            val reader = Thread {
                process.inputStream.bufferedReader().forEachLine { line ->
                    output.append(line).append("\n")
                }
            }
            reader.start()

            // Wait with timeout
            val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            // destroyForcibly closes the pipe, which lets the reader's loop end. The short join
            // caps the extra wait, and whatever text was collected by then goes back to the
            // caller.
            if (!completed) {
                process.destroyForcibly()
                reader.join(500)
                val out = output.toString().trim()
                Log.w(TAG, "TIMEOUT after ${timeoutMs}ms. Output so far: $out")
                return Pair(out, "Timeout after ${timeoutMs}ms")
            }

            // After a normal exit the reader gets up to one second to finish. Output still unread
            // after that is left out of the result.
            reader.join(1000)
            val out = output.toString().trim()
            // The exit code is only logged; callers decide success from the text alone.
            Log.d(TAG, "EXIT=${process.exitValue()} OUT=${out.take(500)}")
            return Pair(out, null)
        } catch (e: Exception) {
            Log.e(TAG, "ADB execution failed", e)
            Pair("", e.message ?: "Unknown error")
        }
    }

    private fun handlePair(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        val port = call.argument<Int>("port")
        val code = call.argument<String>("pairingCode")

        // Missing arguments are rejected before any process starts.
        if (host == null || port == null || code == null) {
            result.error("INVALID_ARGS", "host, port, and pairingCode are required", null)
            return
        }

        scope.launch {
            // Wireless pairing — 45s is generous.
            val (out, err) = runAdb(45_000L, "pair", "$host:$port", code)
            // Flutter replies are sent on the platform thread, so every result call is switched to
            // Main.
            withContext(Dispatchers.Main) {
                if (err != null) {
                    result.error("PAIR_FAILED", "Pairing failed: $err", out)
                } else if (out.lowercase().contains("successfully paired") ||
                    out.lowercase().contains("already paired")) {
                    result.success(out)
                } else {
                    // Pairing may have failed silently
                    result.error("PAIR_FAILED",
                        "Pairing did not succeed. " +
                        "Open the pairing screen again and re-scan.", out)
                }
            }
        }
    }

    private fun handleConnect(call: MethodCall, result: MethodChannel.Result) {
        val host = call.argument<String>("host")
        val port = call.argument<Int>("port")

        if (host == null || port == null) {
            result.error("INVALID_ARGS", "host and port are required", null)
            return
        }

        scope.launch {
            val target = "$host:$port"
            val (out, err) = runAdb(30_000L, "connect", target)
            withContext(Dispatchers.Main) {
                if (err != null) {
                    result.error("CONNECT_FAILED", "Connection failed: $err", out)
                } else if (out.lowercase().contains("connected to") ||
                    out.lowercase().contains("already connected")) {
                    // The target is remembered only when the output confirms the connection.
                    connectedTarget = target
                    result.success(out)
                } else {
                    result.error("CONNECT_FAILED",
                        "Could not connect. Ensure both devices are on the same Wi-Fi " +
                        "and Wireless Debugging is on.", out)
                }
            }
        }
    }

    private fun handleSetDeviceOwner(call: MethodCall, result: MethodChannel.Result) {
        // Either argument may be omitted; the defaults form "<package>/.DeviceOwnerReceiver",
        // where the leading dot marks a class name relative to the package.
        val pkgName = call.argument<String>("packageName") ?: "com.renew.jss"
        val cls = call.argument<String>("receiverClass") ?: ".DeviceOwnerReceiver"
        val component = "$pkgName/$cls"

        scope.launch {
            // Use -s if we remember the connected target, otherwise plain
            val args: Array<out String> = connectedTarget?.let {
                arrayOf("-s", it, "shell", "dpm", "set-device-owner", component)
            } ?: arrayOf("shell", "dpm", "set-device-owner", component)

            val (out, err) = runAdb(30_000L, *args)
            withContext(Dispatchers.Main) {
                if (err != null) {
                    result.error("DPM_ERROR", "set-device-owner failed: $err", out)
                    // Returning here keeps the text checks below from sending a second reply.
                    return@withContext
                }
                val low = out.lowercase()
                // The first matching branch wins, so the order matters. For example, "Success:
                // Device owner set to package x" lowercases to contain both "success" and "device
                // owner" and is answered as success.
                when {
                    (low.contains("success") && low.contains("device owner")) ||
                    low.contains("device owner set") -> result.success(out)

                    // Already enrolled is reported as success
                    low.contains("already an admin") ||
                    low.contains("no need to set it again") -> result.success(
                        "Device is already enrolled with the correct app. $out")

                    low.contains("already the device owner") ||
                    low.contains("already a device owner") -> result.success(
                        "Device owner is already set to the correct app. $out")

                    // Each known dpm refusal is mapped to a message telling the operator what to
                    // change on the target device.
                    low.contains("already some accounts") -> result.error("DPM_FAILED",
                        "Remove all Google accounts from the customer device " +
                        "first, then try again.", out)

                    low.contains("users on the device") -> result.error("DPM_FAILED",
                        "Multiple user accounts exist. Factory reset the customer " +
                        "device and try again.", out)

                    low.contains("not allowed") -> result.error("DPM_FAILED",
                        "Device owner was not allowed. Factory reset the " +
                        "customer device and try again.", out)

                    low.contains("invalid component") -> result.error("DPM_FAILED",
                        "The app ($component) is not installed on the customer " +
                        "device. Install the customer app first, then retry.", out)

                    else -> result.error("DPM_FAILED",
                        "set-device-owner did not succeed. " +
                        "Make sure the customer device is freshly reset " +
                        "with no Google account.", out)
                }
            }
        }
    }

    private fun handleDisconnect(result: MethodChannel.Result) {
        scope.launch {
            // The target is cleared before adb is stopped, so a setDeviceOwner started after this
            // point runs without "-s".
            connectedTarget = null
            // kill-server stops the adb server, which ends every connection. Its output and error
            // are ignored, and the reply is always "Disconnected".
            runAdb(10_000L, "kill-server")
            withContext(Dispatchers.Main) {
                result.success("Disconnected")
            }
        }
    }
}
