package com.example.tyler.HomeLink.common;

import android.os.Environment;

public final class FileUtils2
{
    public static boolean isEmpty(String s)
    {
        return StringUtils.isEmpty(s);
    }

    public static boolean isEmptyPath(String path)
    {
        return StringUtils.isEmpty(path);
    }

    /**
     * True when the path lies under the external storage folder.
     */
    public static boolean isExternalStorageFile(String path)
    {
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
