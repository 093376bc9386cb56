package com.example.zb.hongdu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.tool.SelectPicPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import static com.example.zb.hongdu.AppHarness.tap;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1: the picture picker the app starts for a book cover, from the gallery and from the camera. */
@RunWith(RobolectricTestRunner.class)
public class PickPictureTest {

    /** The picker as the room starts it for a book cover, with storage permissions granted. */
    private static SelectPicPopupWindow pickerForACover(MainActivity a, Intent[] started, String... permissions) {
        tap(a, R.id.tvAddBook);
        started[0] = startPicker(a, R.id.ivUploadBookcover);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // the started activity gets its own copy of the Intent, as on a device
        return Robolectric.buildActivity(SelectPicPopupWindow.class, new Intent(started[0])).setup().get();
    }

    /** The picker's answer, handed back to the room: the cover is uploaded. */
    private static void answerTheRoom(MainActivity a, Intent started, SelectPicPopupWindow p) {
        assertTrue(p.isFinishing());
        assertEquals(1, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(started, 1, shadowOf(p).getResultIntent());
        expectToast("封面上传成功");
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheCover() throws Exception {
        MainActivity a = startInMyRoom();
        Intent[] started = new Intent[1];
        SelectPicPopupWindow p = pickerForACover(a, started, Manifest.permission.READ_EXTERNAL_STORAGE);
        p.findViewById(R.id.btnPickPhoto).performClick();
        Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pictureUri()));
        assertEquals(pictureUri(), shadowOf(p).getResultIntent().getData());
        answerTheRoom(a, started[0], p);
    }

    /** The camera is started from the picker for a cover and writes this file as its photo. */
    private static SelectPicPopupWindow photoTaken(MainActivity a, Intent[] started, Path photoFile) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it resolved in a static; each test has new external storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SelectPicPopupWindow p = pickerForACover(a, started, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.example.zb.hongdu.provider", photo.getScheme() + "://" + photo.getAuthority());
        // the camera writes its photo to the file behind that Uri
        Files.copy(photoFile, Paths.get(Environment.getExternalStorageDirectory().getPath(),
                HDApplication.folderNameOfTakePhoto, photo.getLastPathSegment()));
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return p;
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheCover() throws Exception {
        MainActivity a = startInMyRoom();
        Intent[] started = new Intent[1];
        SelectPicPopupWindow p = photoTaken(a, started, Paths.get(pictureUri().getPath()));
        answerTheRoom(a, started[0], p);
    }

    @Test
    public void aCameraFileThatIsNoPictureGivesTheTipAndNoCover() throws Exception {
        MainActivity a = startInMyRoom();
        // as on a device, data that is no picture decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Path text = Files.createTempFile("photo", ".jpg");
        text.toFile().deleteOnExit();
        Files.write(text, "no picture".getBytes(StandardCharsets.US_ASCII));
        Intent[] started = new Intent[1];
        SelectPicPopupWindow p = photoTaken(a, started, text);
        shadowOf(a).receiveResult(started[0], 1, shadowOf(p).getResultIntent());
        expectToast("无法直接处理您手机拍的照片。请用相机拍照后从相册中选择照片上传");
        assertNull(HDApplication.tmpImgName);
    }
}
