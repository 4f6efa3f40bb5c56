package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the games service's achievement buffer (a sign-in service, not served): close()
 * releases its data.
 */
public final class AchievementBuffer implements Iterable<Achievement> {
    private List<Achievement> mAchievements = new ArrayList<>();

    AchievementBuffer(Iterable<String> achievementIds) {
        for (String id : achievementIds) {
            mAchievements.add(new Achievement(id));
        }
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }

    public void close() {
        mAchievements = Collections.emptyList();
    }
}
