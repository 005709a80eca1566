/*
 * A lazily created singleton that keeps a Context and loads a Properties file named config from
 * the app's private config directory.
 */
package com.example.tyler.HomeLink.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

@SuppressLint("NewApi")
public final class AppConfig{
    public final static String storageDir = Environment.getExternalStorageDirectory() + File.separator + "OSChina" + File.separator;
    private static AppConfig appConfig;
    Context context;
    public static AppConfig getInstance(Context context){
        // Only the first call stores its context; later calls return the same instance and ignore
        // their argument.
        if(appConfig ==null){
            appConfig =new AppConfig();
            appConfig.context=context;
        }
        return appConfig;
    }

    public final Properties readConfig(){
        Properties props = new Properties();
        FileInputStream fis=null;
        // Any failure, such as a missing file, is swallowed, so the caller gets an empty or partly
        // filled Properties instead of an exception.
        try {
            File dirConf=this.context.getDir("config", Context.MODE_PRIVATE);
            fis= new FileInputStream(dirConf.getPath() + File.separator + "config");
            props.load(fis);
        } catch (Exception e) {

        }finally{
            try {
                fis.close();
            } catch (Exception e) { }
        }
        return props;
    }
}
