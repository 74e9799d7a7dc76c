package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not written yet: its work is the subject of an open issue. It takes its intents and does nothing.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
