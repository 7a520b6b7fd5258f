/*
 * Handles WebView download requests by working out a file name, guessing its MIME type from the
 * extension and queuing the file with the system DownloadManager into the public Downloads folder.
 * Any exception on that path falls back to a storage-permission check on Android M and later. If
 * write access is missing, it shows an explanation dialog or requests the permission with code
 * 102.
 */
package com.renlelio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

/**
 * 파일 다운로드 리스너
 */
class DownloadStartListener implements DownloadListener {
    final MainActivity activity;

    DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDownloadStart(String fileUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            MimeTypeMap typeMap = MimeTypeMap.getSingleton();
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(fileUrl);
            String fileName = uri.getLastPathSegment();
            // Lower-casing only finds the key; the name is cut from the original header, so its
            // case is kept. A null header throws and lands in the catch.
            int idx = contentDisposition.toLowerCase().lastIndexOf("filename=");

            if (idx >= 0) {
                // 9 is the length of "filename=", so attachment; filename="a.pdf" yields "a.pdf"
                // before the quotes are removed.
                fileName = contentDisposition.substring(idx + 9);
                int e = fileName.lastIndexOf(";");

                // Drops any parameters after the last semicolon. A semicolon at index 0 is left in
                // place.
                if (e > 0) fileName = fileName.substring(0, e);
                fileName = fileName.replace("\"", "");
            }

            // Keeps only the text after the last slash or backslash, since the name becomes both
            // the title and the destination file.
            fileName = baseName(fileName);

            // With no dot, lastIndexOf gives -1, so the whole name is treated as the extension. An
            // unknown extension gives a null MIME type.
            String guessedMime = typeMap.getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase());
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.setDescription(fileUrl);
            request.setMimeType(guessedMime);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(request);
        } catch (Exception ignored) {
            // 파일 저장 권한이 승인되지 않았을 경우
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(activity.getString(R.string.app_name) + "앱의 저장공간 권한을 허용해야 이용가능합니다.\n'앱 정보 > 권한'에서 허용 여부를 확인해 주세요.")
                                .setCancelable(false)
                                .setPositiveButton("설정", new DownloadSettingsListener(this))
                                .setNegativeButton("닫기", new DownloadCancelListener(this));
                        dialog.create().show();
                    } else {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                }
            }
        }
    }

    /**
     * For example, "a/b\c.txt" becomes "c.txt", while "." and ".." become "_." and "_..".
     */
    private static String baseName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.equals(".") || base.equals("..") ? "_" + base : base;
    }
}
