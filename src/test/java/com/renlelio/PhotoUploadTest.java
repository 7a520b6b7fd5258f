/*
 * Tests the bridge's photo upload from end to end. Read-storage permission is asked first, a grant
 * opens the gallery picker, and a picked JPEG with a 90-degree EXIF tag reaches the page through a
 * sendFileData script call as Base64 image data, reduced in size and turned upright. A content Uri
 * with no file behind it ends in an error toast.
 */
package com.renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedPhotoIsSentToThePageScaledAndUpright() throws Exception {
        MainActivity activity = LaunchTest.launch();
        WebView webView = activity.findViewById(R.id.webView);
        ((JsBridge) shadowOf(webView).getJavascriptInterface("VDLJSInterface")).openFileChooseWithCallBack();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Only the granted result for 101 starts the ACTION_PICK picker.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        // 800 x 400, taken turned by 90 degrees
        File photo = folder.newFile("it's.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String sent = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:sendFileData('it\\'s.jpg', '";
        assertTrue(sent, sent.startsWith(prefix) && sent.endsWith("');"));
        // Cuts off the prefix and the three trailing characters "');" to leave the Base64 payload.
        byte[] png = Base64.decode(sent.substring(prefix.length(), sent.length() - 3), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 800 x 400 source is decoded at half size, 400 x 200, and the 90-degree turn swaps it
        // to 200 x 400.
        assertEquals(200, image.getWidth());
        assertEquals(400, image.getHeight());

        // A content Uri the media store has no row for yields no file, so the page gets nothing
        // and a toast reports it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertEquals("파일 정보를 가져올 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }
}
