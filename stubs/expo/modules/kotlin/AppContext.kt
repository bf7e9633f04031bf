// Stand-in for expo-modules-core's AppContext (see README): the host sets reactContext, null once lost.
package expo.modules.kotlin

import android.content.Context

class AppContext(var reactContext: Context?)
