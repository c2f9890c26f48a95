// Stand-in for Expo's app context, as the host hands it to a module: the app's context and the
// host's event channel.
package expo.modules.kotlin

import android.content.Context
import android.os.Bundle

class AppContext(val reactContext: Context?, internal val onEvent: (String, Bundle?) -> Unit)
