// Stand-in for GoogleSignIn and GoogleSignInClient of play-services-auth (sign-in service; cannot sign in
// here). The account that SignInHubActivity signs in is kept in the sign-in Storage of play-services-base,
// as the real library keeps it; GoogleSignInAccount and GoogleSignInOptions are the served classes.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        Storage.getInstance(context).savedDefaultGoogleSignInAccount

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /** Opens the sign-in screen for the scopes of the options. */
    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java).putExtra(SignInHubActivity.EXTRA_CONFIG, options)

    /** Forgets the signed-in account. */
    fun signOut(): Task<Void> {
        Storage.getInstance(context).clear()
        return Tasks.forResult(null)
    }
}
