package com.Dravenix.laylaylayJoker;

import android.os.AsyncTask;

/**
 * A background lookup of a track's stream information, which the screen holds while its progress
 * dialog shows and cancels when that dialog is cancelled.
 */
public abstract class BlinkTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
}
