/*
 * Small path helpers: extension lookup and a prefix check against the external storage directory.
 */
package com.example.tyler.HomeLink.common;

import android.os.Environment;

public final class FileUtils
{
    public static String getExtension(String path)
    {
        if (StringUtils.isEmpty(path))
            return "";

        // With no dot, index is -1 and the whole path comes back; "a/b.tar.gz" gives "gz".
        int index = path.lastIndexOf('.');
        return path.substring(index + 1);
    }

    /**
     * True when the path lies under the external storage folder.
     */
    public static boolean isExternalStorageFile(String path)
    {
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
