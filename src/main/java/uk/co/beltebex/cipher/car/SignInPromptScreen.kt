package uk.co.beltebex.cipher.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

/**
 * Shown when Android Auto connects but the user hasn't signed in on the phone yet.
 * The head unit offers no sign-in; this screen just points the user to the phone.
 */
class SignInPromptScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * No actions or header buttons: the head unit offers nothing to do here but read the prompt.
     */
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder("Open Cipher on your phone and sign in to use it in your car.")
            .setTitle("Cipher")
            .build()
    }
}
