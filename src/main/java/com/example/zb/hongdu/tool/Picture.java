/*
 * Builds the Bitmap to send, either at full size or reduced, from a Uri or from an in-memory
 * Bitmap. sendOriginalOrSampledPic picks the source and the mode. Uri sampling first resolves a
 * file path through RealPathUtil. A file path is decoded twice: once for bounds only, so
 * getSampleSize can pick an inSampleSize, then for pixels. A content Uri without a path is decoded
 * through a file descriptor and scaled to the exact target size. HDApplication.imgMimeType is
 * shared state: file-path sampling sets it to the decoded type, bitmap sampling clears it to null,
 * and the descriptor branch leaves it unchanged.
 */
package com.example.zb.hongdu.tool;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Picture {

    /**
     * A non-null uri always wins, and bitmapToBeSent is then ignored. The method returns null with
     * a toast when activity is null or when both uri and bitmapToBeSent are null.
     */
    public static Bitmap sendOriginalOrSampledPic(Activity activity, Uri uri, Bitmap bitmapToBeSent,
                                                  boolean toSample, int widthAfterSampling, int heightAfterSampling) {

        Bitmap bitmap = null;

        if (activity != null) {
            if (uri != null) {
                if (toSample) {
                    // The activity argument is not passed on; Uri sampling uses
                    // HDApplication.hdContext and HDApplication.mainActivity instead.
                    bitmap = SampleImageByUri(uri, widthAfterSampling, heightAfterSampling);
                } else {
                    try {
                        // Any exception while loading the full-size image leaves the result null
                        // and is told with a toast.
                        bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    } catch (Exception e) {
                        Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (bitmapToBeSent != null) {
                    if (toSample) {
                        bitmap = SampleImageByBitmap(bitmapToBeSent, widthAfterSampling, heightAfterSampling);
                    } else {
                        // The caller's Bitmap object itself is returned, not a copy.
                        bitmap = bitmapToBeSent;
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "图片为空", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(HDApplication.hdContext, "Activity为空", Toast.LENGTH_SHORT).show();
        }

        return bitmap;

    }

    /**
     * An empty path from RealPathUtil sends the Uri down the file-descriptor branch, but only when
     * its scheme is "content". Any other scheme is rejected with the camera tip toast and null is
     * returned.
     */
    private static Bitmap SampleImageByUri(Uri uri, int widthAfterSampling, int heightAfterSampling) {

        Bitmap bitmap = null;

        if (uri != null) {

            String path = RealPathUtil.getRealPathFromURI(HDApplication.hdContext, uri);

            String uriSchemePart = null;
            boolean isContentUri = false;
            boolean canBeDealed = true;

            if (path.equals("")) {
                uriSchemePart = uri.getScheme();
                if (uriSchemePart.equals("content")) {
                    isContentUri = true;
                    canBeDealed = true;
                } else {
                    canBeDealed = false;
                }
            } else {
                canBeDealed = true;
            }

            if (canBeDealed == true) {

                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

                if (isContentUri) {
                    // No file path for this content Uri, so decode it through a file descriptor
                    AssetFileDescriptor fileDescriptor = null;
                    try {
                        fileDescriptor = HDApplication.mainActivity.getContentResolver()
                                .openAssetFileDescriptor(uri, "r");
                    } catch (FileNotFoundException e1) {
                        TipOfCannotDealCamera();
                    } catch (Throwable e1) {
                        // any other failure leaves fileDescriptor null and is reported below
                    }

                    if (fileDescriptor != null) {
                        try {
                            bmpFactoryOptions.inJustDecodeBounds = false;
                            // The image is decoded at full resolution, with no inSampleSize, and
                            // then scaled to exactly widthAfterSampling x heightAfterSampling. The
                            // aspect ratio is not kept, and the file size threshold does not apply
                            // on this branch. Data that does not decode as an image gives null and
                            // the tip.
                            Bitmap decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(),
                                    null, bmpFactoryOptions);
                            if (decoded != null) {
                                bitmap = Bitmap.createScaledBitmap(decoded,
                                        widthAfterSampling, heightAfterSampling, true);
                            } else {
                                TipOfCannotDealCamera();
                            }
                            fileDescriptor.close();
                        } catch (IOException e1) {
                            bitmap = null;
                            TipOfCannotDealCamera();
                        }
                    } else {
                        TipOfCannotDealCamera();
                    }
                }
                else {

                    // With inJustDecodeBounds true, only outWidth, outHeight and outMimeType are
                    // filled in and no pixels are allocated.
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bmpFactoryOptions);

                    HDApplication.imgMimeType = bmpFactoryOptions.outMimeType;

                    int originalImageHeight = bmpFactoryOptions.outHeight;
                    int originalImageWidth = bmpFactoryOptions.outWidth;


                    java.io.File imgFile = new java.io.File(path);
                    // This is the on-disk size in bytes. getSampleSize compares it with
                    // HDApplication.imgBoundaryToCompress.
                    long originalImgSize = imgFile.length();


                    bmpFactoryOptions.inSampleSize = getSampleSize(originalImageWidth, originalImageHeight,
                            widthAfterSampling, heightAfterSampling, originalImgSize);
                    // The second pass decodes the pixels at about 1/inSampleSize of the width and
                    // height.
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, bmpFactoryOptions);
                }
            } else {
                TipOfCannotDealCamera();
            }
        }
        return bitmap;
    }

    /**
     * One toast is shared by every failure in the Uri sampling path, whatever the cause.
     */
    private static void TipOfCannotDealCamera() {
        Toast.makeText(HDApplication.hdContext,
                "无法直接处理您手机拍的照片。请用相机拍照后从相册中选择照片上传",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1, meaning no reduction, unless the file is larger than imgBoundaryToCompress and
     * either side exceeds its target. Otherwise the ratio is taken on the shorter side: height for
     * landscape, width for everything else. Example: 4000x3000 with a 800x600 target gives
     * round(3000/600) = 5; 1080x1920 with a 720x1280 target gives round(1.5) = 2.
     */
    private static int getSampleSize(int originalImageWidth, int originalImageHeight, int widthAfterSampling,
                                     int heightAfterSampling, long originalImgSize) {
        int sampleSize = 1;

        if (originalImgSize > HDApplication.imgBoundaryToCompress) {
            if (originalImageHeight > heightAfterSampling ||
                    originalImageWidth > widthAfterSampling) {
                if (originalImageWidth > originalImageHeight) {
                    sampleSize = Math.round((float) originalImageHeight /
                            (float) heightAfterSampling);
                } else {
                    sampleSize = Math.round((float) originalImageWidth /
                            (float) widthAfterSampling);
                }
            }
        }
        return sampleSize;
    }

    /**
     * getByteCount is the uncompressed pixel memory, for example 1000x1000 at 4 bytes per pixel =
     * 4,000,000. That value is checked against the same threshold that Uri sampling applies to
     * file size. At or below the threshold, the original object is returned unscaled.
     */
    private static Bitmap SampleImageByBitmap(Bitmap bitmapOriginal, int widthAfterSampling,
                                              int heightAfterSampling) {

        Bitmap bitmap = null;

        // A Bitmap input has no encoded MIME type, so the shared value is reset before any result
        // is produced.
        HDApplication.imgMimeType = null;
        int bmpSize = 0;

        if (bitmapOriginal != null) {
            bmpSize = bitmapOriginal.getByteCount();
            if (bmpSize > HDApplication.imgBoundaryToCompress) {
                bitmap = Bitmap.createScaledBitmap(
                        bitmapOriginal, widthAfterSampling, heightAfterSampling, true);
            } else {
                bitmap = bitmapOriginal;
            }
        }
        return bitmap;
    }
}
