/*
 * Serves WebView resource requests from the APK's assets or from the app's private files. Each
 * response carries status 200 and an Access-Control-Allow-Origin "*" header. The single instance
 * is created lazily by getInstance. getFileExt and getMimeType turn a URL into a content type, and
 * isOverridableExtensions limits which extensions get replaced. getFilePath builds local names in
 * the "v#lastSegment" form, the same '#' form that LoadFiles splits on.
 */
package com.melrelio.copymethat;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebviewResourceMappingHelper {

    private static WebviewResourceMappingHelper instance = null;
    private List<String> overridableExtensions;
    private WebviewResourceMappingHelper() {
        overridableExtensions = new ArrayList<>(Arrays.asList("js", "css", "woff", "woff2", "ttf", "eot"));
    }

    public static WebviewResourceMappingHelper getInstance() {
        if (instance == null) {
            instance = new WebviewResourceMappingHelper();
        }
        return instance;
    }

    public WebResourceResponse getWebResourceResponseFromAsset(Context context, String path, String mimeType, String encoding) throws IOException {
        // Throws IOException if the asset does not exist; the open stream is handed to the
        // response as its body.
        InputStream is = context.getAssets().open(path);
        Map<String, String> mapHeaders = new HashMap<>();
        mapHeaders.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mimeType, encoding, 200, "OK", mapHeaders, is);
    }

    public WebResourceResponse getWebResourceResponseFromFile(Context context, String filename, String mimeType, String encoding) throws IOException {
        // openFileInput looks only in the app's files directory and throws FileNotFoundException,
        // an IOException, when the name is absent.
        FileInputStream is = context.openFileInput(filename);
        Map<String, String> mapHeaders = new HashMap<>();
        mapHeaders.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mimeType, encoding, 200, "OK", mapHeaders, is);
    }
    public boolean isOverridableExtensions(String extension) {
        // Exact, case-sensitive match, so "JS" is not overridable.
        return overridableExtensions.contains(extension);
    }

    public String getFileExt(String url) {
        // Takes everything after the last dot, e.g. ".../app.min.js" gives "js", but "app.js?v=3"
        // gives "js?v=3". A string with no dot comes back whole, since lastIndexOf returns -1.
        return !TextUtils.isEmpty(url)
                ? url.substring(url.lastIndexOf(".") + 1, url.length())
                : "";
    }

    public String getMimeType(String extension) {
        String mimeType = "";
        // All four font extensions share one type; any extension not listed yields "".
        switch (extension) {
            case "eot":
            case "ttf":
            case "woff":
            case "woff2":
                mimeType = "application/x-font-opentype";
                break;
            case "js":
                mimeType = "text/javascript";
                break;
            case "css":
                mimeType = "text/css";
                break;
            case "png":
                mimeType = "image/png";
                break;
            case "ico":
                mimeType = "image/x-icon";
                break;
            case "jpg":
                mimeType = "image/jpeg";
                break;
            default:
                break;
        }
        return mimeType;
    }

    public String getFilePath(Uri uri) {
        // E.g. ".../jquery.min.js?v=310" becomes "310#jquery.min.js". With no "v" parameter the
        // result starts with "#", as in "#jquery.min.js".
        String query = !TextUtils.isEmpty(uri.getQueryParameter("v"))
                ? uri.getQueryParameter("v")
                : "";
        String fileName = uri.getLastPathSegment();
        return query + "#" + fileName;
    }



    public String getJQueryAssetName() {
        // A fixed name in the same "v#file" form that getFilePath produces.
        return "310#jquery.min.js";
    }
}
