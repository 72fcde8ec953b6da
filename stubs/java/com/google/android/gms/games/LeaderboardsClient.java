// Stand-in for Play Games' LeaderboardsClient: keeps submitted scores in PlayGamesState.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        // Higher always wins; real leaderboards may rank lower scores first.
        PlayGamesState.scores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(PlayGamesState.ACTION_SHOW_LEADERBOARD)
                .putExtra(PlayGamesState.EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
