// Stand-in for Flutter's FlutterEngine: only the Dart executor that the app's channels use.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Needs no Context here, unlike Flutter's, which is built with one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
