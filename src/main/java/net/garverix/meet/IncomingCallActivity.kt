package net.garverix.meet

/** The ring screen of an incoming call, shown over the lock screen; it closes instead of going home. */
class IncomingCallActivity : MainActivity() {
    override fun finishIncomingScreen() = finish()
}
