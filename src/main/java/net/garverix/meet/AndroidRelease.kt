package net.garverix.meet

internal data class AndroidRelease(val versionCode: Int, val name: String)
