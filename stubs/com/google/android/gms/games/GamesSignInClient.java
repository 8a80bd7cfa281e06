/*
 * Stand-in for Play Games sign-in: nobody is signed in until signIn() signs in a player, with an
 * id of the stand-in's own, for the rest of the process; while cancels is set, the player
 * cancels the sign-in and nobody is signed in.
 */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GamesSignInClient {
    static Player signedIn = null;
    static boolean cancels = false;

    public Task<AuthenticationResult> isAuthenticated() {
        Log.i("PlayGames", "isAuthenticated: " + (signedIn != null));
        return new Task<AuthenticationResult>(new AuthenticationResult(signedIn != null), null);
    }

    public Task<AuthenticationResult> signIn() {
        if (cancels)
            return new Task<AuthenticationResult>(new AuthenticationResult(false), null);
        if (signedIn == null)
            signedIn = new Player("player-" + UUID.randomUUID());
        Log.i("PlayGames", "signIn: " + signedIn);
        return new Task<AuthenticationResult>(new AuthenticationResult(true), null);
    }
}
