/*
 * Static image helpers: resolve a picked Uri to a file path, decode a file at a reduced size, and
 * build and apply a rotation from an EXIF orientation. The methods share no state; a rotation is
 * done by passing the matrix from getRotationMatrix to rotate.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtil {

    // 선택한 이미지의 파일 경로. 알 수 없으면 null
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // For a content Uri, the path is the media DATA column of the first row. A null cursor or
        // no rows falls through to null, and so does any scheme other than file or content.
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            }
        }
        return null;
    }

    // 가로, 세로 모두 minSize 이상을 유지하는 가장 큰 2의 거듭제곱 비율로 줄여 읽는다.
    public static Bitmap decodeSampled(File file, int minSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        // The sample size doubles while the next halving still leaves both sides at least minSize.
        // For example, 800 x 400 with minSize 200: at 1, 400 and 200 pass, so it becomes 2; at 2,
        // 200 and 100 fail, so the image decodes at 400 x 200.
        while (options.outWidth / (sampleSize * 2) >= minSize && options.outHeight / (sampleSize * 2) >= minSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    // EXIF 방향에 맞는 회전
    public static Matrix getRotationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        // Any other orientation, including normal and the flipped ones, leaves the identity
        // matrix.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        return matrix;
    }

    public static Bitmap rotate(Bitmap bitmap, Matrix matrix) {
        // Filtering smooths the transformed pixels; with an identity matrix createBitmap may hand
        // back the source bitmap itself.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
