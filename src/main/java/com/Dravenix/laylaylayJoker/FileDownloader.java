package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.Intent;

/**
 * Not written yet: its work is the subject of an open issue. It takes its intents and does nothing.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
