/*
 * Downloads one document from the first URL given to execute, saves it in the Download folder of
 * external storage, and asks the system to open it. doInBackground takes an HTTPS path, which
 * installs an SSL socket factory built on EasyX509TrustManager, or a plain path that requires HTTP
 * 200 and publishes percent progress. Both paths get the name and extension from GNATUtils and
 * retry once under a derived name if the file cannot be created. The outcome travels in
 * fileNameWithPath: onPostExecute opens the file when it is set, or shows a failure toast when it
 * is null.
 */
package com.zenlavan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.EasyX509TrustManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.util.Algorithms;

public class DownloadDocummentFromURL extends AsyncTask<String, Integer, Long> {

    /**
     * fileNameWithPath acts as the success flag: it is set once an output file is created and
     * reset to null on failure.
     */
    private String fileName, fileExtension, fileNameWithPath;
    private Context context;
    private OsmandApplication app;
    public static int TILE_DOWNLOAD_THREADS = 4;
    private OsmandSettings settings;
    public static final long TIMEOUT_AFTER_EXCEEDING_LIMIT_ERRORS = 15000;//ms

    public static String USER_AGENT = "OsmAnd~";

    /**
     * Milliseconds, applied to connect and read only on the HTTPS path; the plain HTTP connection
     * keeps its defaults.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * The application context must be an OsmandApplication or the cast throws.
     */
    public DownloadDocummentFromURL (Context context) {
        super();
        this.context = context;
        app = (OsmandApplication) context.getApplicationContext();
        settings = app.getSettings();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * A fresh SimpleDateFormat per call avoids sharing a non-thread-safe formatter; the pattern
     * includes milliseconds and no slashes or colons.
     */
    public String getCurrentTimeStamp(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");

        return simpleDateFormat.format(new Date());
    }
    @Override
    protected Long doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection conection = null;

        try {

            URL url = new URL(sUrl[0]);
            // Compares the first five characters with "https", case-sensitively; a shorter string
            // throws, and the outer catch turns that into the failure toast.
            if ((url.toString().substring(0,5).equals("https"))){
                try {
                    TrustManager[] trustManagers = new TrustManager[] {new EasyX509TrustManager(null)};
                    SSLContext sslContext = SSLContext.getInstance( "SSL" );
                    sslContext.init( null, trustManagers, new SecureRandom() );

                    // Create an ssl socket factory with the custom trust manager
                    javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                    httpsConn.setSSLSocketFactory(sslSocketFactory);
                    // Host names are still checked by delegating to the platform default verifier.
                    httpsConn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    });
                    httpsConn.setRequestProperty("User-Agent", USER_AGENT);
                    httpsConn.setConnectTimeout(CONNECTION_TIMEOUT);
                    httpsConn.setReadTimeout(CONNECTION_TIMEOUT);
                    // No status check on this path: getInputStream throws on an error status, so
                    // the inner catch clears the path.
                    BufferedInputStream in = new BufferedInputStream(httpsConn.getInputStream(), 8 * 1024);
                    //Map output stream with an input stream.
                    FileOutputStream fos = null;
                    try {
                        fileName = GNATUtils.getFileNameFromHeader(httpsConn);
                        fileExtension = GNATUtils.getFileExtensionFromFileName(httpsConn, fileName);
                        fileNameWithPath = Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName ;
                        try {
                            fos = new FileOutputStream(fileNameWithPath);

                        } catch (FileNotFoundException e) {
                            //If the file can't be created, try another name.
                            String newName;
                            // Only a null or empty name becomes new_file plus the extension before
                            // GNATUtils.getNewFileName derives the alternative; a second
                            // FileNotFoundException propagates to the catch below.
                            if (fileName == null || fileName.equals("")) {
                                fileName = "new_file" + fileExtension;
                            }
                            newName = GNATUtils.getNewFileName(fileName);

                            fileNameWithPath = Environment.getExternalStorageDirectory().getPath() + "/Download/" + newName ;
                            fos = new FileOutputStream(fileNameWithPath);
                        }
                        //Read file.
                        Algorithms.streamCopy(in, fos);
                        //Write retrieved file to storage.
                        fos.flush();
                    } finally {
                        // fos can still be null here if both file opens failed.
                        Algorithms.closeStream(in);
                        Algorithms.closeStream(fos);
                    }
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    // These are thrown before any path is assigned, so fileNameWithPath is still
                    // null.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    fileNameWithPath = null;
                }

            } else {
                conection = (HttpURLConnection) url.openConnection();
                conection.connect();

                // Any status other than 200 leaves fileNameWithPath null, so onPostExecute reports
                // failure without an exception.
                if (conection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    fileName = GNATUtils.getFileNameFromHeader(conection);
                    fileExtension = GNATUtils.getFileExtensionFromFileName(conection, fileName);
                    // Returns -1 when the length is unknown, which turns progress reporting off
                    // below.
                    int fileLength = conection.getContentLength();

                    input = conection.getInputStream();
                    fileNameWithPath = Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName ;
                    //Map output stream with an input stream.
                    try {
                        output = new FileOutputStream(fileNameWithPath);

                    } catch (FileNotFoundException e) {
                        //If the file can't be created, try another name.
                        String newName;
                        if (fileName == null || fileName.equals("")) {
                            fileName = "new_file" + fileExtension;
                        }
                        newName = GNATUtils.getNewFileName(fileName);

                        fileNameWithPath = Environment.getExternalStorageDirectory().getPath() + "/Download/" + newName ;
                        output = new FileOutputStream(fileNameWithPath);
                    }

                    byte[] data = new byte[4096];
                    long total = 0;
                    int bytesRead;

                    while((bytesRead = input.read(data)) != -1){
                        // On cancellation the input is closed and the loop exits; finally closes
                        // it again with the output.
                        if(isCancelled()){
                            input.close();
                            break;
                        }
                        total += bytesRead;
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data,0, bytesRead);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("GNAT Mobile", "IOException: " + e);
            fileNameWithPath = null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                Log.d("GNAT Mobile", "IOException: " + ignored);
            }

            if (conection != null)
                conection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        super.onProgressUpdate(progress);
        // Runs on the UI thread for each publishProgress call and only logs.
        Log.d("GNAT Mobile", "Downloading document: " + progress[0] + "%");
    }
    @Override
    protected void onPostExecute(Long hasContent) {

        super.onPostExecute(hasContent);
        //Nothing to open if the download never got a target file.
        if (fileNameWithPath != null) {
            openFile(fileNameWithPath);
        } else {
            Toast.makeText(context, context.getString(R.string.cannot_download_file_toast, ""), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file is shared through a FileProvider whose authority is the package name plus
     * .fileprovider, typed by the extension recorded during download; the flag lets the chosen app
     * read the URI.
     */
    protected void openFile(String nombreArchivo) {

        try {
            Intent target = new Intent(Intent.ACTION_VIEW);

            File file =  new File(nombreArchivo);
            target.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), GNATUtils.getMimeTypeFromFileExtension(fileExtension));
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no app handles the type this throws ActivityNotFoundException, whose handler
            // casts context to Activity to post a toast.
            context.startActivity(target);

        }catch (ActivityNotFoundException e) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, R.string.app_to_open_file_not_found, Toast.LENGTH_SHORT).show());
            Log.e("GNAT Mobile", "ActivityNotFoundException: " + e.getMessage());
        }
    }
}
