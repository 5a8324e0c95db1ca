// Stand-in for Flutter's MethodCall: a method name and the map of arguments sent with it.
package io.flutter.plugin.common

/**
 * Arguments are always a map here, while Flutter's MethodCall also carries non-map arguments.
 */
class MethodCall(val method: String, val arguments: Map<String, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
