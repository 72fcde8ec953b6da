// Test hook of the Play Games stand-in (no such class in Play services): what the game sent to
// the clients, kept in memory for the process, and the actions of the intents they give.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PlayGamesState {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    /** Extra of the leaderboard intent: the leaderboard id. */
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.EXTRA_LEADERBOARD_ID";

    public static final Set<String> unlocked = new LinkedHashSet<>();
    public static final Set<String> revealed = new LinkedHashSet<>();
    /** Achievement id -> steps added so far. */
    public static final Map<String, Integer> increments = new HashMap<>();
    /** Leaderboard id -> best (highest) score submitted. */
    public static final Map<String, Long> scores = new HashMap<>();

    private PlayGamesState() {
    }
}
