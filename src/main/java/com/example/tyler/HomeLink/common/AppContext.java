/*
 * Application class that installs multidex support, sets the default uncaught-exception handler
 * and tracks live activities on a shared static stack. Settings are stored as Properties through
 * AppConfig: a read returns one key, and a save rewrites the whole property set to a private file.
 * On startup it makes sure a save_image_path setting exists and falls back to the default storage
 * directory.
 */
package com.example.tyler.HomeLink.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Stack;

public class AppContext  extends MultiDexApplication{
    /**
     * Static and shared app-wide: it is filled and emptied only by the lifecycle callbacks
     * registered in onCreate.
     */
    public static final Stack<Activity> activities = new Stack<Activity>();
    private String saveImagePath;
    
    /**
     * Never returns null: if the package lookup fails, it logs the error and hands back an empty
     * PackageInfo, so callers see default fields instead.
     */
    public final PackageInfo currentPackageInfo() {
        PackageInfo currentPackageInfo = null;
        try {
            currentPackageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace(System.err);
        }
        if (currentPackageInfo != null) {
            return currentPackageInfo;
        }
        return new PackageInfo();
    }
    
    public final String getSetting(final String key) {
        return AppConfig.getInstance(this).readConfig().getProperty(key);
    }
    
    /**
     * Reads the current property set, changes one key and writes every property back, so other
     * keys are kept. The file is named config and sits in the private directory also named config.
     */
    public final void saveSetting(final String key, final String value) {
        final AppConfig config = AppConfig.getInstance(this);
        final Properties props = config.readConfig();
        props.setProperty(key, value);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(config.context.getDir("config", Context.MODE_PRIVATE), "config"));
            // No header comment is written, and store() escapes keys and values in the standard
            // Properties format.
            props.store(fileOutputStream, null);
            fileOutputStream.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                fileOutputStream.close();
            }
            catch (Exception ignored) {}
        }
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, so the secondary dex files are loaded
        // before onCreate.
        android.support.multidex.MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(AppException.create());
        // The stack the crash handler reads: each activity is pushed as it starts and removed as
        // it is destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.push(activity);
            }
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
        // The cached path comes from the stored setting. When that is empty, AppConfig.storageDir
        // is saved once and then used, so later launches read it back.
        this.saveImagePath = this.getSetting("save_image_path");
        if (StringUtils.isEmpty(this.saveImagePath)) {
            this.saveSetting("save_image_path", AppConfig.storageDir);
            this.saveImagePath = AppConfig.storageDir;
        }
    }
}
