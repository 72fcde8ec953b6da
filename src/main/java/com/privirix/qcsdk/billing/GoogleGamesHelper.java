/*
 * Wraps Google Play Games achievements and leaderboards behind one shared instance. Every public
 * action first calls isSignedIn, which checks the last Google sign-in account and the stored
 * gamesClient, and quietly does nothing when that check fails. The show methods ask the matching
 * client for an intent and pass it to ActivityLaunchListener, which starts it from the given
 * activity once the task succeeds. The other methods hand IDs and values straight to the clients
 * and do not watch the returned tasks.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.privirix.qcsdk.util.ActivityUtil;

public final class GoogleGamesHelper {
    /**
     * Created when the class loads. isSignedIn checks only gamesClient, so achievementsClient and
     * leaderboardsClient must be set along with it, or the action methods throw
     * NullPointerException once the check passes.
     */
    public static GoogleGamesHelper instance = new GoogleGamesHelper();

    public AchievementsClient achievementsClient = null;
    public LeaderboardsClient leaderboardsClient = null;
    public GamesClient gamesClient = null;
    /** The signed-in Games account's name, set by AccountNameListener. */
    public String account = null;

    /**
     * True only when a last signed-in account exists, has not expired, and holds the Games lite
     * scope, and a Google login in this run set up the Games clients (Google keeps its account
     * across runs, before any login). Requires ActivityUtil.init to have run.
     */
    public boolean isSignedIn() {
        boolean hasAccount;
        GoogleSignInHelper.getInstance().getClass();
        GoogleSignInAccount googleSignInAccount =
                GoogleSignIn.getLastSignedInAccount(ActivityUtil.getAppContext());
        // A missing account and an expired account both count as signed out.
        if (googleSignInAccount == null || googleSignInAccount.isExpired()) {
            hasAccount = false;
        } else {
            hasAccount = true;
        }

        if (!hasAccount) {
            Log.d("GGame", "Google account not login");
            return false;
        }
        // Looks the account up again instead of reusing googleSignInAccount. A null gamesClient or
        // a missing games-lite scope makes the result false.
        return gamesClient != null && GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(ActivityUtil.getAppContext()),
                Games.SCOPE_GAMES_LITE);
    }

    public void showAchievements(Activity activity) {
        if (isSignedIn()) {
            // The intent arrives asynchronously. Only a success listener is attached, so if the
            // task fails nothing is shown and no error is reported.
            achievementsClient.getAchievementsIntent().addOnSuccessListener(new ActivityLaunchListener(this, activity));
        }
    }

    public void showLeaderBoard(Activity activity, String leaderBoardID) {
        if (isSignedIn()) {
            leaderboardsClient.getLeaderboardIntent(leaderBoardID).addOnSuccessListener(new ActivityLaunchListener(this, activity));
        }
    }

    public void unlock(String achievementID) {
        if (isSignedIn()) {
            // Fire-and-forget: the returned task is not observed, so a failed unlock goes
            // unnoticed here.
            achievementsClient.unlock(achievementID);
        }
    }

    public void increment(String achievementID, int numSteps) {
        if (isSignedIn()) {
            achievementsClient.increment(achievementID, numSteps);
        }
    }

    public void reveal(String achievementID) {
        if (isSignedIn()) {
            achievementsClient.reveal(achievementID);
        }
    }

    public void submitScore(String leaderBoardID, long score) {
        if (isSignedIn()) {
            // The score is sent as given, with no check on its range and no result handling.
            leaderboardsClient.submitScore(leaderBoardID, score);
        }
    }
}
