/*
 * A dialog-sized activity that lets the user either take a photo with the camera or pick an image,
 * and then returns the choice to its caller. It keeps the Intent it was started with. When the
 * camera or the picker returns RESULT_OK, it copies the returned extras and data Uri into that
 * Intent and hands it back with result code 1. Before either action, storage read permission is
 * checked (write permission on API 15), and the camera additionally needs write permission. The
 * clicked view is kept in currentView so the permission callbacks can replay doClick. The camera's
 * output file Uri is stored in HDApplication.photoCapturedUri.
 */
package com.example.zb.hongdu.tool;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;

import java.util.Calendar;
import java.util.Locale;

public class SelectPicPopupWindow extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
                    View.OnClickListener
{
    private String mCurrentPhotoPath;
    /**
     * This is the Intent the activity was started with. onActivityResult changes it and returns it
     * as the result.
     */
    private Intent intent;
    private final Context hdAppContext = HDApplication.hdContext;

    /**
     * These are activity request codes for startActivityForResult. They are separate from the
     * permission request codes below, even though the values overlap.
     */
    private final int TAKE_PHOTO = 1;
    private final int PICK_PHOTO = 2;

    /**
     * These are permission request codes, told apart in onRequestPermissionsResult.
     */
    final int REQUEST_STORAGE = 1;
    final int REQUEST_WRITE_STORAGE = 2;
    /**
     * Set in onClick before any permission request, so that a later grant can re-run doClick for
     * the same button.
     */
    private View currentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_pic_dialog);

        // The window fills the screen width and wraps its content in height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        intent = this.getIntent();

        Button btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        Button btnPickPhoto = (Button) findViewById(R.id.btnPickPhoto);
        Button btnCancelPickPhoto = (Button) findViewById(R.id.btnCancelPicPhoto);
        LinearLayout layout = (LinearLayout) findViewById(R.id.llPopPickPhoto);

        if (layout != null) {
            // A tap on the layout background only shows a hint toast; it does not close the
            // window.
            layout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Toast.makeText(hdAppContext, "在窗口外点击关闭窗口", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (btnTakePhoto != null) {
            btnTakePhoto.setOnClickListener(this);
        }
        if (btnPickPhoto != null) {
            btnPickPhoto.setOnClickListener(this);
        }
        if (btnCancelPickPhoto != null) {
            btnCancelPickPhoto.setOnClickListener(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach this method, and any such touch closes the activity.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On cancel or failure the activity stays open and no result is set.
        if (resultCode != RESULT_OK) return;

        if (data != null) {

            if (data.getExtras() != null) {
                // Returned extras are merged into the original Intent: keys the caller set survive
                // unless the returned bundle has the same key.
                intent.putExtras(data.getExtras());
            }

            if (data.getData() != null) {
                intent.setData(data.getData());
            }
        }

        switch (requestCode) {
            case PICK_PHOTO:
            case TAKE_PHOTO:
                // The result code is 1, not RESULT_OK (-1), so the caller must test for 1. Any
                // other request code finishes without setting a result.
                setResult(1, intent);
                break;
        }

        finish();

    }

    @Override
    public void onClick(View v) {

        // Cancel closes the window without any permission check.
        if (v.getId() == R.id.btnCancelPicPhoto) {
            finish();

        } else {
            currentView = v;
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            // API 15 checks write permission instead, the same choice that
            // requestReadStoragePermission makes.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (Permission.permissionChecker(permission)) {
                doClick(v);
            }
            else {
                requestReadStoragePermission();

            }
        }
    }


    /**
     * Returns null when external storage is not mounted writable. Otherwise the photo folder under
     * external storage is passed to File.deleteAllFiles and created if absent. In this package,
     * File refers to a class other than java.io.File.
     */
    private java.io.File createTemporaryFile(String part, String ext) throws Exception
    {
        java.io.File tempDir;
        java.io.File file = null;
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            tempDir= Environment.getExternalStorageDirectory();
            tempDir = new java.io.File(tempDir.getAbsolutePath() + "/" +
                    HDApplication.folderNameOfTakePhoto + "/");
            File.deleteAllFiles(tempDir);
            if(!tempDir.exists())
            {
                tempDir.mkdirs();
            }

            // Only the path is built here; nothing is created on disk.
            file = new java.io.File(tempDir.getPath() + java.io.File.separator + part + ext);
        }

        return file;
    }

    private void doCamera()
    {
        java.io.File tmpFile;
        try
        {
            // The file name is HDApplication.prefixOfPhotoName followed by a 14-digit timestamp,
            // plus ".jpg".
            String photoFileName = HDApplication.prefixOfPhotoName +
                    DateFormat.format("yyyyMMddhhmmss", Calendar.getInstance(Locale.CHINA));
            tmpFile = createTemporaryFile(photoFileName, ".jpg");
        }
        catch (Exception e)
        {
            Toast.makeText(HDApplication.mainActivity,
                    "无法拍照，请检查SD卡",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (tmpFile != null)
        {

            Intent cameraIntent =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra("return-data", false);
            cameraIntent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile fails. The Uri is stored globally before the camera starts.
            HDApplication.photoCapturedUri = FileProvider.getUriForFile(HDApplication.mainActivity,
                    "com.example.zb.hongdu.provider", tmpFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    HDApplication.photoCapturedUri);


            // The camera's result comes back to onActivityResult with TAKE_PHOTO.
            startActivityForResult(cameraIntent, TAKE_PHOTO);
        }
        else
        {
            Toast.makeText(HDApplication.mainActivity,
                    "没有存储卡，无法拍照",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the chosen action once storage read permission is settled. For the camera button, write
     * permission is checked again before doCamera.
     */
    private void doClick(View v) {

        switch (v.getId()) {
            case R.id.btnTakePhoto:
                try
                {
                    // An ActivityNotFoundException, raised when no app handles the Intent, is
                    // caught in both branches and told with a toast.
                    if (Permission.permissionChecker(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        doCamera();
                    } else {
                        requestWriteStoragePermission();
                    }
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(HDApplication.mainActivity, "没有可以拍照的应用", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btnPickPhoto:
                try
                {
                    Intent photoPickerIntent =
                            new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    // The picker's chosen image comes back as the result's data Uri, which
                    // onActivityResult copies into the returned Intent.
                    startActivityForResult(photoPickerIntent, PICK_PHOTO);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(HDApplication.mainActivity, "没有可以选择图片的应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnCancelPicPhoto:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The permission to ask for depends on the API level: write on API 15, read above 15 except on
     * 19 and 20, and none otherwise. Example: on API 19 PERMISSIONS stays null, so doClick runs
     * straight away.
     */
    private void requestReadStoragePermission(){

        String[] PERMISSIONS = null;


        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }



        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT_WATCH) {
            PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        if (PERMISSIONS != null) {

            final String[] permissions = PERMISSIONS;

            // Only the first entry decides whether the rationale Snackbar appears; tapping OK then
            // sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSIONS[0])) {

                Snackbar.make(getWindow().getDecorView(), R.string.permission_storage_rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(SelectPicPopupWindow.this,
                                        permissions, REQUEST_STORAGE);
                            }
                        })
                        .show();

            }
            else {

                ActivityCompat.requestPermissions(this,
                        permissions, REQUEST_STORAGE);
            }
        } else {
            doClick(currentView);
        }

    }

    /**
     * Uses the same rationale-then-request pattern for write permission, which the camera needs
     * before doCamera.
     */
    private void requestWriteStoragePermission(){

        final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Boolean showRationale = false;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSIONS[i])) {
                showRationale = true;
                break;
            }
        }

        if (showRationale) {

            Snackbar.make(getWindow().getDecorView(), R.string.permission_write_storage_for_camera,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(SelectPicPopupWindow.this,
                                    PERMISSIONS, REQUEST_WRITE_STORAGE);
                        }
                    })
                    .show();

        } else {

            ActivityCompat.requestPermissions(SelectPicPopupWindow.this,
                    PERMISSIONS, REQUEST_WRITE_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Both codes are checked independently. A REQUEST_STORAGE grant replays doClick, which for
        // the camera button can start a second request for write permission. A
        // REQUEST_WRITE_STORAGE grant goes straight to doCamera.
        if (requestCode == REQUEST_STORAGE) {

            if (Permission.verifyPermissions(grantResults)) {
                doClick(currentView);
            } else {
                Snackbar.make(getWindow().getDecorView(), R.string.permission_storage_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }

        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (Permission.verifyPermissions(grantResults)) {
                try {
                    doCamera();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(HDApplication.mainActivity, "没有可以拍照的应用", Toast.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(getWindow().getDecorView(), R.string.permission_write_storage_for_camera_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
