// Stand-in for Flutter's embedding: the messenger keeps each channel's handler by name, so that a
// caller standing for Dart hands it a MethodCall. Nothing is encoded.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
