// Stand-in for GoogleAuthUtil and its exceptions of play-services-auth-base (token service; cannot run
// here), which GoogleAccountCredential asks for OAuth tokens: an account signed in through the GoogleSignIn
// stand-in with the scopes granted gets a token, made on the first request and kept until cleared;
// otherwise the caller is sent to the sign-in screen to grant them.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.api.Scope
import java.util.UUID

object GoogleAuthUtil {

    /** scope is "oauth2:" followed by the scopes, each after a space. */
    @JvmStatic
    @Throws(GoogleAuthException::class)
    fun getToken(context: Context, accountName: String, scope: String): String {
        val scopes = scope.removePrefix("oauth2:").split(' ').filter { it.isNotEmpty() }.map { Scope(it) }
        val account = Storage.getInstance(context).savedDefaultGoogleSignInAccount
        if (account?.email != accountName || !account.grantedScopes.containsAll(scopes)) {
            val options = GoogleSignInOptions.Builder().setAccountName(accountName)
                .requestScopes(scopes.first(), *scopes.drop(1).toTypedArray()).build()
            throw UserRecoverableAuthException(
                "NeedPermission",
                Intent(context, SignInHubActivity::class.java).putExtra(SignInHubActivity.EXTRA_CONFIG, options)
            )
        }
        val tokens = tokens(context)
        val key = "$accountName $scope"
        return tokens.getString(key, null) ?: UUID.randomUUID().toString().also { tokens.edit().putString(key, it).apply() }
    }

    /** Forgets a token (one the server refused); the next request gets a new one. */
    @JvmStatic
    fun clearToken(context: Context, token: String) {
        val tokens = tokens(context)
        tokens.edit().apply { tokens.all.filterValues { it == token }.keys.forEach { remove(it) } }.apply()
    }

    private fun tokens(context: Context) =
        context.applicationContext.getSharedPreferences("google_auth_tokens", Context.MODE_PRIVATE)
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, private val recoveryIntent: Intent?) :
    GoogleAuthException(message) {
    /** The screen that lets the user recover, here the sign-in screen that grants the scopes. */
    fun getIntent(): Intent? = recoveryIntent?.let { Intent(it) }
}

/** GoogleAccountCredential catches it; this stand-in never throws it, as Play services are always there. */
class GooglePlayServicesAvailabilityException(
    val connectionStatusCode: Int, message: String?, intent: Intent?
) : UserRecoverableAuthException(message, intent)
