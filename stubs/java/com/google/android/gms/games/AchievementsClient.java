// Stand-in for Play Games' AchievementsClient: keeps what it is sent in PlayGamesState.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    AchievementsClient() {
    }

    public void unlock(String id) {
        // Recorded at once, with no signed-in account needed.
        PlayGamesState.unlocked.add(id);
    }

    public void increment(String id, int numSteps) {
        PlayGamesState.increments.merge(id, numSteps, Integer::sum);
    }

    public void reveal(String id) {
        PlayGamesState.revealed.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(PlayGamesState.ACTION_SHOW_ACHIEVEMENTS));
    }
}
