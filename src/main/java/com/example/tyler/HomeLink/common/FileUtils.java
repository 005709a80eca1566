package com.example.tyler.HomeLink.common;

import java.text.SimpleDateFormat;

public final class FileUtils
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getExtension(String path)
    {
        if (StringUtils.isEmpty(path))
            return "";

        // With no dot, index is -1 and the whole path is returned.
        int index = path.lastIndexOf('.');
        return path.substring(index + 1);
    }
}
