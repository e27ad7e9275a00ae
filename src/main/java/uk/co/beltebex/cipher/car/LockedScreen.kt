/*
 * A screen that shows only the shared locked template, rebuilt each time the host asks for it.
 */
package uk.co.beltebex.cipher.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Template

internal class LockedScreen(carContext: CarContext) : Screen(carContext) {
    override fun onGetTemplate(): Template = lockedTemplate()
}
