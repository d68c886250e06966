/*
 * Packs channel replies into lists. A success becomes a one-element list holding the result. A
 * failure becomes a three-element list: WakelockPlusFlutterError keeps its code, message and
 * details, while any other throwable gives its class simple name, its toString text, and its cause
 * plus stack trace. A recursive equality helper compares primitive arrays by content, and object
 * arrays, lists and maps element by element.
 */
@file:Suppress("UNCHECKED_CAST")

import android.util.Log

private fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

private fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is WakelockPlusFlutterError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

private fun deepEqualsWakelockPlusMessages(a: Any?, b: Any?): Boolean {
  if (a is ByteArray && b is ByteArray) {
    return a.contentEquals(b)
  }
  if (a is IntArray && b is IntArray) {
    return a.contentEquals(b)
  }
  if (a is LongArray && b is LongArray) {
    return a.contentEquals(b)
  }
  if (a is DoubleArray && b is DoubleArray) {
    return a.contentEquals(b)
  }
  if (a is Array<*> && b is Array<*>) {
    return a.size == b.size && a.indices.all { deepEqualsWakelockPlusMessages(a[it], b[it]) }
  }
  if (a is List<*> && b is List<*>) {
    return a.size == b.size && a.indices.all { deepEqualsWakelockPlusMessages(a[it], b[it]) }
  }
  // Maps match when their sizes are equal and every key of a is in b with a deep-equal value.
  // Equal sizes mean b cannot hold extra keys.
  if (a is Map<*, *> && b is Map<*, *>) {
    return a.size == b.size && a.all {
       (b as Map<Any?, Any?>).containsKey(it.key) &&
         deepEqualsWakelockPlusMessages(it.value, b[it.key])
    }
  }
  return a == b
}

/** Error of the wakelock_plus channel messages: its code, message and details reach the Dart side. */
class WakelockPlusFlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
