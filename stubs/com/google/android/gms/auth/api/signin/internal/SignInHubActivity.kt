// Stand-in for the sign-in screen of play-services-auth (sign-in service; cannot sign in here): signs in
// the first Google account on the device (AccountManager, type com.google), grants it the scopes of the
// options and answers RESULT_OK; with no Google account on the device it answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal

import android.accounts.AccountManager
import android.app.Activity
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class SignInHubActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = intent.getParcelableExtra<GoogleSignInOptions>(EXTRA_CONFIG)
        val account = AccountManager.get(this).getAccountsByType("com.google").firstOrNull()
        if (options == null || account == null) {
            setResult(RESULT_CANCELED)
        } else {
            val storage = Storage.getInstance(this)
            // Signing in again with the same account keeps the scopes granted before.
            val granted = storage.savedDefaultGoogleSignInAccount?.takeIf { it.email == account.name }
                ?.grantedScopes.orEmpty() + options.scopeArray
            storage.saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.fromAccountAndScopes(account, granted.first(), *granted.drop(1).toTypedArray()),
                options
            )
            setResult(RESULT_OK)
        }
        finish()
    }

    companion object {
        const val EXTRA_CONFIG = "config"
    }
}
