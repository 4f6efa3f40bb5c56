package com.google.android.gms.games.achievement;

/**
 * Stand-in for the games service's achievement (a sign-in service, not served).
 */
public final class Achievement {
    private final String mAchievementId;

    public Achievement(String achievementId) {
        mAchievementId = achievementId;
    }

    public String getAchievementId() {
        return mAchievementId;
    }
}
