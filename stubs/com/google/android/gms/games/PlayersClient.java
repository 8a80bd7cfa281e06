/*
 * Stand-in for Play Games' players client: the current player is the one signed in.
 */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        Player player = GamesSignInClient.signedIn;
        Log.i("PlayGames", "getCurrentPlayer: " + player);
        return new Task<Player>(player, player == null ? new IllegalStateException("not signed in") : null);
    }
}
