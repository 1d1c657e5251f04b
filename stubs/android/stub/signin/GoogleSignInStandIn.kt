// Stand-in del inicio de sesión con Google (el servicio de Google no corre aquí): entrega un ID token
// para la cuenta Google del dispositivo (AccountManager, tipo "com.google"), o una cancelación si no
// hay ninguna. El stand-in del backend acepta estos tokens en auth/google.
package stub.signin

import android.accounts.AccountManager
import android.content.Context

object GoogleSignInStandIn {
    fun signIn(context: Context, onResult: (idToken: String?, error: String?) -> Unit) {
        val account = AccountManager.get(context.applicationContext).getAccountsByType("com.google").firstOrNull()
        if (account == null) onResult(null, "Inicio con Google cancelado")
        else onResult("stub-google.${account.name}", null)
    }
}
