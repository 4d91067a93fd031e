/*
 * Posts a list of name/value pairs over HTTPS as a UTF-8 form-encoded body and parses the reply as
 * a JSON object, with one fallback attempt against a second server. syncJSONWithURL opens the
 * connection through GNATUtils, writes the body built by getQuery, reads the whole response into a
 * string and hands that string to JSONObject. A failed attempt is retried only when an alternate
 * URL is given, and the retry goes to that URL. Failures are logged or printed, not thrown, so
 * callers get null when no attempt yields parseable JSON.
 */
package com.zenlavan;

import android.content.Context;
import android.util.Log;

import com.zenlavan.views.CentralityNotifications;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {

    /**
     * Number of extra attempts after the first one; with 1, the loop makes at most two attempts:
     * the primary URL, then the alternate.
     */
    private static final int 	MAX_RETRIES 	= 1;
    /**
     * Size of the read buffer in chars; a single read may fill less than this, so only numRead
     * chars are appended each time.
     */
    private static final int 	BUFFER_SIZE 	= 1048576; // 1024*1024

    public static JSONObject syncJSONWithURL( Context context, String urlServer, String alternateUrlServer, List<BasicNameValuePair> nameValuePairList, boolean busyMode ) {

        // Result flag for the current attempt: 0 once a response was read, 1 otherwise or when
        // parsing fails; it drives the retry decision at the end of the loop.
        int rslt 				= 1;
        int retry 				= 0;
        int retries 			= 0;
        String actionStr		= "";
        String urlStr 			= urlServer;
        JSONObject JSONResponse = null;
        String response 		= "";
        HttpsURLConnection con  = null;

        // Finds the value of the action parameter, which is used only in log lines; if several
        // pairs are named action the last one wins, and if none is, the value stays empty.
        for( int i = 0; i < nameValuePairList.size(); i++ ) {
            if( nameValuePairList.get(i).getName().equals("action") )
                actionStr = nameValuePairList.get(i).getValue();
        }

        do
        {
            try
            {
                Log.i("GNAT Mobile", "Empieza la conexion: " + actionStr);

                // Worked case with MAX_RETRIES 1: the first pass has retries 0 and uses urlServer;
                // after a failure retries is 1, (1 & 1) equals (1 & 1), so the second pass
                // switches to alternateUrlServer.
                if (retries > 0) {
                    retry = 1;
                    /*!
                     * En el caso en que ocurra un error en la conexion se reintenta hasta MAX_RETRIES
                     * la conexión con el servidor primario y luego se pasa al servidor secundario.
                     */
                    if ((retries & 1) == (MAX_RETRIES & 1) && alternateUrlServer != null) {
                        Log.i("GNAT Mobile", "Utilizando URL alternativa");
                        urlStr = alternateUrlServer;
                    }
                }

                try {
                        con = GNATUtils.getHttpsURLConnectionForSync(urlStr, context, busyMode);

                        con.setRequestMethod("POST");
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.connect();

                        /*! Enviamos el array de Datos */
                        String request = "";
                        // getQuery can throw UnsupportedEncodingException; because that is an
                        // IOException, it reaches the handler below, which may show the
                        // connection-error notification.
                        request = getQuery(nameValuePairList);
                        Log.i("GNAT Mobile", "tamaño string a preparar en OutputStream: " + request.length()+ " bytes");

                        // The whole body is written and the stream closed before getInputStream,
                        // which is where the response is awaited.
                        OutputStream os = con.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        writer.write(request);
                        writer.flush();
                        writer.close();
                        os.flush();
                        os.close();

                        /*! Respuesta */
                        InputStream is = con.getInputStream();
                        try {
                            Log.i("GNAT Mobile", "Inicia bufferedReader");
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8);
                            StringBuilder out = new StringBuilder();
                            char[] buffer = new char[BUFFER_SIZE]; // read data to buffer
                            int numRead = 0; // number of data read from stream

                            // Reads until end of stream (-1), so the whole body ends up in out
                            // however many chunks it takes.
                            while ((numRead = reader.read(buffer)) != -1) { // max numRead Could be lesser than BUFFER_SIZE
                                out.append(buffer, 0, numRead); // append buffer to out string builder
                            }
                            reader.close();
                            is.close();
                            response = out.toString();
                            Log.i("GNAT Mobile", "Finaliza bufferedReader");
                            // Success is marked only after the full body was read; if reading
                            // fails, response keeps its earlier value (empty on the first attempt)
                            // and parsing it below fails.
                            rslt 	= 0;
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }

                        con.disconnect();
                        try
                        {

                            // An empty or non-JSON body throws JSONException, which sets rslt back
                            // to 1 so the attempt counts as failed and may be retried.
                            JSONResponse = new JSONObject(response);
                        }
                        catch (JSONException e)
                        {
                            Log.i("GNAT Mobile", "EXCEPTION: JSONException - " + response);
                            e.printStackTrace();
                            rslt = 1;
                        }
                }
                catch( IOException e) {
                    // Connection, write and HTTP errors surface here; the notification is shown
                    // only while the sync service is running.
                    if (GNATUtils.isServiceRunning(context, "com.zenlavan.SyncService"))
                        CentralityNotifications.startSyncServiceNotification(context, "Error en la conexión", true, null);
                    rslt = 1;
                    e.printStackTrace();
                }
                finally {
                    // Disconnects even when an exception skipped the disconnect above.
                    if (con != null)
                        con.disconnect();
                }
            }
            catch (Exception e)
            {
                // Catches anything else, such as runtime exceptions, so a bad attempt does not
                // escape the method and still goes through the retry check.
                rslt = 1;
                e.printStackTrace();
            }

            Log.i("GNAT Mobile", "Finaliza la conexion: " + actionStr);

            // Loops again only after a failed attempt, while the count is below MAX_RETRIES and an
            // alternate URL exists; with no alternate URL there is a single attempt.
            if ( (rslt == 1)&&(retries < MAX_RETRIES) && (alternateUrlServer != null) )
                retry = 0;
            else
                retry = 1;

            retries++;
        } while ( retry == 0 );
        // Holds a value only if some attempt parsed successfully; otherwise it is null.
        return JSONResponse;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each name and value is URL-encoded as
     * UTF-8 and joined with =, and pairs are joined with &. For example, action=sync and q=a b
     * give action=sync&q=a+b, and an empty list gives an empty string.
     */
    private static String getQuery(List<BasicNameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for( BasicNameValuePair param : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(param.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
