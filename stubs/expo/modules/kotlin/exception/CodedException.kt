// Stand-in for Expo's CodedException: an error with a code that reaches JS.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
