/*
 * Drives the ADB channel end to end through a launched activity, as the Dart side would, and
 * compares each answer as text. Each test launches the app with a native library directory,
 * usually the stubs directory, so the channel runs whatever binary lies there; hosts named fresh,
 * has-account and no-app get different outcomes from it. Calls on one activity share state:
 * pairing must come before connect, and setDeviceOwner goes to the host connected last until
 * disconnect clears it. The send helper turns success, error and not-implemented answers into
 * strings.
 */
package com.gartalio

import io.flutter.embedding.android.FlutterActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdbChannelTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Resolved against the working directory, so the tests must run from the directory that holds
     * stubs.
     */
    private val stubs = File("stubs")

    /**
     * The pairing port 37123 differs from the connect port 5555, and the expected messages echo
     * whichever port each call sent.
     */
    private fun pair(app: FlutterActivity, host: String, code: String) =
        send(app, "pair", mapOf("host" to host, "port" to 37123, "pairingCode" to code))

    private fun connect(app: FlutterActivity, host: String) =
        send(app, "connect", mapOf("host" to host, "port" to 5555))

    private fun pairAndConnect(app: FlutterActivity, host: String, code: String) {
        pair(app, host, code)
        connect(app, host)
    }

    @Test
    fun launchedAppAnswersOnItsChannel() {
        val app = launch(stubs)
        // With no arguments pair answers INVALID_ARGS, while a method the channel lacks falls back
        // to notImplemented.
        assertTrue(send(app, "pair").startsWith("error INVALID_ARGS"))
        assertEquals("not implemented", send(app, "reboot"))
    }

    @Test
    fun pairWithTheRightCodeSucceedsAndKeepsTheCodeOutOfTheLog() {
        assertEquals("success: Successfully paired to fresh:37123", pair(launch(stubs), "fresh", "PX4829"))
        // Joins every message logged under the AdbChannel tag so the pairing code can be checked
        // as absent.
        val logged = ShadowLog.getLogsForTag("AdbChannel").joinToString("\n") { it.msg }
        assertTrue(logged.contains("pair fresh:37123 <redacted>"))
        assertFalse(logged.contains("PX4829"))
    }

    @Test
    fun pairRefusesAWrongCodeAndAMissingOne() {
        val app = launch(stubs)
        assertEquals(
            "error PAIR_FAILED: Pairing did not succeed. Open the pairing screen again and re-scan. " +
                "| details: Failed: Wrong password or connection was dropped.",
            pair(app, "fresh", "PX0000"),
        )
        // Leaving out pairingCode is an argument error, not a failed pairing.
        assertTrue(send(app, "pair", mapOf("host" to "fresh", "port" to 37123)).startsWith("error INVALID_ARGS"))
    }

    @Test
    fun pairFailsWithoutAUsableBinary() {
        // An empty temporary directory has no libadb_exec.so; creating an empty file with that
        // name changes the failure to the empty-binary message.
        assertTrue(pair(launch(temp.root), "fresh", "PX4829").startsWith("error PAIR_FAILED: Pairing failed: ADB binary missing: "))
        temp.newFile("libadb_exec.so")
        assertTrue(pair(launch(temp.root), "fresh", "PX4829").startsWith("error PAIR_FAILED: Pairing failed: ADB binary is empty"))
    }

    @Test
    fun connectAfterPairSucceeds() {
        val app = launch(stubs)
        pair(app, "fresh", "PX4829")
        assertEquals("success: connected to fresh:5555", connect(app, "fresh"))
    }

    @Test
    fun connectRefusesAnUnpairedHostAndAMissingPort() {
        val app = launch(stubs)
        // Connecting before any pair on this activity fails, and the binary's own output arrives
        // as the error details.
        val answer = connect(app, "fresh")
        assertTrue(answer.startsWith("error CONNECT_FAILED: Could not connect."))
        assertTrue(answer.endsWith("details: failed to connect to fresh:5555"))
        assertTrue(send(app, "connect", mapOf("host" to "fresh")).startsWith("error INVALID_ARGS"))
    }

    @Test
    fun setDeviceOwnerAfterConnectSucceedsAndThenIsAlreadySet() {
        val app = launch(stubs)
        pairAndConnect(app, "fresh", "PX4829")
        // A second call on the same connected device reports the owner as already set instead of
        // failing.
        assertTrue(send(app, "setDeviceOwner").startsWith("success: Success: Device owner set to package com.renew.jss"))
        assertTrue(send(app, "setDeviceOwner").startsWith("success: Device owner is already set to the correct app."))
    }

    @Test
    fun setDeviceOwnerGoesToTheDeviceConnectedLastAndTellsWhyItRefuses() {
        val app = launch(stubs)
        pairAndConnect(app, "fresh", "PX4829")
        // Both hosts stay paired, but setDeviceOwner targets only the one connected most recently,
        // so each refusal names that host's condition.
        pairAndConnect(app, "has-account", "HM6612")
        assertTrue(send(app, "setDeviceOwner").startsWith("error DPM_FAILED: Remove all Google accounts"))
        pairAndConnect(app, "no-app", "TZ3904")
        assertTrue(send(app, "setDeviceOwner").startsWith("error DPM_FAILED: The app (com.renew.jss/.DeviceOwnerReceiver) is not installed"))
    }

    @Test
    fun disconnectForgetsTheDevice() {
        val app = launch(stubs)
        pairAndConnect(app, "fresh", "PX4829")
        assertEquals("success: Disconnected", send(app, "disconnect"))
        // After disconnect no device is selected, so setDeviceOwner fails with adb's no-devices
        // message as its details.
        assertTrue(send(app, "setDeviceOwner").endsWith("details: adb: no devices/emulators found"))
    }
}
