/*
 * The car app's entry point, named in the manifest with the androidx.car.app.CarAppService action.
 * Android Auto binds it and asks for a session; the session's first and only screen is the radio
 * panel, RadioScreen. A debug build accepts any car host, a release build only the known ones.
 */
package com.dorsavo.app.car

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import com.dorsavo.app.BuildConfig

class RadioCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator =
        if (BuildConfig.DEBUG) HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build()

    override fun onCreateSession(): Session = RadioSession()
}

/** One car connection: it shows the radio panel. */
class RadioSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = RadioScreen(carContext)
}
