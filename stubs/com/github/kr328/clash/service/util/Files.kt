// Stand-in for the clash library's file helpers: the folder of imported config.
package com.github.kr328.clash.service.util

import android.content.Context

val Context.importedDir
    get() = filesDir.resolve("imported")
