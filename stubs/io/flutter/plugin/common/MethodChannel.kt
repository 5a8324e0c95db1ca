// Stand-in for Flutter's MethodChannel: registers a handler for a named channel on a messenger.
package io.flutter.plugin.common

/**
 * There is no codec: calls pass as objects, whereas Flutter's encodes them with
 * StandardMethodCodec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /**
     * The handler cannot be null here, whereas Flutter's accepts null to remove it.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
