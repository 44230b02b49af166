// Stand-in for the clash library's Global: the running Application, set at start.
package com.github.kr328.clash.common

import android.app.Application

object Global {
    lateinit var application: Application
}
