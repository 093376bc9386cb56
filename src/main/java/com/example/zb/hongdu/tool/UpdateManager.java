/*
 * Checks for and installs updates in two background steps. CheckVersionTask posts an empty form to
 * the version address through AccessNetwork and, back on the main thread, compares versionCode
 * with the installed one before offerUpdate shows its dialog. DownloadTask then streams the apk to
 * a file, and install hands it to the system installer through a FileProvider Uri.
 * requestPermission comes first, since the download writes to external storage.
 */
package com.example.zb.hongdu.tool;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Asks the server for the newest version of the app (url + "Home/getNewestVersion" answers a JSON
 * object with versionCode, versionName and apkName). Only when it is newer than the installed one
 * it is offered in a dialog; confirming downloads the apk (url + "Home/getApk?apkName=") to the
 * external "hdUpdate" folder and opens it for install.
 */
public class UpdateManager {

    private static final String UPDATE_FOLDER = "hdUpdate";

    private final MainActivity activity;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The answer reaches MainActivity.onRequestPermissionsResult, which runs checkUpdate on a grant.
     */
    public void requestPermission(String[] permissions) {
        // REQUEST_MOUNT_AND_WRITE is the code MainActivity matches the answer against.
        ActivityCompat.requestPermissions(activity, permissions, HDApplication.REQUEST_MOUNT_AND_WRITE);
    }

    public void checkUpdate() {
        new CheckVersionTask().execute(activity.getString(R.string.url) + "Home/getNewestVersion");
    }

    /**
     * 0 when the package can't be read, so any versionCode above 0 from the server is then
     * offered.
     */
    private int installedVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private void offerUpdate(final String versionName, final String apkName) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage("是否下载并安装新版本？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DownloadTask().execute(activity.getString(R.string.url) + "Home/getApk?apkName=" + apkName, apkName);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void install(java.io.File apk) {
        // The authority has to match a FileProvider the app declares; otherwise getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, "com.example.zb.hongdu.provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private class CheckVersionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // An empty body: the version request carries no fields.
            return AccessNetwork.doAccess(params[0], "");
        }

        @Override
        protected void onPostExecute(String result) {
            // no answer or a bad one: the installed version stays, nothing to tell the user
            try {
                // A null from doAccess and non-JSON text both throw in getHashMapFromString, and a
                // missing or non-numeric versionCode throws in parseInt. Example: versionCode "12"
                // with 11 installed opens the dialog; "11" does nothing.
                HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                if (Integer.parseInt(hm.get("versionCode")) > installedVersionCode()) {
                    offerUpdate(hm.get("versionName"), hm.get("apkName"));
                }
            } catch (Exception e) {
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Void, java.io.File> {
        @Override
        protected java.io.File doInBackground(String... params) {
            try {
                java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory(), UPDATE_FOLDER);
                // If the folder can't be made, the FileOutputStream below throws and the task
                // answers null.
                folder.mkdirs();
                // apkName is the file name, so downloading the same name again overwrites the
                // earlier file.
                java.io.File apk = new java.io.File(folder, params[1]);
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                InputStream is = conn.getInputStream();
                FileOutputStream os = new FileOutputStream(apk);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
                os.close();
                is.close();
                return apk;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(java.io.File apk) {
            // null stands for any failure during the download; the toast uses the application
            // context.
            if (apk == null) {
                Toast.makeText(HDApplication.hdContext, "新版本下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            } else {
                install(apk);
            }
        }
    }
}
