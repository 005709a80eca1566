/*
 * Uploads one picture, together with a user id and a device id, as a multipart POST through Apache
 * Commons HttpClient and returns the response body as a string. uploadPicture packs the two fields
 * and the file under picData, then delegates to executeRequest, which builds the parts, sends them
 * with 10 s timeouts and turns failures into AppException. A cookie string and a User-Agent are
 * cached in static fields shared by all calls. The cookie starts from the stored cookie setting
 * and is replaced by the client's cookies after a 200 reply.
 */
package com.example.tyler.HomeLink.common;

import android.os.Build;

import com.example.tyler.HomeLink.device2.AppConfig;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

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
     * The cookie is loaded from the app's cookie setting on first use and overwritten after each
     * successful upload that returns cookies.
     */
    private static String cookie;
    /**
     * The User-Agent is built the first time it is needed and reused by every later upload.
     */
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
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("deviceId",deviceId);
        Map<String, File> files = new HashMap<String, File>();

        files.put("picData", file);
        String urlString ="smart/user/picUpload";
        String res = "";
        try {
            // executeRequest already throws AppException; the catch rethrows those unchanged and
            // passes any other exception through AppException.classify.
            res = executeRequest(appContext, urlString, params, files);
        } catch (Exception e) {
            if(e instanceof AppException){
                throw (AppException)e;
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
        // The cookie is reloaded from settings only when the cached field is null or the same
        // empty literal; otherwise the cached string is reused.
        if(PictureUploader.cookie == null || PictureUploader.cookie == ""){
            PictureUploader.cookie = appContext.getSetting("cookie");
        }
        String cookie=PictureUploader.cookie;

        if(PictureUploader.userAgent == null || PictureUploader.userAgent == ""){
            // For example, versionName 1.2, versionCode 5, OS release 9, model X and modelCode M
            // give the suffix "/1.2_5/Android/9/X/M" after the fixed prefix.
            String version = "/" + appContext.currentPackageInfo().versionName + "_" + appContext.currentPackageInfo().versionCode;
            String osVersion = "/" + Build.VERSION.RELEASE;
            String model = "/" + Build.MODEL;
            String appId = "/" + AppConfig.modelCode;
            PictureUploader.userAgent = "OSChina.NET" + version + "/Android" + osVersion + model + appId;
        }
        String userAgent=PictureUploader.userAgent;

        // The array is sized exactly to the fields plus the files, and both loops share index i:
        // with two fields and one file, slots 0 and 1 hold string parts and slot 2 holds picData.
        Part[] parts = new Part[params.size() + files.size()];
        int i = 0;
        for(String name : params.keySet()){
            parts[i++] = new StringPart(name, String.valueOf(params.get(name)), "UTF-8");
        }
        for(String file : files.keySet()){
            try {
                File f=files.get(file);
                String extension=FileUtils.getExtension(f.getAbsolutePath());
                FilePart filePart=new FilePart(file,f);
                filePart.setContentType("image/*");
                filePart.setCharSet("utf-8");
                parts[i++]=filePart;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw AppException.classify(e);
            }
        }
        PostMethod postMethod = null;
        try {
            HttpClient client = new HttpClient();
            // The client uses a browser-compatible cookie policy, the library's default retry
            // handler, and 10 s connect and read timeouts.
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
            client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            client.getHttpConnectionManager().getParams().setSoTimeout(10000);
            client.getParams().setContentCharset("UTF-8");

            postMethod = new PostMethod(url);
            postMethod.getParams().setSoTimeout(10000);

            // The Host header is set to a fixed value rather than taken from url, and the Cookie
            // header carries the cached string, which may still be null if no setting exists.
            postMethod.setRequestHeader("Host", "www.oschina.net");
            postMethod.setRequestHeader("Connection", "Keep-Alive");
            postMethod.setRequestHeader("Cookie", cookie);
            postMethod.setRequestHeader("User-Agent", userAgent);
            postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

            // execute the request
            int statusCode = client.executeMethod(postMethod);
            // A non-200 status throws with that code before the body is read, so cookies are
            // refreshed only after a 200 reply.
            if(statusCode != 200){
                throw AppException.withCode(statusCode);
            } else if(statusCode == 200){
                // Cookies are joined in their toString form, each followed by ";", so two cookies
                // give "a=1;b=2;"; they are saved only when appContext is non-null and the result
                // is not the empty literal.
                Cookie[] cookies = client.getState().getCookies();
                String tmpcookies = "";
                for (Cookie ck : cookies) {
                    tmpcookies = tmpcookies + ck.toString() + ";";
                }
                // save the cookies
                if(appContext != null && tmpcookies != ""){
                    appContext.saveSetting("cookie", tmpcookies);

                    PictureUploader.cookie = tmpcookies;
                }
            }
            return postMethod.getResponseBodyAsString();
        } catch (HttpException e) {
            try {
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
            // The connection is released in finally, so it is returned on success, on a bad status
            // and on every caught exception.
            postMethod.releaseConnection();
        }
    }
}
