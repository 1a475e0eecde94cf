/*
 * File helpers: a mounted check for shared external storage, and post image files placed directly
 * in the app's external files directory under each post's name.
 */
package com.milelia.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageUtil {
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    // 포스트 이미지 파일
    public static File imageFile(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name);
    }
}
