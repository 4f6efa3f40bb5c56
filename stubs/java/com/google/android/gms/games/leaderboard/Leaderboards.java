package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the games service's leaderboards (a sign-in service, not served): each leaderboard's
 * best submitted score, kept in memory.
 */
public final class Leaderboards {
    private final Map<String, Long> mScores = new HashMap<>();

    public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        mScores.merge(leaderboardId, score, Math::max);
    }

    public Long getScore(String leaderboardId) {
        return mScores.get(leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
