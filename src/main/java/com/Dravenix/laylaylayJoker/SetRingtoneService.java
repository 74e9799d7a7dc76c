/*
 * Reads the track, its playlist folder and the sound type from intent extras, copies the track,
 * sets the copy's media store URI as the default for that type, and reports the outcome as a local
 * broadcast. On API 29 and later the media store creates the file under a relative path and
 * supplies its output stream. On earlier versions the file is first written into the public
 * directory and then registered by its absolute path. Each intent is handled in turn on
 * IntentService's worker thread.
 */
package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone (type 1), notification sound (2) or alarm sound (4): it
 * copies the track into the public folder of that sound type, registered with the media store,
 * and makes the copy the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra key and for both result actions, RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.Dravenix.laylaylayJoker.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The default is changed only after copy has returned a registered URI; any failure
            // skips it and goes to the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // A receiver only gets an intent with a category if its filter lists that category, so
        // listeners must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, a bundled asset in the playlist folder, a file on a server or a file on the
     * device, into the public folder of its sound type and returns the copy's media store URI.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // An asset is opened under the folder when one is given, e.g. folder "jokes" and uri
        // "a.mp3" open "jokes/a.mp3"; with no folder the uri is the asset path.
        if (item.isAsset()) {
            in = getAssets().open(!TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        try {
            // Any type other than notification or alarm, the ringtone type included, goes to the
            // Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mime_type = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime_type != null ? mime_type : "audio/*");
            // Exactly one of the three sound flags is true, the one matching the type, and the
            // file is kept out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri registered;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                registered = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (registered == null) {
                    throw new IOException("The media store did not take " + name);
                }
                // write closes the media store's stream once the copy is done; if insert returned
                // null, nothing has been written.
                write(in, resolver.openOutputStream(registered));
            } else {
                File target_dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the folder and its parents if absent; an existing folder is left as is.
                target_dir.mkdirs();
                File target = new File(target_dir, name);
                // A file of the same name already in the folder is overwritten.
                write(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                registered = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (registered == null) {
                    throw new IOException("The media store did not take " + target);
                }
            }
            return registered;
        } finally {
            // Only the input is closed here; write has already closed the output.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes only the output stream, even on
     * failure, and leaves the input to the caller.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
