package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the games service's achievements (a sign-in service, not served): the achievements the
 * service holds and their unlocks, kept in memory. Loading needs a signed-in client.
 */
public final class Achievements {
    public interface LoadAchievementsResult {
        Status getStatus();

        AchievementBuffer getAchievements();
    }

    private final Set<String> mHeld = new LinkedHashSet<>();
    private final Set<String> mUnlocked = new HashSet<>();

    /** The service's side: an achievement that the game holds there. */
    public void define(String achievementId) {
        mHeld.add(achievementId);
    }

    public boolean isUnlocked(String achievementId) {
        return mUnlocked.contains(achievementId);
    }

    /**
     * The library uses forceReload to bypass its cache, but this stub ignores it.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        final Status status = new Status(apiClient.isConnected()
                ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        final AchievementBuffer buffer = new AchievementBuffer(mHeld);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    /**
     * The games service needs a connected client, but this stub records the unlock whatever the
     * client's state.
     */
    public void unlock(GoogleApiClient apiClient, String achievementId) {
        mUnlocked.add(achievementId);
    }

    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
