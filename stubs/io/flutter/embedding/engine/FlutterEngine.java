// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngine), which no
// registry here serves: it holds no Dart VM, only the DartExecutor whose messenger the channels use.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
