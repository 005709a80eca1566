package com.example.tyler.HomeLink.common;

import android.os.Build;

import com.example.tyler.HomeLink.config.AppSession;

import b.a.a.a.ap;
import b.a.a.a.i;
import b.a.a.a.k;
import b.a.a.a.o;
import b.a.a.a.p;
import b.a.a.a.t;
import b.a.a.a.y;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * picture Uploader
 *
 */
public final class PictureUploader{

    /**
     * Both values are cached for the life of the process. The cookie is refreshed after every 200
     * response; the user agent is built once.
     */
    private static String cookie;
    private static String userAgent;

    /**
     * upload a picture
     * @param appContext
     * @param file             upload file
     * @param deviceId         deviceId
     * @param userId           userId
     * @return response body
     * @throws AppException
     */
    public static String uploadPicture(AppContext appContext,File file,String deviceId,String userId) throws AppException {
        // Values are sent through String.valueOf, so a null userId or deviceId is posted as the
        // text "null".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("deviceId",deviceId);
        Map<String, File> files = new HashMap<String, File>();

        files.put("picData", file);
        String urlString ="smart/user/picUpload";
        String res = "";
        try {
            res = executeRequest(appContext, urlString, params, files);
        } catch (Exception e) {
            // An AppException passes through unchanged; every other exception is turned into one
            // by classify.
            if(e instanceof AppException){
                AppException appException = (AppException)e;
                throw appException;
            }
            throw AppException.classify(e);
        }
        return res;
    }

    /**
     * send request
     * @param appContext
     * @param urlString
     * @param params
     * @param files
     * @return String
     * @throws AppException
     */
    private static String executeRequest(AppContext appContext, String urlString, Map<String, Object> params, Map<String, File> files) throws AppException {
        String url="https://api.smarthome.example/" + urlString;
        if(PictureUploader.cookie == null || PictureUploader.cookie == ""){
            // The cookie is loaded from saved settings only when nothing is cached yet.
            PictureUploader.cookie = appContext.getSetting("cookie");
        }
        String cookie=PictureUploader.cookie;

        if(PictureUploader.userAgent == null || PictureUploader.userAgent == ""){
            // For versionName "1.0" and versionCode 5 this gives "/1.0_5". The full agent is
            // prefix/1.0_5/Android/<release>/<model>/<modelCode>.
            String version = "/" + appContext.getPackageInfo().versionName + "_" + appContext.getPackageInfo().versionCode;
            String osVersion = "/" + Build.VERSION.RELEASE;
            String model = "/" + Build.MODEL;
            String appId = "/" + AppSession.modelCode;
            PictureUploader.userAgent = "OSChina.NET" + version + "/Android" + osVersion + model + appId;
        }
        String userAgent=PictureUploader.userAgent;

        b.a.a.a.c.a.d[] parts = new b.a.a.a.c.a.d[params.size() + files.size()];
        int i = 0;
        for(String name : params.keySet()){
            parts[i++] = new b.a.a.a.c.a.g(name, String.valueOf(params.get(name)), "UTF-8");
        }
        for(String file : files.keySet()){
            try {
                File f=files.get(file);
                String extension=FileUtils.getExtension(f.getAbsolutePath());
                b.a.a.a.c.a.a_2 filePart=new b.a.a.a.c.a.a_2(file,f);
                filePart.k = "image/*";
                filePart.a("utf-8");
                parts[i++]=filePart;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        b.a.a.a.c.e postMethod = null;
        try {
            p client = new p();
            client.b.a("http.protocol.cookie-policy", "compatibility");
            client.b.a("http.method.retry-handler", new k((byte) 0));
            client.c().a().b("http.connection.timeout");
            client.c().a().b("http.socket.timeout");
            client.b.a("http.protocol.content-charset", "UTF-8");

            postMethod = new b.a.a.a.c.e(url);
            postMethod.f.b("http.socket.timeout");

            postMethod.a("Host", "www.oschina.net");
            postMethod.a("Connection", "Keep-Alive");
            postMethod.a("Cookie", cookie);
            postMethod.a("User-Agent", userAgent);
            postMethod.a(new b.a.a.a.c.a.c(parts, postMethod.f));

            // execute the request
            p.a.trace("enter HttpClient.executeMethod(HttpMethod)");
            p.a.trace("enter HttpClient.executeMethod(HostConfiguration,HttpMethod,HttpState)");
            o hostConfig = client.b();
            ap uri = postMethod.c();
            if (hostConfig == hostConfig || uri.a()) {
                hostConfig = (o) hostConfig.clone();
                if (uri.a()) {
                    hostConfig.a(uri);
                }
            }
            new y(client.c(), hostConfig, client.b, client.a()).a(postMethod);
            int statusCode = postMethod.f();
            if(statusCode != 200){
                // Any status other than 200 becomes an AppException carrying that code, before the
                // body is read.
                throw AppException.withCode(statusCode);
            } else if(statusCode == 200){
                i[] cookies = client.a().a();
                String tmpcookies = "";
                for (i ck : cookies) {
                    // Each cookie is followed by ";". Both the stored setting and the static cache
                    // are replaced only when at least one cookie came back.
                    tmpcookies = tmpcookies + ck.toString() + ";";
                }
                // save the cookies
                if(appContext != null && tmpcookies != ""){
                    appContext.saveSetting("cookie", tmpcookies);

                    PictureUploader.cookie = tmpcookies;
                }
            }
            byte[] body = null;
            if (postMethod.e_3 != null || postMethod.d_3 != null) {
                body = postMethod.o();
            }
            String res = body != null ? b.a.a.a.f.c.a(body, postMethod.d(postMethod.b("Content-Type"))) : null;
            return res;
        } catch (t e) {
            try {
                // Both failure paths wait 1 s before throwing. An interrupt during that wait is
                // swallowed and the throw still happens.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            e.printStackTrace();
            throw AppException.wrap(e);
        } catch (IOException e) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            e.printStackTrace();
            throw AppException.classify(e);
        } finally{
            postMethod.p();
        }
    }
}
