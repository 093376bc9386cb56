/*
 * Robolectric tests of what MainActivity does at start: the home feed is requested and shown, the
 * room tab asks for a login, and a main screen built anew takes over the tabs. The last two tests
 * follow the update check, which first asks for storage permission. Once permission is granted
 * through onRequestPermissionsResult, the version held in the store of AppHarness.server() decides
 * whether a dialog appears. Accepting the dialog downloads the package and starts the installer,
 * and the last test puts version 1 back in a finally block.
 */
package com.example.zb.hongdu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.example.zb.hongdu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.example.zb.hongdu.AppHarness.launch;
import static com.example.zb.hongdu.AppHarness.shown;
import static com.example.zb.hongdu.AppHarness.tap;
import static com.example.zb.hongdu.AppHarness.waitForToast;
import static com.example.zb.hongdu.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startBuildsTheHomeTabAndTheRoomTabAsksForLogin() throws Exception {
        MainActivity activity = launch();

        // Launching registers the activity as HDApplication.homeFragmentActivity.
        assertSame(activity, HDApplication.homeFragmentActivity);
        // The loading image is hidden once the feed request is answered, and the list is visible
        // after that.
        waitUntil("the feed request answered", () -> !shown(activity, R.id.ivNoteInHomeLoading));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvNoteListInHome).getVisibility());

        tap(activity, R.id.tab_room);
        waitForToast(activity.getString(R.string.no_login_tip));
    }

    @Test
    public void aMainScreenOpenedAgainIsTheOneItsTabsWorkOn() throws Exception {
        MainActivity first = launch();
        AppHarness.register(first);
        first.finish();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idle();

        // The room tab is tapped first because the favourites tab is locked until a room has been
        // opened; the empty tip must then appear on the screen built afterwards, not on the
        // finished one.
        tap(again, R.id.tab_room);
        tap(again, R.id.tab_favorites);
        waitUntil("the empty favourites tip on the new screen", () -> shown(again, R.id.tvEmptyFavsTip));
    }

    @Test
    public void updateCheckAsksForStoragePermissionWhenMissing() throws Exception {
        MainActivity activity = launch();

        // Launching is all it takes: without WRITE_EXTERNAL_STORAGE granted, the start asks for it
        // with REQUEST_MOUNT_AND_WRITE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(HDApplication.REQUEST_MOUNT_AND_WRITE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void grantedUpdateCheckOffersOnlyANewerVersionAndDownloadsItForInstall() throws Exception {
        MainActivity activity = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        activity.onRequestPermissionsResult(HDApplication.REQUEST_MOUNT_AND_WRITE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The sleep and the idle give the background check time to answer before the test asserts
        // that no dialog appeared while version 1 is still the newest.
        Thread.sleep(300);
        AppHarness.idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Publishing version 2 (1.1) with three bytes makes the same check show an AlertDialog.
        AppHarness.server().store.publishVersion(2, "1.1", new byte[]{1, 2, 3});
        try {
            activity.onRequestPermissionsResult(HDApplication.REQUEST_MOUNT_AND_WRITE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // A one-element array carries the started intent out of the lambda.
            waitUntil("the install screen", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The package is saved under hdUpdate on external storage, named as the server names
            // it, hongdu-1.1.apk, and must hold exactly the published bytes.
            File apk = new File(Environment.getExternalStorageDirectory(), "hdUpdate/hongdu-1.1.apk");
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(apk.toPath()));
        } finally {
            AppHarness.server().store.publishVersion(1, "1.0", new byte[0]);
        }
    }
}
