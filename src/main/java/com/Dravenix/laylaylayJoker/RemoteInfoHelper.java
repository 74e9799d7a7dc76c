package com.Dravenix.laylaylayJoker;

/**
 * Receives the metadata read from a remote file or a bundled asset; StreamInfo.empty() when there
 * is none.
 */
public abstract class RemoteInfoHelper {
    /**
     * Called from the task's onPostExecute, once per finished lookup.
     */
    public abstract void finished(StreamInfo streamInfo);
}
