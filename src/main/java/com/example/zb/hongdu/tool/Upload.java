/*
 * Uploads a bitmap and a text field as one multipart HTTP POST and returns the server's reply or
 * an error text. UploadFile builds the multipart entity and writes its total length to
 * HDApplication.totalSize. As bytes are sent, it stores the running count in
 * HDApplication.progressValue and then runs the caller's Runnable, which reads progress from those
 * shared fields. convertBitmapToString picks a format from HDApplication.imgMimeType and lowers
 * quality until the output fits HDApplication.imgMaxSize. It then Base64-encodes the bytes, which
 * become the image part.
 */
package com.example.zb.hongdu.tool;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Base64;

import com.example.zb.hongdu.HDApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Upload {

    /**
     * Returns null when imageBitmap is null, since nothing is sent. Otherwise it returns the body
     * on status 200, an error text with the code for other statuses, or the exception text on a
     * protocol or I/O failure. execute blocks the calling thread until the reply arrives.
     */
    public static String UploadFile(String url, Bitmap imageBitmap, String extraInfo, final Runnable publishProgressCallback) {
        String responseString = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        if (imageBitmap != null) {
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Stored before the callback runs, so the callback sees the
                                // current byte count.
                                HDApplication.progressValue = num;
                                // 调用传进来的回调函数publishProgress
                                if (publishProgressCallback != null) {
                                    publishProgressCallback.run();
                                }
                            }
                        });

                if (imageBitmap != null) {
                    ContentBody imageBody = new StringBody(convertBitmapToString(imageBitmap));
                    entity.addPart("imageDataStr", imageBody);
                }

                if (imageBitmap != null) {
                    entity.addPart("extraInfo", new StringBody(extraInfo, ContentType.create("text/plain", "UTF-8")));

                    // Set before execute, so the total is already in place when the first progress
                    // callback fires.
                    HDApplication.totalSize = entity.getContentLength();
                    httpPost.setEntity(entity);

                    // Making server call
                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity r_entity = response.getEntity();

                    int statusCode = response.getStatusLine().getStatusCode();
                    // Only exactly 200 counts as success, so a reply such as 201 also yields the
                    // error text.
                    if (statusCode == 200) {
                        // Server response
                        responseString = EntityUtils.toString(r_entity);
                    } else {
                        responseString = "发生错误! 状态码: " + statusCode;
                    }
                } else {
                    responseString = "Upload: 发生未知错误";
                }
            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }
        }

        return responseString;
    }

	private static String convertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        byte[] byteArrayImage = null;

        // JPEG is used when imgMimeType is null, "image/jpeg" or "image/gif". PNG is used for
        // "image/png" and for any other value, which keeps this default.
        CompressFormat compressFormat = CompressFormat.PNG;
        if (HDApplication.imgMimeType != null) {
            switch (HDApplication.imgMimeType) {
                case "image/jpeg":
                    compressFormat = CompressFormat.JPEG;
                    break;
                case "image/png":
                    compressFormat = CompressFormat.PNG;
                    break;
                case "image/gif":
                    compressFormat = CompressFormat.JPEG;
                    break;
            }
        }
        else {
            compressFormat = CompressFormat.JPEG;
        }

        int compressQuality = 100;
        baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, compressQuality, baos);
        // Quality steps 100, 90 and so on down to 30, so the loop runs at most seven times. It
        // stops at 30 even if the output still exceeds imgMaxSize. PNG ignores quality, so for PNG
        // each pass gives the same size.
        while (baos.toByteArray().length > HDApplication.imgMaxSize && compressQuality > 30) {
            baos.reset(); // 清空baos, 以进行下一次压缩
            compressQuality -= 10;
            bitmap.compress(compressFormat, compressQuality, baos);
        }

        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            // ignored: the buffered bytes are still read below
        }

        byteArrayImage = baos.toByteArray();
        String imgStr = null;
        if (byteArrayImage != null) {
            // Base64.DEFAULT wraps the encoded text with line breaks every 76 characters.
            imgStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }
        return imgStr;
    }
}
