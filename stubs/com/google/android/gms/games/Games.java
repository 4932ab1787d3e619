/*
 * Stand-in for the games service's leaderboards (a sign-in service, not rebuilt here): it builds
 * the leaderboard screen's Intent and keeps the best score per leaderboard.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final class Leaderboards {
        public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
        /** The best score submitted to each leaderboard. */
        public static final Map<String, Long> bestScores = new HashMap<String, Long>();

        public static Intent getLeaderboardIntent(Object client, String leaderboardId) {
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        /**
         * Keeps only the highest score in memory, whereas the games service's submitScore sends
         * each score to the server.
         */
        public static void submitScore(Object client, String leaderboardId, long score) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) bestScores.put(leaderboardId, score);
        }
    }
}
