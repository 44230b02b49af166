// Stand-in for the clash library's broadcast actions and permission (declared in the manifest).
package com.github.kr328.clash.common.constants

object Intents {
    const val ACTION_CLASH_STARTED = "com.skyhomevpn.myapp.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "com.skyhomevpn.myapp.CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = "com.skyhomevpn.myapp.CLASH_REQUEST_STOP"
}

object Permissions {
    const val RECEIVE_SELF_BROADCASTS = "com.skyhomevpn.myapp.RECEIVE_SELF_BROADCASTS"
}
