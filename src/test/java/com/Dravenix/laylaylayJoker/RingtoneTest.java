/*
 * Drives the screen's actions for setting a track as ringtone, alarm or notification sound, and
 * the ringtone service behind them, under Robolectric. It checks the successful path and each way
 * a request is turned down. Each test first sets the write-settings app op and the storage
 * permission, registers a local receiver for the service's RINGTONE_SET and ERROR broadcasts, and
 * then starts the screen through Host. Success is judged from RingtoneManager's default URI and
 * the MediaStore row it names. Refusal is judged from no default, no broadcast and the screen's
 * pending fields being back at -1.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    /**
     * Every broadcast the local receiver gets, in order of arrival.
     */
    private final List<Intent> results = new ArrayList<Intent>();

    private Activity launch(boolean canWriteSettings, boolean storageGranted) throws Exception {
        // MODE_ERRORED is used for the refused case, in which the screen has to send the user to
        // the system settings screen.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storageGranted) {
            // Storage is granted only on request; otherwise the screen has to ask for it at
            // runtime.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        IntentFilter filter = new IntentFilter("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Dravenix.laylaylayJoker.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen starts, so no broadcast from the screen or the service is
        // missed; the DEFAULT category is added as well as the two actions.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        return host.launch().get();
    }

    private static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void assertNothingSet(Activity screen) {
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(results.isEmpty());
        // The screen's private pending fields are read by reflection; -1 in both means no request
        // is left waiting.
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingRingtoneType"));
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingTrackIndex"));
    }

    @Test
    public void alarmSoundOfABundledTrackBecomesTheDefaultAlarm() throws Exception {
        Activity screen = launch(true, true);

        // Row 0 is the bundled track whose asset is track_1.wav, which the byte comparison below
        // relies on.
        host.choose(row(screen, 0), "Set as alarm sound");
        host.run();

        assertEquals("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        Cursor registered = host.app.getContentResolver().query(alarm, null, null, null, null);
        assertTrue(registered.moveToFirst());
        // The default alarm must be a MediaStore row flagged IS_ALARM and filed under the alarms
        // directory, with content identical byte for byte to the asset.
        assertEquals(1, registered.getInt(registered.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        assertEquals(Environment.DIRECTORY_ALARMS, registered.getString(registered.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        registered.close();
        assertArrayEquals(host.app.getAssets().open("track_1.wav").readAllBytes(),
                host.app.getContentResolver().openInputStream(alarm).readAllBytes());
    }

    @Test
    public void refusedWriteSettingsSetsNothing() throws Exception {
        Activity screen = launch(false, true);

        host.choose(row(screen, 0), "Set as ringtone");
        host.run();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Confirming the dialog opens the system's manage-write-settings screen for a result;
        // coming back with RESULT_CANCELED while the op is still errored must leave nothing set.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.run();

        assertNothingSet(screen);
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        Activity screen = launch(true, false);

        host.choose(row(screen, 0), "Set as notification sound");
        host.run();
        // Without the grant the screen requests WRITE_EXTERNAL_STORAGE; the denial is handed to
        // onRequestPermissionsResult directly, with request code 2.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();

        assertNothingSet(screen);
    }

    @Test
    public void withoutExternalStorageTheScreenSaysSo() throws Exception {
        // With external storage unmounted, the screen refuses with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity screen = launch(true, true);

        host.choose(row(screen, 0), "Set as notification sound");
        host.run();

        assertEquals("Cannot set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNothingSet(screen);
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        // Writes the screen's saved playlist so that its first row is a live stream.
        TrackInfoTest.savePlaylist(host.app, new AudioItem("http://127.0.0.1:9/stream", "Radio", "", AudioItem.Source.LIVE));
        Activity screen = launch(true, true);

        host.choose(row(screen, 0), "Set as alarm sound");
        host.run();

        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet(screen);
    }

    @Test
    public void withoutAPhoneRadioThereIsNoRingtoneEntry() throws Exception {
        // With PHONE_TYPE_NONE, the long-press menu leaves out the ringtone entry but keeps the
        // alarm entry.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Activity screen = launch(true, true);

        List<String> entries = host.longPress(row(screen, 0));

        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as alarm sound"));
    }

    @Test
    public void aTrackThatCannotBeReadIsReported() throws Exception {
        // The screen is launched only so that the receiver gets registered; the service is then
        // started directly with an asset that does not exist.
        launch(true, true);

        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Gone", "", AudioItem.Source.ASSET))
                .putExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.run();

        // The failure arrives as an ERROR broadcast whose message names the missing file, and no
        // default alarm is set.
        assertEquals("com.Dravenix.laylaylayJoker.SetRingtoneService.ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
