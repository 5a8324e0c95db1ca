// Stand-in for Flutter's DartExecutor: hands out the messenger between the Dart side and the app.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
