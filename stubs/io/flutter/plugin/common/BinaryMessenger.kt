// Stand-in for Flutter's BinaryMessenger: keeps the handler of each channel and delivers the Dart
// side's method calls to it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** What the Dart side does when it invokes [call] on [channel]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // An unregistered channel answers notImplemented here, whereas in Flutter the Dart side
        // gets a MissingPluginException.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
