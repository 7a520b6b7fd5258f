/*
 * Holds the methods that page JavaScript calls through the VDLJSInterface object, which
 * MainActivity registers on its WebView. They act on the owning MainActivity: they close it, open
 * the image picker after the storage permission check, or save preference values.
 * MainActivity.sendImage later hands the chosen image back to the page. A permission request made
 * here is answered in MainActivity.onRequestPermissionsResult.
 */
package com.renlelio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JsBridge {

    final MainActivity activity;

    JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void appFinish() {
        Toast.makeText(
                activity.getApplicationContext(),
                "잘못된 접근으로 앱을 종료시킵니다.",
                Toast.LENGTH_SHORT
        ).show();
        activity.finish();
    }

    @JavascriptInterface
    public void openFileChooseWithCallBack() {
        // Below API 23, permissions are granted at install, so the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // A rationale is due when the user has denied the permission before. In that case
                // a dialog points to the settings screen instead of requesting again.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.app_name) + "앱의 저장공간 권한을 허용해야 이용가능합니다.\n'앱 정보 > 권한'에서 허용 여부를 확인해 주세요.")
                            .setCancelable(false)
                            .setPositiveButton("설정", new PermissionSettingsListener(this))
                            .setNegativeButton("닫기", new PermissionCancelListener(this));
                    builder.create().show();
                } else {
                    // Request code 101 is the one that MainActivity.onRequestPermissionsResult
                    // checks before it opens the picker.
                    activity.requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            101);
                }
            } else {
                activity.openImagePicker();
            }
        } else {
            activity.openImagePicker();
        }
    }

    @JavascriptInterface
    public void setDeviceInfo(String key, String value) {
        // Writes only while the page last started in the WebView is on the app's own origin, as
        // judged by isAppPageUrl. Any key and value the page sends is stored, and commit writes
        // synchronously.
        if (activity.pageUrl == null || !activity.isAppPageUrl(activity.pageUrl)) {
            return;
        }
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        e.putString(key, value);
        e.commit();
    }
}
