package com.Dravenix.laylaylayJoker;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored "player_type" name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // If the stored name is not a PlayerType constant, valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
