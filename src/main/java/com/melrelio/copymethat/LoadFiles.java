/*
 * Downloads one file into the app's private files directory as a background WorkManager job. The
 * job's input data supplies the "url" to fetch and the "fileName" to save under. doWork first runs
 * clearPrevData and only then downloadFile, so older copies sharing the new file's '#' tag are
 * gone before the new bytes land. The job succeeds only if the whole body was copied; on any
 * failure the partly written file is removed and the job fails.
 */
package com.melrelio.copymethat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadFiles extends Worker {
    private static final String TAG = "LoadFiles";
    private String outputName = "#no_name.js";

    public LoadFiles(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The field is replaced by the job's input before any other step reads it, so every later
        // call uses the requested name.
        outputName = getInputData().getString("fileName");
        // This must run before downloadFile: with the same name, clearing afterwards would delete
        // the freshly downloaded file.
        clearPrevData();
        return downloadFile() ? Result.success() : Result.failure();
    }

    private boolean downloadFile() {
        File file = new File(getApplicationContext().getFilesDir(), outputName);
        try {
            URL url = new URL(getInputData().getString("url"));
            // Open a connection to that URL.
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            // Both timeouts are 1000 ms. A failure leaves no file, and doWork reports it.
            ucon.setConnectTimeout(1000);
            ucon.setReadTimeout(1000);
            // A non-success HTTP status or a timeout throws IOException here, before the output
            // file is opened.
            InputStream is = ucon.getInputStream();
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                /*
                 * Read bytes to the Buffer until there is nothing more to read(-1).
                 */
                byte[] buffer = new byte[1024];
                int count;
                while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                    dos.write(buffer, 0, count);
                }
                dos.flush();
            } finally {
                dos.close();
                bis.close();
                ucon.disconnect();
            }
            return true;
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only from the catch blocks, so a failed download leaves no partial file behind.
        file.delete();
        return false;
    }

    private void clearPrevData() {
        String[] allFiles = getApplicationContext().fileList();
        if (allFiles != null && allFiles.length > 0) {
            // The name's second '#' part is the tool name; e.g. "310#jquery.min.js" gives
            // "jquery.min.js". A name with no '#' yields one part, and nothing is deleted.
            List<String> arrListExisting = new ArrayList<>(Arrays.asList(outputName.split("#")));
            String nameOfTool = null;
            if (arrListExisting.size() > 1 && arrListExisting.get(1) != null) {
                nameOfTool = arrListExisting.get(1);

                for (String fileName : allFiles) {
                    List<String> arrListAll = new ArrayList<>(Arrays.asList(fileName.split("#")));
                    // Every stored file whose second part matches is deleted, whatever its first
                    // part; with "310#jquery.min.js" this removes both "200#jquery.min.js" and a
                    // previous "310#jquery.min.js".
                    if (arrListAll.size() > 1 && arrListAll.get(1) != null && arrListAll.get(1).equals(nameOfTool)) {
                        getApplicationContext().deleteFile(fileName);
                    }
                }
            }
        }
    }
}
