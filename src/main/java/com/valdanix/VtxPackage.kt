/*
 * Gives React Native one native module, a VtxNativeModule bound to the supplied context, and no
 * view managers.
 */
package com.valdanix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VtxPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(VtxNativeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
