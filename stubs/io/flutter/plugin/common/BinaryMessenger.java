// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger), which no
// registry here serves. Messages are not encoded: a channel hands its handler to the messenger as is.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Stand-in only: where MethodChannel registers its handler. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
