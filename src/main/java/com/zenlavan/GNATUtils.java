/*
 * Static helpers for an Android client. They convert dates between server, storage and display
 * patterns. They validate form input and fill SQL-like templates from form values and variables.
 * They build backend HTTPS URLs and connections from settings, and they handle files, zip
 * extraction, MediaStore copies, checksums and the HTTP response cache. They also drive UI pieces:
 * the crew-selection dialog, the sync-status border overlay and the clock-drift warning. Shared
 * state is small: a static ProgressDialog used while map indexes reload, and a fixed view id that
 * lets repeated border calls find and reuse one overlay view; most other values come from the
 * OsmandSettings of the OsmandApplication that the given Context is cast to.
 */
package com.zenlavan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavan.activities.ChangeTimeNotificationActivity;
import com.zenlavan.activities.CrewDialogActivity;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.db.table.CrewMember;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.LocalAndGlobalVariable;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.CentralityNotifications;
import com.zenlavan.views.ClearableEditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.ProgressDialogImplementation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.map.TileSourceManager;
import use.net.osmand.plus.OsmandSettings;

public class GNATUtils {
    /**
     * Storage pattern with an ISO 8601 offset such as -03. It is used only from Android N upward;
     * calendarDateTimeToString and stringDateTimeToCalendar fall back to FORMAT_DATETIME_OLD on
     * older releases.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ssX";
    /**
     * Same layout as FORMAT_DATETIME, but Z writes an RFC 822 offset such as -0300 instead of an
     * ISO offset.
     */
    public static final String FORMAT_DATETIME_OLD = "yyyy-MM-dd HH:mm:ssZ";
    /**
     * Fourteen digits with no separators, day first. stringDateTimeUnified uses it to build the
     * suffix that getNewFileName adds to file names.
     */
    public static final String FORMAT_DATETIME_UNIFIED = "ddMMyyyyHHmmss";
    /**
     * The trailing 'Z' is a quoted literal, so parsing ignores it and reads the time in the
     * default zone. getCalendarFromISO corrects this by adding the current zone offset.
     */
    public static final String FORMAT_DATETIME_JSON = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATETIME_METADATA = "yyyy:MM:dd HH:mm:ss";
    public static final String FORMAT_DATETIME_SHOW = "dd/MM/yyyy HH:mm";
    public static final String FORMAT_DATETIME_PICTURE_TIMESTAMP = "dd/MM/yyyy HH:mm:ss";
    /**
     * Time with a trailing zone name. calendarTimeToString writes this pattern and
     * stringTimeToCalendar reads it.
     */
    public static final String FORMAT_TIME = "HH:mm:ssz";
    public static final String FORMAT_DATE_SHOW = "dd/MM/yyyy";
    public static final String FORMAT_TIME_SHOW = "HH:mm:ss";
    public static final String FORMAT_TIME_SHOW_NO_SECONDS = "HH:mm";
    public static final String ENCODING_BASE64 = "base64";


    /**
     * Placeholder tokens that replaceWithTerminalBackendData swaps for the backend base URL and
     * for the credential query template below.
     */
    private static final String HTML_BACKEND_URL_BASE = "[[URL_BASE]]";
    private static final String HTML_BACKEND_SECURITY_TOKEN = "[[SECURITY_TOKEN]]";
    /**
     * UNAME and UPASSWORD are expanded afterwards in replaceWithTerminalBackendData with the
     * configured user name and password.
     */
    private static final String HTML_BACKEND_SECURITY_TOKEN_CONTENT = "usrname=UNAME&usrpwd=UPASSWORD";

    private static final Pattern PHONE_PATTERN;
    /**
     * Accepts an optional leading +, up to three prefix digits, then digit groups joined by single
     * optional spaces, and an optional last group after a hyphen or space. Letters, parentheses
     * and dots are rejected, so "(12) 345" fails.
     */
    private static final String PHONE_REGEX = "^\\+?\\d{0,3}\\s?\\d{0,4}\\s?\\d{1,4}\\s?\\d{1,4}([-\\s]?\\d{1,4})?$";
    public static final String MIME_TYPE_TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=utf-8";


    /**
     * Shared by reloadIndexes and its background runnable; it is reset to null once dismissed, so
     * a later reload starts from a fresh dialog.
     */
    static ProgressDialog progressDlg;

    public static final String TASK_LIST_GRID_VIEW_ACTIVITY = "TaskListGridViewActivity";
    /**
     * Request code passed to startActivityForResult by callDateSettingsActivity, so the caller's
     * onActivityResult can recognise the return from the date settings screen.
     */
    public static final int SETTINGS_DATE_REQUEST_CODE = 1927;

    /**
     * Id given to the full-window overlay view, so that setTransparentVisualNotification and
     * setBorderVisualNotification find the same view again instead of stacking new ones.
     */
    static final int BORDER_VIEW_ID = 123456789;

    public static final String OLD_VERSION_WARNING = "warning";
    public static final String OLD_VERSION_EXIT = "exit";

    static{
        // Compiled once in the static initializer; isValidPhoneNumber reuses it on every call.
        PHONE_PATTERN = Pattern.compile(PHONE_REGEX);
    }

    /**
     * Unlike the other parsers here, this one lets ParseException reach the caller. Null, empty or
     * the literal text "null" yields null without parsing.
     */
    public static Calendar stringToCalendar(final String dateValue, final String format) throws java.text.ParseException {
        Calendar dateCalendar = null;

        if (dateValue != null && !dateValue.equals("null") && !dateValue.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(sdf.parse(dateValue));
        }

        return dateCalendar;
    }

    /**
     * Formats with the default locale and time zone; a null Calendar gives null rather than
     * throwing.
     */
    public static String calendarToString(Calendar dateCalendar, final String format) {
        String dateString = null;

        if (dateCalendar != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            dateString = sdf.format(dateCalendar.getTime());
        }

        return dateString;
    }

    /**
     * Picks the offset letter by API level, so the text written always matches what
     * stringDateTimeToCalendar tries on the same device.
     */
    public static String calendarDateTimeToString(Calendar dateCalendar) {
        String dateString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            dateString = calendarToString(dateCalendar, FORMAT_DATETIME);
        } else
            dateString = calendarToString(dateCalendar, FORMAT_DATETIME_OLD);
        return dateString;
    }

    public static String calendarDateTimeToDisplayString(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_DATETIME_SHOW);
    }

    public static String calendarDateTimeToPictureTimeStamp(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_DATETIME_PICTURE_TIMESTAMP);
    }

    public static String calendarDateToString(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_DATE);
    }

    public static String calendarDateToDisplayString(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_DATE_SHOW);
    }

    public static String calendarTimeToString(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_TIME);
    }

    public static String calendarTimeToDisplayString(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_TIME_SHOW);
    }
    public static String calendarTimeToDisplayStringnNoSeconds(Calendar dateCalendar) {
        return calendarToString(dateCalendar, FORMAT_TIME_SHOW_NO_SECONDS);
    }

    /**
     * Produces "HH:mm:ss, dd/MM/yyyy". If the input can't be parsed, both halves come back null
     * and the result is the text "null, null".
     */
    public static String stringTimeToDisplayString(String fecha){

        Calendar date = GNATUtils.stringDateTimeToCalendar(fecha);
        String hour = calendarTimeToDisplayString(date);
        String day = calendarDateToDisplayString(date);

        return hour + ", " + day;
    }

    /**
     * Tries the ISO JSON form first, then the device's storage pattern. It returns null for null,
     * empty, the text "null", or input that matches neither pattern.
     */
    public static Calendar stringDateTimeToCalendar(final String dateTimeValue) {
        Calendar cal =  null;

        if (dateTimeValue != null && !dateTimeValue.equals("null") && !dateTimeValue.equals("")) {
            // A null here only means the text is not in the JSON form, so parsing falls through to
            // the offset-based pattern.
            cal = getCalendarFromISO(dateTimeValue);

            if(cal == null) {
                SimpleDateFormat sdf;
                cal = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    sdf = new SimpleDateFormat(FORMAT_DATETIME);
                } else{
                    sdf = new SimpleDateFormat(FORMAT_DATETIME_OLD);
                }
                try
                {
                    cal.setTime(sdf.parse(dateTimeValue));
                }catch(ParseException pe)
                {
                    pe.printStackTrace();
                    cal = null;
                }
            }
        }

        return cal;
    }

    /**
     * cal must be non-null; the result is always fourteen digits in the ddMMyyyyHHmmss order.
     */
    public static String stringDateTimeUnified(Calendar cal){
        String dateTime = null;

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATETIME_UNIFIED, Locale.getDefault());
        dateTime = sdf.format(cal.getTime());

        return dateTime;
    }

    /**
     * Returns null when the text doesn't match FORMAT_DATETIME_JSON, which lets
     * stringDateTimeToCalendar try its next pattern.
     */
    private static Calendar getCalendarFromISO(String dateTimeValue) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATETIME_JSON);

        try {
            cal.setTime(sdf.parse(dateTimeValue));
            // The literal Z makes the parse read the clock time as local, so the current zone
            // offset is added back. In a UTC-3 zone, 10:00:00.000Z first becomes 10:00 local;
            // adding -10800 seconds gives 07:00 local, which is 10:00 UTC.
            TimeZone timeZone = TimeZone.getDefault();
            int offset = timeZone.getOffset(new Date().getTime());
            cal.add(Calendar.SECOND, offset/1000);
        } catch(ParseException pe) {
            cal = null;
        }
        return cal;
    }

    /**
     * The pattern has no zone, so the result is local midnight of that day; on a parse failure the
     * stack trace is printed and null is returned.
     */
    public static Calendar stringDateToCalendar(final String dateValue) {
        Calendar dateCalendar = null;

        if (dateValue != null && !dateValue.equals("null") && !dateValue.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
            dateCalendar = Calendar.getInstance();

            try
            {
                dateCalendar.setTime(sdf.parse(dateValue));
            }catch(ParseException pe)
            {
                pe.printStackTrace();
                dateCalendar = null;
            }
        }

        return dateCalendar;
    }

    /**
     * Same null rules as stringDateToCalendar, but reads the day-first display form dd/MM/yyyy.
     */
    public static Calendar stringDisplayDateToCalendar(final String dateValue) {
        Calendar dateCalendar = null;

        if (dateValue != null && !dateValue.equals("null") && !dateValue.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_SHOW);
            dateCalendar = Calendar.getInstance();

            try
            {
                dateCalendar.setTime(sdf.parse(dateValue));
            }catch(ParseException pe)
            {
                pe.printStackTrace();
                dateCalendar = null;
            }
        }

        return dateCalendar;
    }

    /**
     * The parsed value carries only a time and a zone, so the calendar's date part is the epoch
     * day, not today.
     */
    public static Calendar stringTimeToCalendar(final String timeValue) {
        Calendar timeCalendar = null;

        if (timeValue != null && !timeValue.equals("null") && !timeValue.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME);
            timeCalendar = Calendar.getInstance();

            try
            {
                timeCalendar.setTime(sdf.parse(timeValue));
            }catch(ParseException pe)
            {
                pe.printStackTrace();
                timeCalendar = null;
            }
        }

        return timeCalendar;
    }

    /**
     * Reads the display time HH:mm:ss without a zone; the date part is again the epoch day.
     */
    public static Calendar stringDisplayTimeToCalendar(final String timeValue) {
        Calendar timeCalendar = null;

        if (timeValue != null && !timeValue.equals("null") && !timeValue.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME_SHOW);
            timeCalendar = Calendar.getInstance();

            try
            {
                timeCalendar.setTime(sdf.parse(timeValue));
            }catch(ParseException pe)
            {
                pe.printStackTrace();
                timeCalendar = null;
            }
        }

        return timeCalendar;
    }

    /**
     * Compares year, month and day as each calendar sees them in its own time zone; either
     * argument being null gives false.
     */
    public static boolean isSameDay(final Calendar selectCalendar, final Calendar compareCalendar)
    {
        return (
                selectCalendar != null &&
                        compareCalendar != null &&
                        selectCalendar.get(Calendar.YEAR) == compareCalendar.get(Calendar.YEAR) &&
                        selectCalendar.get(Calendar.MONTH) == compareCalendar.get(Calendar.MONTH) &&
                        selectCalendar.get(Calendar.DAY_OF_MONTH) == compareCalendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * The result is inverted: true means the value fails to fully match the expression. A null or
     * empty expression means no check and returns false.
     */
    public static boolean validateRegExp(String regExpValidation, String valueToValidate) {
        if (regExpValidation != null && regExpValidation.length() > 0)
        {
            // build the pattern:
            Pattern p = Pattern.compile(regExpValidation);

            // Match the pattern to a string:
            Matcher m = p.matcher(valueToValidate);

            if (!m.matches())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * True signals an error, meaning a mandatory value is null or empty; optional fields always
     * pass.
     */
    public static boolean validateMandatoryValue(boolean isMandatory, String value) {
        if (isMandatory && (value == null || value.length() <= 0))
            return true;
        else
            return false;
    }

    /**
     * True when a number or number_decimal field holds nothing but a lone minus sign, which can't
     * be parsed as a number.
     */
    public static boolean validateNegativeValue(ExtraField field, ClearableEditText editText) {
        if ((field.getRealField().getFieldType().equals("number") || field.getRealField().getFieldType().equals("number_decimal"))
        && (editText.getText().toString().equals("-")))
            return true;
        else
            return false;
    }

    /**
     * Only line feeds are removed; carriage returns stay. The same EditText is returned so calls
     * can be chained.
     */
    public static EditText replaceBreakLine (EditText editText) {
        if (editText.getText().toString().contains("\n"))
            editText.setText(editText.getText().toString().replace("\n", ""));

        return editText;
    }

    /**
     * Recursively checks a form record and, through its form-typed fields, every nested record. It
     * returns false when the activity is not a FormDataActivity. It assumes every field of the
     * instance has an entry in the record's columns.
     */
    public static boolean isValidInternalControls(Activity activity, long formInstanceId) {
        OsmandApplication application = (OsmandApplication) activity.getApplication();
        FormManager formManager = application.getFormManager();
        boolean isValid = false;

        if (activity instanceof FormDataActivity) {

            FormManager.FormInstance formInstance = ((FormDataActivity) activity).getFormInstance(formInstanceId);
            FormRecord formRecord;
            // A temporary record, while one exists, wins over the stored one, so unsaved edits are
            // what get validated.
            if (formManager.existsTempForm(formInstanceId))
                formRecord = formManager.getTempFormRecord(formInstanceId);
            else
                formRecord = formManager.getFormRecord(formInstanceId);

            // A record already marked validated is accepted without checking its fields again.
            if (!formRecord.hasBeenValidated()) {
                isValid = true;

                for (FormField field : formInstance.getFields()) {
                    FormData fieldValue = formRecord.getColumns().get(field.getFieldName());
                    Log.i("GNAT Mobile", "field: " + field.getFieldType() + " -  value: " + (fieldValue.getValue() != null ? fieldValue.getValue() : "valor nulo"));
                    // Plain input types must pass both the regular expression and the mandatory
                    // check; the first failure stops the loop.
                    if (isBasicClearableEditText(field.getFieldType())) {
                        boolean isNotMatched = GNATUtils.validateRegExp(field.getRegexValidator(), fieldValue.getValue());
                        boolean hasNotEntered = GNATUtils.validateMandatoryValue(field.isMandatory(), fieldValue.getValue());
                        if(isNotMatched || hasNotEntered) {
                            isValid = false;
                            break;
                        }
                    } else if(GNATUtils.validateMandatoryValue(field.isMandatory(), fieldValue.getValue())){
                        isValid = false;
                        break;

                    } else if (field.getFieldType().equals("form")) {
                        // Cardinality "1" stores a single child record id; any other cardinality
                        // stores a comma-separated list of ids, for example "12,15", and each one
                        // is validated recursively.
                        if (field.getCardinality().equals("1")) {
                            if (fieldValue.getValue() != null && fieldValue.getValue().length() > 0) {
                                if (!isValidInternalControls(activity, Long.parseLong(fieldValue.getValue()))) {
                                    isValid = false;
                                    break;
                                } else
                                    isValid = true;
                            } else
                                isValid = true;
                        } else {
                            if (fieldValue.getValue() != null && fieldValue.getValue().length() > 0) {
                                List<String> internalForms = Arrays.asList(fieldValue.getValue().split(","));
                                for (String id : internalForms) {
                                    if (!isValidInternalControls(activity, Long.parseLong(id))) {
                                        isValid = false;
                                        break;
                                    } else
                                        isValid = true;
                                }
                            } else
                                isValid = true;
                        }

                        // Ends the outer loop as soon as any nested record fails, leaving isValid
                        // false.
                        if(!isValid)
                            break;
                    }
                }
            } else {
                isValid = true;
            }

            Log.i("GNAT Mobile", "isValid (" + formInstance.getDisplayName() + "): " + (isValid ? "SI" : "NO"));
        }

        return isValid;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Validate phone with regular expression
     * @param phone number for validation
     * @return true valid phone number, false invalid phone number
     */
    public static boolean isValidPhoneNumber(String phone){
        // Null is rejected outright; any other string must match PHONE_PATTERN from start to end.
        if (phone == null) {
            return false;
        } else {
            Matcher matcher = PHONE_PATTERN.matcher(phone);
            return matcher.matches();
        }
    }

    /**
     * Verifica el status en tiempo real de la conexion a red.
     * @param context
     * @return
     */
    public static boolean networkAvailable(Context context)
    {
        // True as soon as any network reports CONNECTED. A missing ConnectivityManager or an empty
        // list gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo nwInfo : allNetworkInfo) {
                    if (nwInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } else {
            Log.d("NETWORK","No network available");
        }
        return false;
    }

    /**
     * Like networkAvailable, but the connected network must also report the type name "WIFI".
     */
    public static boolean networkAvailableIsWIFI(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo nwInfo : allNetworkInfo) {
                    if (nwInfo.getState() == NetworkInfo.State.CONNECTED && nwInfo.getTypeName().equals("WIFI")) {
                        return true;
                    }
                }
            }
        } else {
            Log.d("NETWORK","No network available");
        }
        return false;
    }

    /**
     * The context must be the OsmandApplication itself, because it is cast directly. The
     * emulated-3G flag blocks sync outright. Otherwise the profile "always" allows it, "wifi"
     * allows it only on a connected Wi-Fi network, and any other value blocks it.
     */
    public static boolean networkCanSync(Context context) {
        OsmandApplication app = (OsmandApplication)context;
        OsmandSettings settings = app.getSettings();
        boolean result = false;
        boolean shouldSync = false;

        if (settings.CENTRALITY_SYNC_EMULATED_3G.get())
            shouldSync = false;
        else{
            if (settings.CENTRALITY_SYNC_PROFILE_HIGH_SPEED_NETWORK.get().equals("always")){
                shouldSync = true;
            } else if (settings.CENTRALITY_SYNC_PROFILE_HIGH_SPEED_NETWORK.get().equals("wifi")){
                shouldSync = networkAvailableIsWIFI(context);
            }
        }

        result = shouldSync;
        return result;
    }

    /**
     * Obtiene last location conocida en el celular.
     * @param ctx
     * @return
     */
    public static Location getLatLonPosition(Context ctx){
        // Scans every provider's last known fix and keeps only fixes newer than 60 seconds. Among
        // those, the fix with the smallest accuracy radius wins. It returns null without location
        // permission or when no recent fix exists.
        Location locationRes = null;

        if (PermissionHelper.isGrantedLocationPermission(ctx)) {
            Location locationNet = null;

            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();

            for (String provider : providers) {
                Location last = null;
                try {
                    last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        Calendar lastLocationDate = Calendar.getInstance();
                        lastLocationDate.setTimeInMillis(last.getTime());

                        // The first recent fix found becomes the candidate. A stale fix is ignored
                        // because the time check fails.
                        if (locationNet == null && isInMinimumTimeRage(lastLocationDate, 60)) {
                            locationNet = last;
                        } else {
                            // A lower accuracy value means a tighter fix, so a later provider
                            // replaces the candidate only when it is both more precise and recent.
                            if (last != null && locationNet != null && locationNet.getAccuracy() > last.getAccuracy()){
                                if (isInMinimumTimeRage(lastLocationDate, 60)) {
                                    locationNet = last;
                                }
                            }
                        }
                    }
                }catch (IllegalArgumentException ex){
                    Log.d("GNAT Mobile", "Location provider not available");
                }
            }
            locationRes = locationNet;
        } else {
            Log.i("GNAT Mobile", "No tiene permiso para obtener ubicación");
        }
        return locationRes;
    }

    /**
     * Adds the threshold to the Calendar passed in, changing it, then checks whether that moment
     * is still in the future. With a threshold of 60, a fix 45 seconds old gives true and one 75
     * seconds old gives false.
     */
    private static boolean isInMinimumTimeRage(Calendar last, int threshold){
        Calendar now = Calendar.getInstance();
        // getLatLonPosition builds a new Calendar for each provider, so this in-place change
        // doesn't carry over between providers.
        last.add(Calendar.SECOND, threshold);

        if (last.compareTo(now) > 0)
            return true;
        else
            return false;
    }

    public static int setTextColorAccordingBackgroundColor(String bckgColor){
        //SI esta sin el #.
        if (!bckgColor.contains("#"))
            bckgColor = "#"+bckgColor;
        //Obtenemos el color del background.
        int backgroundColor = Color.parseColor(bckgColor);
        //Obtenemos la intensidad de cada color.
        int rC = Color.red(backgroundColor);
        int gC = Color.green(backgroundColor);
        int bC = Color.blue(backgroundColor);
        //Comprobamos si el color es claro u oscuro.
        int brightness = rC + gC + bC;
        //Seteamos el color de fuente
        if (brightness < 300)
            return Color.WHITE;
        else
            return Color.BLACK;
    }

    /**
     * For unknown priority values the text and background are left unchanged; only the bold
     * typeface is applied.
     */
    public static void setFormatPriorityTextView (Context context, TextView taskPriority, String priorityValue){
        TranslationManager translationManager = new TranslationManager(context);
        if(priorityValue.equals("high")){
            taskPriority.setText(translationManager.optTranslation("priority_task::high", context.getResources().getString(R.string.priority_high)));
            taskPriority.setBackground(context.getResources().getDrawable(R.drawable.shape_task_item_superior_right_high));
            // The mask removes the alpha byte before the hex conversion. toHexString drops leading
            // zeros, so 0xFF00AA00 becomes "aa00".
            taskPriority.setTextColor(Color.parseColor(ColorAndStyleAdmin.TextColorFixer.colorTextConverter(
                    Integer.toHexString(ContextCompat.getColor(context, R.color.priority_high) & 0x00ffffff)
            )));   //Se quita el canal alfa.
        } else if (priorityValue.equals("medium")){
            taskPriority.setText(translationManager.optTranslation("priority_task::medium", context.getResources().getString(R.string.priority_medium)));
            taskPriority.setBackground(context.getResources().getDrawable(R.drawable.shape_task_item_superior_right_medium));
            taskPriority.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        } else if (priorityValue.equals("normal")){
            taskPriority.setText(translationManager.optTranslation("priority_task::normal", context.getResources().getString(R.string.priority_normal)));
            taskPriority.setBackground(context.getResources().getDrawable(R.drawable.shape_task_item_superior_right_normal));
            taskPriority.setTextColor(Color.parseColor(ColorAndStyleAdmin.TextColorFixer.colorTextConverter(
                    Integer.toHexString(ContextCompat.getColor(context, R.color.priority_normal) & 0x00ffffff)
            )));   //Se quita el canal alfa.
        } else if (priorityValue.equals("low")){
            taskPriority.setText(translationManager.optTranslation("priority_task::low", context.getResources().getString(R.string.priority_low)));
            taskPriority.setBackground(context.getResources().getDrawable(R.drawable.shape_task_item_superior_right_low));
            taskPriority.setTextColor(Color.parseColor(ColorAndStyleAdmin.TextColorFixer.colorTextConverter(
                    Integer.toHexString(ContextCompat.getColor(context, R.color.priority_low) & 0x00ffffff)
            )));   //Se quita el canal alfa.
        }
        //Agregamos formato bold en el textView de prioridad
        taskPriority.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Returns the untranslated resource label, or an empty string for any value other than high,
     * medium, normal or low.
     */
    public static String getPriority (Context context, String priorityValue){
        String res = "";
        if(priorityValue.equals("high")){
            res = context.getResources().getString(R.string.priority_high);
        } else if (priorityValue.equals("medium")){
            res = context.getResources().getString(R.string.priority_medium);
        } else if (priorityValue.equals("normal")){
            res = context.getResources().getString(R.string.priority_normal);
        } else if (priorityValue.equals("low")){
            res = context.getResources().getString(R.string.priority_low);
        }

        return res;
    }

    /**
     * Compares each element's string form with element and stops at the first equal one.
     */
    public static boolean existsElementInJSONArray(String element, JSONArray jsonArray) throws JSONException{
        boolean res = false;

        for (int i = 0 ; i < jsonArray.length() ; i++) {
            if (jsonArray.getString(i).equals(element)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Matches the fully qualified class name against every running service the system reports to
     * this app.
     */
    public static boolean isServiceRunning(Context pContext, String pServiceName)
    {
        ActivityManager mActivityManager = (ActivityManager)pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = mActivityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : running) {
            if (service.service.getClassName().equals(pServiceName))
                return true;
        }

        return false;
    }
    /**
     * From Android O upward the service is started as a foreground service. If the system refuses
     * that start, the exception is only logged.
     */
    public static void startSyncService(Context context) {
        try {
            Intent intent = new Intent("com.zenlavan.SynchronizationService");
            intent.setClass(context, SyncService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (ForegroundServiceStartNotAllowedException e1) {
            Log.e("GNAT Mobile", e1.getMessage());
        }
    }

    /**
     * Returns the result of Context.stopService, which is true only if a matching service was
     * running.
     */
    public static boolean stopSyncService(Context context) {
        Intent intent = new Intent("com.zenlavan.SynchronizationService");
        intent.setClass(context, SyncService.class);
        return context.stopService(intent);
    }

    /**
     * Turns non-breaking spaces (U+00A0) into plain spaces, so ids copied from formatted text
     * compare equal to typed ones.
     */
    public static String replaceSpaceChar(String workorderId){
        return workorderId.replace('\u00A0', ' ');
    }

    public static String[] stringListToStringArray(List<String> stringList){
        String[] stringArray = new String[stringList.size()];
        stringArray = stringList.toArray(stringArray);

        return stringArray;
    }

    /**
     * Joins with bare commas, so ["a", "b"] gives "a,b"; an element that itself holds a comma
     * can't be split back apart.
     */
    public static String stringListToString(List<String> stringList) {
        return TextUtils.join(",", stringList);
    }

    /**
     * A null array gives an empty string.
     */
    public static String getStringFromJSONArray(JSONArray jsonArray) throws JSONException{
        StringBuffer stringBuffer = new StringBuffer();
        if(jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                // The comma is written before the emptiness check, so empty items still leave
                // their slot: ["a", "", "b"] gives "a,,b".
                if (index != 0)
                    stringBuffer.append(",");

                String stringItem = jsonArray.getString(index);

                if(stringItem != null && !stringItem.equals("")) {
                    stringBuffer.append(stringItem);
                }
            }
        }

        return stringBuffer.toString();
    }

    public static List<String> getStringListFromJSONArray(JSONArray jsonArray) throws JSONException{
        List<String> resultList = new ArrayList<>();

        for (int index = 0 ; index < jsonArray.length() ; index++){
            resultList.add(jsonArray.getString(index));
        }

        return resultList;
    }

    /**
     * Fills the user name, the number of work orders available for selection and the task count
     * into the three front-page placeholders.
     */
    public static String replaceHTMLStringFrontData(String htmlString, OsmandSettings settings, TaskManager taskManager){
        return htmlString.replace("[[user_name]]", settings.CENTRALITY_USER_NAME.get())
                .replace("[[work_order_cnt]]", String.valueOf(taskManager.getListWorkOrderToSelection().size()))
                .replace("[[task_cnt]]", String.valueOf(taskManager.getTaskCount()));
    }

    /**
     * Matches {name} placeholders, where the name may hold word characters, hyphens and dots.
     */
    private static final Pattern patternTemplateStringReplaceWithVars = Pattern.compile("\\{([\\w\\-\\.]+)\\}");
    /**
     * Matches {[name]} placeholders. The bracket is not in the first pattern's character class, so
     * the two placeholder forms never overlap.
     */
    private static final Pattern patternTemplateStringReplaceWithGlobalVars = Pattern.compile("\\{\\[([\\w\\-\\.]+)\\]\\}");

    /**
     * Replaces each {[name]} placeholder with a variable's value for use in SQL text. The matcher
     * scans the original template while the replacements go into a new string. String.replace
     * swaps every copy of a placeholder at the first match, so later matches of the same name
     * change nothing.
     */
    public static String parseTemplateStringWithVariables(String templateString, LinkedHashMap<String, LocalAndGlobalVariable> variables, boolean forcedFinalStringWithNoQuotes) {
        String stringReplaced = templateString;
        String matchText;
        String matchValue;

        Matcher regExpMatcher = patternTemplateStringReplaceWithGlobalVars.matcher(stringReplaced);
        boolean matches = false;
        boolean matcherNotFoundGlobalVariable;

        while (regExpMatcher.find()) {
            matchText = regExpMatcher.group();

            // Strips the two characters on each side: {[user.id]} looks up the key "user.id".
            LocalAndGlobalVariable foundGlobalVariable = variables.get(matchText.substring(2, matchText.length() - 2));
            matcherNotFoundGlobalVariable = foundGlobalVariable == null ? true : false;

            if (matcherNotFoundGlobalVariable) {
                matchValue = null;
            } else {
                matchValue = foundGlobalVariable.getValue();
                // A variable's quote permission decides whether its value is inserted raw or as an
                // SQL literal, unless the caller forces raw output.
                matches = foundGlobalVariable.isParseQuoteAllowed();
            }

            // Quoted insertion escapes the value with DatabaseUtils.sqlEscapeString, and an empty
            // value becomes the keyword NULL instead of an empty literal.
            if (matchValue != null) {
                if (forcedFinalStringWithNoQuotes || !matches) {
                    //Se reemplaza sin comillas simples.
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), matchValue);
                } else {
                    //Se reemplaza con comillas simples, o NULL si el valor esta vacio.
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                }
            } else {
                // An unknown variable, or one whose value is null, becomes NULL so the resulting
                // SQL stays well formed.
                Log.w("GNAT Mobile", "No se encontró variable que coincida con el matcher: " + regExpMatcher.group());
                stringReplaced = stringReplaced.replace(regExpMatcher.group(), "NULL");
            }
        }

        return stringReplaced;
    }

    /**
     * Replaces {name} placeholders with form values formatted for SQL by field type. It assumes
     * formRecord holds an entry for every name that formData has.
     */
    public static String parseTemplateStringWithVars(String templateString, LinkedHashMap<String, String> formData, LinkedHashMap<String, FormData> formRecord) {
        String stringReplaced = templateString;
        String matchText;
        String matchValue;

        Matcher regExpMatcher = patternTemplateStringReplaceWithVars.matcher(stringReplaced);

        while (regExpMatcher.find()) {
            matchText = regExpMatcher.group();
            matchValue = formData.get(matchText.substring(1, matchText.length() - 1));

            if (matchValue != null) {
                // The field type decides the formatting: booleans and numbers go in raw, text-like
                // types are escaped as quoted literals, and attachment-like types collapse to 1.
                // An empty value becomes NULL in every case.
                String fieldType = formRecord.get(matchText.substring(1, matchText.length() - 1)).getField().getFieldType();

                if (fieldType.equals("boolean")) {
                    stringReplaced =  stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : matchValue));
                } else if (fieldType.equals("number")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : matchValue));
                } else if (fieldType.equals("number_decimal")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : matchValue));
                } else if (fieldType.equals("text")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("text_multiline")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("date")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("time")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("list_single_choice")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("list_multi_choice")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("list_single_choice_with_search")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : DatabaseUtils.sqlEscapeString(matchValue)));
                } else if (fieldType.equals("picture")) {
                    // Picture, signature, coordinate and sub-form values only record that
                    // something is present, so any non-empty value becomes 1.
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : "1"));
                } else if (fieldType.equals("signature")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : "1"));
                } else if (fieldType.equals("coordinates_automatic")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : "1"));
                } else if (fieldType.equals("coordinates")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : "1"));
                } else if (fieldType.equals("form")) {
                    stringReplaced = stringReplaced.replace(regExpMatcher.group(), (matchValue.equals("") ? "NULL" : "1"));
                }
            } else {
                // Names missing from formData become NULL. A type not covered above leaves the
                // placeholder in the text unchanged.
                stringReplaced = stringReplaced.replace(regExpMatcher.group(), "NULL");
            }

        }

        return stringReplaced;
    }

    /**
     * Lists the field types that the form validator checks against a regular expression as well as
     * the mandatory flag.
     */
    public static boolean isBasicClearableEditText(String fieldType) {
        if (fieldType.equals("number") || fieldType.equals("number_decimal")
            || fieldType.equals("text") || fieldType.equals("text_multiline")
            || fieldType.equals("date") || fieldType.equals("time")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disables the view and schedules re-enabling on the calling thread's Looper, so it must run
     * on a thread that has one, such as the UI thread.
     */
    public static void delayEnabledControl(final View view, int timeInMillis) {
        view.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, timeInMillis);
    }

    public static String convertImageToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 60 trades detail for smaller payloads. The size logged below is in whole
        // kilobytes, rounded down.
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);

        int imageSize = baos.toByteArray().length / 1024;
        Log.i("GNAT Mobile", "convertImageToBase64: " + imageSize + "kb");

        try {
            // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
            // returns the data afterwards.
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // NO_WRAP leaves out line breaks, so the text can be embedded in JSON or in a single
        // field.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null when the decoded bytes are not an image BitmapFactory understands.
     */
    public static Bitmap convertBase64ToImage(String b64) {
        // BASE64 decoding to bitmap byte array.
        byte[] base64Bytes = Base64.decode(b64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length);
        return image;
    }

    /**
     * The options let callers subsample or read bounds only; with inJustDecodeBounds set, the
     * method returns null and only the options are filled.
     */
    public static Bitmap convertBase64ToImage(String b64, BitmapFactory.Options options) {
        // BASE64 decoding to bitmap byte array.
        byte[] base64Bytes = Base64.decode(b64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length, options);
        return image;
    }

    /**
     * Width and height are scaled separately, so the aspect ratio is not kept: 200x100 to 100x100
     * uses factors 0.5 and 1.0.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }


    /**
     * The expression must match the whole file name, because String.matches anchors it.
     * Subdirectories are neither entered nor, unless their names match, deleted.
     */
    public static void deleteAllFilesFromDirectory(File dir, String regex){
        Log.i("GNAT Mobile", "deleteAllFilesFromDirectory: " + regex);
        if (dir.isDirectory()){
            for (File f : dir.listFiles()){
                if (f.getName().matches(regex)){
                    Log.i("GNAT Mobile", "delete file: " + f.getName());
                    f.delete();
                }
            }
        }
    }


    /**
     * Each field is added in its own try block, so one failure doesn't drop the others. A null
     * value, such as an IMEI without permission, leaves that key out. The method returns null only
     * when no key was added at all.
     */
    public static JSONObject getJSONObjectDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("imei", GNATUtils.getDeviceIMEI(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("serial", GNATUtils.getDeviceSerial());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("os", GNATUtils.getDeviceOS());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("os_version", GNATUtils.getDeviceOSVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("brand", GNATUtils.getDeviceBrand());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("model", GNATUtils.getDeviceModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceInfo.put("wifi_mac", GNATUtils.getWifiMac(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo.length() > 0 ? deviceInfo : null;
    }

    public static String getDeviceOS() {
        return "Android";
    }

    /**
     * Returns null when phone permission is missing and an empty string when the system still
     * refuses access, so callers can tell the two cases apart.
     */
    public static String getDeviceIMEI(Context context) {
        String deviceUniqueIdentifier = null;
        if(!PermissionHelper.isGrantedPhonePermission(context, true)) return null;

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceUniqueIdentifier = tm.getDeviceId();
        } catch (SecurityException se) {
            Log.w("GNAT Mobile", "SecurityException: " + se);
            // An empty string marks a refused read, as opposed to null for a missing permission.
            deviceUniqueIdentifier = "";
        }

        return deviceUniqueIdentifier;
    }

    /**
     * From Android O upward the serial comes from Build.getSerial, which may throw and then yields
     * an empty string; older releases read the Build.SERIAL field.
     */
    public static String getDeviceSerial() {
        String serial = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException se) {
                Log.w("GNAT Mobile", "SecurityException: " + se);
                serial = "";
            }
        } else {
            serial = Build.SERIAL;
        }

        return serial;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getWifiMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Buckets the display density factor: up to 1.5 is "low", up to 1.75 "medium", up to 2 "high",
     * and anything above, such as 3.0, gives an empty string.
     */
    public static String getDeviceScreenDensity(Context context) {
        String density = "";
        double screenDensityFactor =  context.getResources().getDisplayMetrics().density;

        if (screenDensityFactor <= 1.5) {
            density = "low";
        } else if (screenDensityFactor <= 1.75) {
            density = "medium";
        } else if (screenDensityFactor <= 2) {
            density = "high";
        } else {
            density = "";
        }

        return density;
    }

    public static float getDeviceScreenDensityValue(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * True only when the shared storage state is exactly MEDIA_MOUNTED; read-only mounts count as
     * unavailable.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns -1 when external storage is not mounted; otherwise free bytes are the product of
     * available blocks and block size, reduced by byteToMegabyte.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Block size and count come from the int-based StatFs getters and are multiplied as
            // longs.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return byteToMegabyte(availableBlocks * blockSize);
        }
        return -1;
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return byteToMegabyte(totalBlocks * blockSize);
        }
        return -1;
    }

    /**
     * Divides by 1024 at most twice, and only while the value is at least 1024. 5,242,880 becomes
     * 5, 2,048 becomes 2 (kilobytes), and 500 stays 500.
     */
    public static long byteToMegabyte(long size) {
        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
            }
        }
        return size;
    }

    /**
     * The current device time, returned as a fresh Calendar on every call.
     */
    public static Calendar getSyncTime() {
        return Calendar.getInstance();
    }

    /**
     * Obtiene version info: nombre de la app y version.
     * @param context
     * @return
     */
    public static String getVersionGNATMobile(Context context ){
        return context.getResources().getString(R.string.app_name) + " " +
                context.getResources().getString(R.string.app_version);
    }
    /**
     * Obtiene version and build info.
     * @param context
     * @return
     */
    public static String getVersionAndBuildInfoGNATMobile(Context context ){
        return getVersionGNATMobile(context) + " - " + getBuildInfoGNATMobile(context);
    }
    public static String getCodeVersionInfoGNATMobile() {
        return String.valueOf(8);
    }
    public static String getBuildInfoGNATMobile(Context context){
        return context.getResources().getString(R.string.build_info);
    }

    /**
     * Streams the file through MD5 in 1 KB chunks, so large files never sit fully in memory; the
     * stream is closed in finally even when reading fails.
     */
    public static byte[] createChecksum(String filename) throws Exception {
        InputStream fis =  new FileInputStream(filename);

        try {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            // read returns -1 at end of file; a zero-length read adds nothing to the digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        } finally {
            fis.close();
        }
    }

    /**
     * Renders the digest as lowercase hex, two digits per byte.
     */
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i=0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the first, so byte 0x0A
            // becomes "10a" and then "0a"; without it the leading zero would be lost.
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }
    /**
     * Logs only; a missing file reports a size of 0, as File.length does for absent files.
     */
    public static void showFileChecksumAndSize(String basePath, String fileName, String checksumMD5File){
        File file = new File(basePath + "/" + fileName);

        String label;
        label = " checksumMD5File: ";
        Log.i("GNAT Mobile", fileName + label + checksumMD5File);
        label = " size: ";
        Log.i("GNAT Mobile", fileName + label + file.length() + " BYTE");
    }

    /**
     * Lists every file whose name contains ".obf" anywhere, numbered from 1, with its size in
     * bytes. A missing folder gives an empty string.
     */
    public static String getMapFileNamesAndSize(File mapFolder) {
        StringBuilder sb = new StringBuilder();
        int mapCounter = 1;

        if (mapFolder.exists()) {
            File[] fileList = mapFolder.listFiles();
            for (int index = 0; index < fileList.length; index++) {
                if (fileList[index].getName().contains(".obf")) {
                    sb.append("Mapa ").append(mapCounter).append(": ")
                            .append("\n")
                            .append("Nombre: ").append(fileList[index].getName())
                            .append("\n")
                            .append("Tamaño: ").append(fileList[index].length()).append("b")
                            .append("\n")
                            .append("\n");
                    mapCounter++;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Reports two locations in turn: the application's map path and a Download/gnatmobile folder
     * on external storage.
     */
    public static String getMapsStatusData(OsmandApplication app) {
        StringBuilder sb = new StringBuilder();
        String label;
        label = "Mapas en almacenamiento interno:";
        sb.append(label).append("\n\n");

        File mapsFolder = app.getAppPath("");
        String mapsFileList = getMapFileNamesAndSize(mapsFolder);
        sb.append(mapsFileList);

        label = "Mapas en backup:";
        sb.append(label).append("\n\n");

        mapsFolder = new File(Environment.getExternalStorageDirectory() + "/Download/gnatmobile/");
        mapsFileList = getMapFileNamesAndSize(mapsFolder);
        sb.append(mapsFileList);

        return sb.toString();
    }


    /**
     * Extracts every entry of the zip file into path. path is joined to entry names without a
     * separator, so it must end with one, for example "/maps/" plus "a.obf". Any IOException
     * returns false, and files already written stay on disk.
     */
    public static boolean unpackZip(OsmandApplication app, String path, String mapsFileName) {
        FileInputStream is = null;
        ZipInputStream zis = null;

        try {
            String filename;
            is = new FileInputStream(mapsFileName);
            BufferedInputStream bis = new BufferedInputStream(is);
            zis = new ZipInputStream(bis);
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File extractedMapFile = new File(path + filename);
                // Canonical paths resolve ".." segments: with path "/maps/", the entry "../x.obf"
                // resolves outside the folder and is rejected, which ends the whole extraction
                // with false.
                if(!extractedMapFile.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    throw new IOException("El path para este archivo es inválido.");
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries are created here; file entries don't create their parents,
                    // so a parent must come from an earlier directory entry or already exist.
                    extractedMapFile.mkdirs();
                    continue;
                }

                // Each entry is copied in 1 KB chunks. The output is closed in finally even if a
                // read fails part way.
                FileOutputStream fout = new FileOutputStream(path + filename);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing the ZipInputStream also closes the buffered stream and the file stream under
            // it, so the file stream is closed directly only when the zip stream was never
            // created.
            try {
                if (zis != null) {
                    zis.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Renames through the content provider by updating DISPLAY_NAME; the uri must point to a
     * MediaStore row this app may modify.
     */
    public static void renameFile(Uri uri, Context context, String newFileName){
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, newFileName);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Copies previousPath/newFileName into the shared Downloads collection under relativePath and
     * returns the new uri. Below ZIP_TRGTSDK nothing is copied and null is returned.
     */
    public static Uri copyFileWithMediaStore(String newFileName, String mimeType, String relativePath, String previousPath, Context context) {
        Uri fileUri = null;

        if (Build.VERSION.SDK_INT >= ZIP_TRGTSDK) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, newFileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
            // The row is inserted as pending so other apps don't see a half-written file while the
            // copy runs.
            values.put(MediaStore.Downloads.IS_PENDING, 1);

            ContentResolver resolver = context.getContentResolver();
            fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            // The source must have the same name as the target inside previousPath.
            copyFile(new File(previousPath + "/" + newFileName), resolver, fileUri);

            values.clear();
            // Clearing the pending flag publishes the finished file.
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            context.getContentResolver().update(fileUri, values, null, null);
        }
        return fileUri;
    }

    /**
     * If the destination can't be opened, os stays null and internalCopyFile returns without
     * copying.
     */
    public static void copyFile(File src,  File dst) {
        Log.d("GNAT Mobile", "copying file "+src+" to " + dst);
        FileOutputStream os = null;
        try {
            // Opening the stream creates or truncates dst before the source is checked, so a
            // missing source leaves an empty destination file.
            os = new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        internalCopyFile(os, src);
    }

    /**
     * Copies into a content uri. A null resolver, a null uri or an output stream that can't be
     * opened makes the call return without copying.
     */
    public static void copyFile(File src, ContentResolver resolver, Uri dstUri) {
        OutputStream os = null;
        if(resolver != null && dstUri != null) {
            try {
                Log.d("GNAT Mobile", "copying file " + src + " to " + dstUri.getPath());
                os = resolver.openOutputStream(dstUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(os == null) return;
        internalCopyFile(os, src);
    }

    /**
     * Takes ownership of os and always closes it, whether or not the copy succeeds. Copy errors
     * are printed and not rethrown.
     */
    private static void internalCopyFile(OutputStream os, File src) {
        InputStream is = null;
        try {
            if(os == null) {
                return;
            }
            // A missing source skips the copy loop, and only the close in finally runs.
            if(src.exists()) {
                is = new FileInputStream(src);
                byte[] buffer = new byte[1024];
                int length;
                while((length = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, length);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Creates the folder if needed, then aborts with a toast when it still can't be read. On
     * success it stores the folder as the map directory and resets the resource manager's store
     * before indexes are reloaded.
     */
    public static void reloadMapsInStorage(String mapsPath, Context context) {
        OsmandSettings settings = ((OsmandApplication) context.getApplicationContext()).getSettings();

        if(mapsPath != null)
            mapsPath = mapsPath.trim();

        //Crea el directorio si no existe.
        File dir = new File(mapsPath);
        // mkdirs returns false when the folder already exists, so the readability check below
        // decides success instead.
        dir.mkdirs();
        //Verifica si el directorio existe y se puede leer
        if(!dir.canRead() || !dir.exists()){
            AccessibleToast.makeText(context,
                    R.string.specified_dir_doesnt_exist, Toast.LENGTH_LONG).show();
            return; // not ok
        }

        // The setting must change before resetStoreDirectory, so the reset and the reload both
        // read the new folder.
        settings.setExternalStorageDirectory(mapsPath);
        ((OsmandApplication) context.getApplicationContext()).
                getResourceManager().resetStoreDirectory();

        reloadIndexes(context);
    }
    /**
     * Shows an indeterminate progress dialog, which needs a context able to show windows, then
     * runs the index reload through ProgressDialogImplementation. Any exception during setup is
     * logged, not thrown.
     */
    public static void reloadIndexes(Context context) {
        Log.i("GNAT Mobile", "Reload map indexes");

        try{
            // The dialog is kept in the static progressDlg so the reload runnable can dismiss it
            // when it finishes.
            progressDlg = ProgressDialog.show(context,
                    context.getString(R.string.loading_data),
                    context.getString(R.string.reading_indexes),
                    true);
             final ProgressDialogImplementation impl = new ProgressDialogImplementation(progressDlg);
            impl.setRunnable("Initializing app", new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> warnings = ((OsmandApplication) context.getApplicationContext()).getResourceManager().reloadIndexes(impl);
                        showWarnings(warnings, context);
                    } finally {
                        // Dismissal runs in finally, so the dialog closes even when the reload
                        // throws.
                        if (progressDlg != null) {
                            progressDlg.dismiss();
                            progressDlg = null;
                        }
                    }
                }
            });
                impl.run();

        } catch (Exception ex) {
            Log.e("GNAT Mobile", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Inserts the current ddMMyyyyHHmmss stamp before the last extension, so "a.tar.gz" becomes
     * "a.tar_" plus 14 digits plus ".gz". A name with no dot makes substring throw.
     */
    public static String getNewFileName(String nombreArchivo) {
        // lastIndexOf gives -1 when there is no dot, and substring(-1) throws
        // StringIndexOutOfBoundsException.
        String extension = nombreArchivo.substring(nombreArchivo.lastIndexOf("."));
        String nombreBase = nombreArchivo.replaceAll("\\.\\w+$", "");

        return nombreBase + "_" + GNATUtils.stringDateTimeUnified(Calendar.getInstance()) + extension;
    }

    /**
     * Muestra un diálogo con un mensaje que se lo muestra al usuario para que lo lea.
     * @param context
     * @param h
     * @param b
     */
    public static void showMessageToUser(Context context, String h, String b){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomRoundAlertDialog);
        // The button layout is inflated with the application context. The dialog can't be
        // cancelled, so only the accept button below closes it.
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.activity_dialog_one_button, null);

        builder.setTitle(h);
        builder.setMessage(b);
        builder.setCancelable(false);
        builder.setView(view);

        Button btnOk = (Button) view.findViewById(R.id.btn_accept);
        // show() returns the dialog, so the click handler can dismiss that same instance.
        final AlertDialog aux = builder.show();

        btnOk.setOnClickListener(v -> {
            aux.dismiss();
        });
    }

    protected static void showWarnings(List<String> warnings, Context context) {
        if (!warnings.isEmpty()) {
            boolean f = true;
            for (String w : warnings) {
                if (f) {
                    f = false;
                }
            }
        }
    }

    public static String getURLServerBase(OsmandSettings settings){
        String resURL =  "https://" +
                settings.CENTRALITY_URL_SERVICE.get().trim() + ":" + settings.CENTRALITY_PORT_SERVICE.get().trim();
        return resURL;
    }

    /**
     * Appends "/backend/<db service>/", so the result always ends with a slash, ready for a page
     * name.
     */
    public static String getURLBase(OsmandSettings settings){
        String resURL;
        String pageService = settings.CENTRALITY_DB_SERVICE.get().trim();

        resURL = new StringBuilder(getURLServerBase(settings))
                .append("/backend/")
                .append(pageService)
                .append("/")
                .toString();
        return resURL;
    }

    /**
     * Full endpoint: server base, backend database segment, then the trimmed page service name.
     */
    public static String getServiceURL(OsmandSettings settings){
        String resURL;
        String pageService = settings.CENTRALITY_PAGE_SERVICE.get().trim();

        resURL = new StringBuilder(getURLBase(settings))
                .append(pageService)
                .toString();
        return resURL;
    }

    /**
     * Same layout as the settings-based version, but host, port and database come from the
     * arguments and are not trimmed; only the page name is read from settings.
     */
    public static String getServiceURL(OsmandSettings settings, String url, String port, String dbService){
        String resURL;
        String pageService = settings.CENTRALITY_PAGE_SERVICE.get().trim();

        resURL = "https://" + url + ":" + port + "/backend/" + dbService + "/" + pageService;
        return resURL;
    }

    /**
     * Returns null unless both the alternate host and the alternate port are set; the database
     * segment comes from the primary settings.
     */
    public static String getAltServiceURL(OsmandSettings settings) {
        String altUrl = settings.CENTRALITY_ALT_URL_SERVICE.get();
        String altPort = settings.CENTRALITY_ALT_PORT_SERVICE.get();
        String dbService = settings.CENTRALITY_DB_SERVICE.get();
        if (altUrl == null || altUrl.equals("") || altPort == null || altPort.equals("")) {
            return null;
        } else {
            return getServiceURL(settings, altUrl, altPort, dbService);
        }
    }

    /**
     * Order matters: the token placeholder is expanded into the credential template first, and
     * only then are UNAME and UPASSWORD replaced with the stored user name and password. Those
     * words anywhere else in the string are replaced as well.
     */
    public static String replaceWithTerminalBackendData(OsmandSettings settings, String regularServiceURL) {
        return regularServiceURL.replace(HTML_BACKEND_URL_BASE, getURLBase(settings))
                .replace(HTML_BACKEND_SECURITY_TOKEN, HTML_BACKEND_SECURITY_TOKEN_CONTENT)
                .replace("UNAME", settings.CENTRALITY_USER_NAME.get())
                .replace("UPASSWORD", settings.CENTRALITY_PASSWORD.get());
    }

    /**
     * Null passes through unchanged; otherwise every [[APPLICATION_ID]] token gets the fixed
     * package name.
     */
    public static String replaceApplicationID(String url) {
        if (url != null) {
            url = url.replace("[[APPLICATION_ID]]", "com.tokenautocomplete.example");
        }
        return url;
    }

    private static boolean systemInitiated = false;

    private static void initSystem() {
        if (!systemInitiated) {
            systemInitiated = true;
        }
    }

    public static HttpsURLConnection getHttpsURLConnectionForSync(String urlString, Context context, boolean isDT){
        return getHttpsURLConnection(urlString, context, isDT, false);
    }

    public static HttpsURLConnection getHttpsURLConnectionForDownloadFile(String urlString, Context context, boolean isDT){
        return getHttpsURLConnection(urlString, context, isDT, true);
    }

    /**
     * Opens an HTTPS connection with a fresh SSLContext built from default key and trust managers.
     * Timeouts come from settings in seconds. Any failure while opening returns null instead of
     * throwing.
     */
    public static HttpsURLConnection getHttpsURLConnection(String urlString, Context context, boolean isDT, boolean isDownloadFile){

        initSystem();

        HttpsURLConnection urlConnection = null;
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());

            OsmandApplication app = (OsmandApplication) context.getApplicationContext();
            OsmandSettings settings = app.getSettings();
            //Get timeout value
            int timeout = settings.CENTRALITY_READ_TIMEOUT.get();
            // Download requests use the longer download read timeout, for example 120 seconds
            // giving 120000 ms; other requests use the regular read timeout.
            int timeoutToExpire = isDownloadFile ? settings.CENTRALITY_DOWNLOAD_FILE_READ_TIMEOUT.get() : timeout;
            int connectionTimeoutINt = settings.CENTRALITY_CONNECT_TIMEOUT.get();

            //DT requests use their own read timeout, file downloads use the download timeout.
            urlConnection.setReadTimeout( (isDT ? settings.CENTRALITY_READ_TIMEOUT_DT.get() :
                    timeoutToExpire) * 1000);
            // The connect timeout is shared by all request kinds; the isDT flag above overrides
            // only the read timeout and takes precedence over isDownloadFile.
            urlConnection.setConnectTimeout(connectionTimeoutINt * 1000);
        } catch (Exception ex){
            ex.printStackTrace();
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Maps lower-case, hyphenated barcode names to upper-case, underscore names, for example
     * "ean-13" to "EAN_13"; unknown names give an empty string.
     */
    public static String getBarcodeScannerType(String type) {
        if (type.equals("upc-a"))
            return "UPC_A";
        else if (type.equals("upc-e"))
            return "UPC_E";
        else if (type.equals("ean-8"))
            return "EAN_8";
        else if (type.equals("ean-13"))
            return "EAN_13";
        else if (type.equals("code-39"))
            return "CODE_39";
        else if (type.equals("code-93"))
            return "CODE_93";
        else if (type.equals("code-128"))
            return "CODE_128";
        else if (type.equals("itf"))
            return "ITF";
        else if (type.equals("rss-14"))
            return "RSS_14";
        else if (type.equals("rss-expanded"))
            return "RSS_EXPANDED";
        else if (type.equals("qr-code"))
            return "QR_CODE";
        else if (type.equals("data-matrix"))
            return "DATA_MATRIX";
        else
            return  "";
    }

    /**
     * Combines the best recent fix from getLatLonPosition with whether the GPS provider is
     * enabled; it returns null when no fix is recent enough.
     */
    public static PointLocation getActualPointLocation(Context context){
        PointLocation pointLocation = null;
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location location = getLatLonPosition(context);
        // false with a null application means the settings screen is never opened here, so the
        // null is never used.
        boolean isGPSenabled = isEnableGPS(locationManager, false, null);

        if (location != null)
            pointLocation = new PointLocation(location, isGPSenabled);
        try {

            Log.i("GNAT Mobile", "getActualPointLocation(): " + (pointLocation != null ?
                    (pointLocation.getJSONData() != null ?
                            pointLocation.getJSONData().toString() : "null") : "null"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return pointLocation;
    }

    /**
     * When GPS is off and openGPSActivity is true, app must be non-null, because it launches the
     * location settings screen.
     */
    public static boolean isEnableGPS(LocationManager locationManager, boolean openGPSActivity, OsmandApplication app) {

        boolean res = false;

         res = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!res && openGPSActivity){
            callGPSSettingsActivity(app);
        }
        return res;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context, not from an Activity.
     */
    public static void callGPSSettingsActivity(OsmandApplication app){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Started for a result so the calling activity can recheck the clock when the user returns.
     */
    public static void callDateSettingsActivity(Activity ctx){
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        ctx.startActivityForResult(intent, SETTINGS_DATE_REQUEST_CODE);
    }

    /**
     * terminalTime is the reference time and the device clock is compared against it. It must be
     * within secondsToAllow on either side. Outside that window, a full-screen notice opens and
     * the go-to-main-screen flag is cleared; inside it, the flag is set.
     */
    public static void compareWithServerDate(Calendar terminalTime, int secondsToAllow, int allowedTimeToShow, OsmandSettings settings, Context context){

        // Clones keep the caller's Calendar unchanged. With a reference of 12:00:00 and 300
        // seconds allowed, the window is 11:55:00 to 12:05:00, and a device clock of 12:06 opens
        // the notice.
        Calendar lowRange = (Calendar)terminalTime.clone();
        lowRange.add(Calendar.SECOND, secondsToAllow  * -1);
        Calendar highRange = (Calendar)terminalTime.clone();
        highRange.add(Calendar.SECOND, secondsToAllow);

        Calendar userTime = Calendar.getInstance();

        Log.i("GNAT Mobile", GNATUtils.calendarDateTimeToDisplayString(userTime) + " < " + GNATUtils.calendarDateTimeToDisplayString(lowRange)
                + " OR " + GNATUtils.calendarDateTimeToDisplayString(userTime) + " > " + GNATUtils.calendarDateTimeToDisplayString(highRange));
        if ( (userTime.compareTo(lowRange) < 0) || (userTime.compareTo(highRange) > 0)) {
            Log.i("GNAT Mobile", "terminalTime: " + GNATUtils.calendarDateTimeToDisplayString(userTime) +
                    " serverTime: " + GNATUtils.calendarDateTimeToDisplayString(terminalTime) );

            Intent intent = new Intent(context, ChangeTimeNotificationActivity.class);
            intent.putExtra("terminal_time", userTime.getTimeInMillis());
            intent.putExtra("allowed_time_diff", allowedTimeToShow);
            intent.putExtra("server_time", terminalTime.getTimeInMillis());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Clearing this flag keeps the app from going straight to the main screen while the
            // clock warning is showing.
            settings.CENTRALITY_GO_TO_MAIN_SCREEN.set(false);
        } else{
            settings.CENTRALITY_GO_TO_MAIN_SCREEN.set(true);
        }
    }

    /**
     * Copies in list order; the list must not hold null elements, since each is unboxed.
     */
    public static boolean[] toPrimitiveArray(List<Boolean> booleanList) {
        boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;

        for (Boolean object : booleanList) {
            primitives[index++] = object.booleanValue();
        }

        return primitives;
    }

    /**
     * A missing key, a JSON null or the literal text "null" gives null, or an empty string when
     * nullString is false.
     */
    public static String getStringFromJSONObject(JSONObject jsonObject, String key, boolean nullString) throws JSONException{
        String result = null;

        if (jsonObject.has(key) && !jsonObject.isNull(key) && !jsonObject.getString(key).equals("null")) {
            result = jsonObject.getString(key);
        }

        if (!nullString && result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Falls back to defaultValue only for a missing key or a JSON null; a value that can't be read
     * as a number still throws JSONException.
     */
    public static int getIntFromJSONObject(JSONObject jsonObject, String key, int defaultValue) throws JSONException{
        int result = defaultValue;

        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getInt(key);
        }

        return result;
    }

    /**
     * Same fallback rule as getIntFromJSONObject, applied to booleans.
     */
    public static boolean getBooleanFromJSONObject(JSONObject jsonObject, String key, boolean defaultValue) throws JSONException{
        boolean result = defaultValue;

        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getBoolean(key);
        }

        return result;
    }

    /**
     * Copies only keys that destination lacks, so existing destination values win and new keys are
     * appended in source order. destination itself is changed and returned; if either map is null,
     * destination comes back untouched.
     */
    public static LinkedHashMap<String, String> addStringElementsToLinkedHashMap(LinkedHashMap<String, String> destination, LinkedHashMap<String, String> source) {
        if (destination != null && source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (!destination.containsKey(entry.getKey()))
                    destination.put(entry.getKey(), entry.getValue());
            }
        }

        return destination;
    }

    /**
     * Same merge rule for variable maps: local entries already in destination take precedence over
     * source entries with the same name.
     */
    public static LinkedHashMap<String, LocalAndGlobalVariable> addLinkedHashMaps(LinkedHashMap<String, LocalAndGlobalVariable> destination, LinkedHashMap<String, LocalAndGlobalVariable> source) {
        if (destination != null && source != null) {
            for (Map.Entry<String, LocalAndGlobalVariable> entry : source.entrySet()) {
                if (!destination.containsKey(entry.getKey()))
                    destination.put(entry.getKey(), entry.getValue());
            }
        }

        return destination;
    }

    /**
     * Builds a task that shows a crew-selection dialog from the stored crew members; it must run
     * on a thread that can show dialogs. With more than one member it shows checkboxes, and OK
     * saves each member's selected flag. With one or none it shows an information message.
     */
    public static Runnable getRunSelectCrewMember(final Context context){
        return new Runnable() {
            public void run() {
                try {
                    final GNATDbHelper gnatHelper = GNATDbHelper.getInstance();
                    // The read runs inside its own transaction on a shared writable connection;
                    // the reference is released after the transaction ends.
                    SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),
                            "getRunSelectCrewMember");

                    try {
                        final List<String> values = new ArrayList<>();
                        final List<String> fullValues = new ArrayList<>();
                        final List<Boolean> selectedItems = new ArrayList<>();
                        final List<Boolean> itemCanNotUncheckList = new ArrayList<>();

                        final OsmandApplication app = (OsmandApplication)context.getApplicationContext();

                        final CrewMemberManager crewMemberManager = app.getCrewMemberManager();
                        // The four lists are filled in cursor order, so the same index refers to
                        // the same member in each of them.
                        Cursor c = crewMemberManager.getCursorAllCrewMembers();

                        if(c.moveToFirst()) {
                            do {
                                values.add(c.getString(c.getColumnIndex("name")));
                                fullValues.add(c.getString(c.getColumnIndex("name")) + " (" + c.getString(c.getColumnIndex("description")) + ")");
                                // The stored selected column, 1 or 0, becomes each checkbox's
                                // starting state.
                                selectedItems.add(c.getInt(c.getColumnIndex("selected")) == 1 ? true : false);
                                // A member whose optional column is 0 is mandatory, and its
                                // checkbox can't be cleared.
                                itemCanNotUncheckList.add(c.getInt(c.getColumnIndex("optional")) == 0);
                            } while(c.moveToNext());
                        }

                        c.close();

                        final boolean[] selectedItemsArray = toPrimitiveArray(selectedItems);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomRoundAlertDialog);
                        builder.setTitle(R.string.selecting_crew_members);
                        builder.setCancelable(false);

                        // Checkboxes appear only when there is an actual choice, that is, at least
                        // two members.
                        if (fullValues.size() > 1){
                            builder.setMultiChoiceItems(fullValues.toArray(new CharSequence[fullValues.size()]), selectedItemsArray, new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    final ListView alert = ((AlertDialog) dialog).getListView();
                                    boolean itCanNotUnchecked = itemCanNotUncheckList.get(which);

                                    // Tapping a mandatory member re-checks the row and disables
                                    // it. The toast shows only while the row is still enabled, so
                                    // it appears once. selectedItemsArray is not changed, so the
                                    // stored state is written back on OK.
                                    if (itCanNotUnchecked) {
                                        if (alert.getChildAt(which).isEnabled()) {
                                            Toast.makeText(context, R.string.cannot_uncheck_option, Toast.LENGTH_LONG).show();
                                        }

                                        alert.setItemChecked(which, true);
                                        alert.getChildAt(which).setEnabled(false);
                                    } else {
                                        // Optional members record the new state in the array that
                                        // the OK handler writes.
                                        selectedItemsArray[which] = isChecked;
                                    }
                                }
                            });
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The outer transaction has already ended by the time the user
                                    // presses OK, so the update opens a second one.
                                    SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),
                                            "getRunSelectCrewMember");
                                    try {
                                        CrewMember item;

                                        // Members are looked up again by name; a name no longer
                                        // found is skipped, and the others are updated and
                                        // committed together.
                                        for (int index = 0; index < values.size(); index++) {
                                            item = crewMemberManager.getCrewMember(values.get(index));

                                            if (item != null) {
                                                item.setSelected(selectedItemsArray[index]);
                                                crewMemberManager.update(item);
                                            }
                                        }

                                        db.setTransactionSuccessful();
                                    } finally {
                                        db.endTransaction();
                                    }

                                    db.releaseReference();
                                    dialog.cancel();

                                    // Only a CrewDialogActivity context is told to refresh its
                                    // list after saving.
                                    if (context instanceof CrewDialogActivity) {
                                        ((CrewDialogActivity)context).refreshDeviceMembers();
                                    }
                                }
                            });

                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        } else {
                            // One member is named in the message and zero members give a fixed
                            // notice; either way only an OK button appears, and nothing is saved.
                            if (fullValues.size() == 1) {
                                builder.setMessage(MessageFormat.format(context.getString(R.string.found_one_crew_memeber), fullValues.get(0)));
                            } else {
                                builder.setMessage(R.string.not_has_found_crew_members);
                            }

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                        }

                        // show() returns at once, so the outer transaction below commits right
                        // after the dialog appears, not after the user answers.
                        builder.show();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    db.releaseReference();
                } catch (GNATDbHelper.GNATDbHelperException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Order in the result: downloadable sources first, then base-map layers, then overlay layers,
     * each group included only when its flag is set.
     */
    public static List<TileSourceManager.TileSourceTemplate> getKnownSourceTemplates(Context context, boolean includeBaseMaps, boolean includeOverlay, boolean includeMapsDownloads) {
        List<TileSourceManager.TileSourceTemplate> l = new ArrayList<>();

        if (includeMapsDownloads)
            l.addAll(TileSourceManager.getKnownSourceTemplates());

        CentralityMapLayerManager centralityMapLayerManager = new CentralityMapLayerManager(context);
        if (includeBaseMaps)
            l.addAll(centralityMapLayerManager.getAllBaseMapMapLayersListTileSourceTemplate());
        if (includeOverlay)
            l.addAll(centralityMapLayerManager.getAllOverlayMapLayersListTileSourceTemplate());

        return l;
    }

    /**
     * Converts megabytes to bytes and installs the platform HTTP response cache in an "http"
     * folder under the application's cache path.
     */
    public static void installCache(int MBsize, OsmandApplication app) {
        try {
            File httpCacheDir = new File(app.getAppPath(PATH_CACHE_HTTP), DIR_CACHE_HTTP);
            long httpCacheSize = MBsize * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An installed cache larger than the new limit is deleted and closed first, discarding its
     * entries; then a cache with the new size is installed.
     */
    public static void reinstallCache(int MBSize, OsmandApplication app) {

        try {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            // The size is widened to long before multiplying, so it is compared with maxSize in
            // bytes.
            if(cache != null && (long) MBSize * 1024 * 1024 < cache.maxSize()) {
                cache.delete();
                cache.close();
            }
            installCache(MBSize, app);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes buffered cache entries to storage; nothing happens when no cache is installed.
     */
    public static void flushCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if(cache != null) {
            cache.flush();
        }
    }

    private static final String DIR_CACHE_HTTP = "http";
    private static final String PATH_CACHE_HTTP = "/sdcard/gnatmobile/http_cache/";

    /**
     * Makes the shared overlay transparent if it exists; it never creates the overlay.
     */
    public static void setTransparentVisualNotification(Activity activity){
        View view = activity.getWindow().findViewById(BORDER_VIEW_ID);
        int color = activity.getResources().getColor(R.color.color_transparent);

        if(view != null){
            view.setBackgroundColor(color);
        }
    }

    /**
     * Starts a check that runs every 30 seconds after a 500 ms delay. When the last sync is older
     * than the sync interval, credentials are stored and the sync service runs, it draws a border
     * over the window and posts a notification; otherwise it clears the border. handler must be
     * non-null, since postDelayed is called on it whatever the check above finds.
     */
    public static void setBorderVisualNotification(Activity activity, Handler handler){
        setTransparentVisualNotification(activity);

        if (handler != null) {
            // Removing every pending callback stops any earlier loop, so calling this again
            // restarts the cycle instead of running two.
            handler.removeCallbacksAndMessages(null);
        }
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // Settings, last-sync lookup and the running-services query run on a worker
                // thread, and only the view changes are posted back to the handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OsmandApplication app = (OsmandApplication) activity.getApplication();
                        final OsmandSettings settings = app.getSettings();
                        final boolean hasUserName = settings.CENTRALITY_USER_NAME.get().length() > 0;
                        final boolean hasPassword = settings.CENTRALITY_PASSWORD.get().length() > 0;

                        final Calendar now = Calendar.getInstance();
                        final Calendar dateToCompare = Calendar.getInstance();
                        // The cut-off is now minus the sync interval in minutes; a last sync
                        // before it counts as overdue.
                        dateToCompare.add(Calendar.MINUTE, settings.CENTRALITY_SYNCHRONIZING_INTERVAL.get() * -1);

                        final Calendar lastSync = app.getTerminalHelper().getLastSync();
                        final boolean isServiceRunning = GNATUtils.isServiceRunning(activity, "com.zenlavan.SyncService");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ((lastSync.compareTo(dateToCompare) < 0) &&
                                        hasUserName && hasPassword && isServiceRunning) {
                                    long nowInMillis = now.getTimeInMillis();
                                    long diffInMillis = nowInMillis - lastSync.getTimeInMillis();

                                    // Splits the elapsed time into units and shows only the
                                    // largest non-zero one. 3725 seconds gives days 0, hours 1,
                                    // minutes 62 % 60 = 2 and seconds 5, so "1" with the hours
                                    // label is shown.
                                    long differenceSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
                                    differenceSeconds = differenceSeconds % 60;

                                    long temp = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
                                    long differenceMinutes = temp % 60;
                                    temp = TimeUnit.MILLISECONDS.toHours(diffInMillis);
                                    long differenceHours = temp % 24;
                                    temp = TimeUnit.MILLISECONDS.toDays(diffInMillis);
                                    long differenceDays = temp;

                                    long timeDifference;
                                    int timeUnit;
                                    if(differenceDays > 0) {
                                        timeDifference = differenceDays;
                                        timeUnit = R.string.interval_days;
                                    } else if (differenceHours > 0) {
                                        timeDifference = differenceHours;
                                        timeUnit = R.string.interval_hours;
                                    } else if (differenceMinutes > 0) {
                                        timeDifference = differenceMinutes;
                                        timeUnit = R.string.interval_minutes;
                                    } else {
                                        timeDifference = differenceSeconds;
                                        timeUnit = R.string.interval_seconds;
                                    }

                                    String msg = MessageFormat.format(
                                            activity.getString(R.string.msg_sync_notification_error),
                                            timeDifference + "",
                                            activity.getString(timeUnit))
                                            + " [" + GNATUtils.calendarDateTimeToDisplayString(lastSync)
                                            + "]";

                                    // The overlay is found by BORDER_VIEW_ID or created once, full
                                    // size, over the content, so repeated checks reuse one view.
                                    View destView = activity.getWindow().findViewById(BORDER_VIEW_ID);
                                    Drawable dest = activity.getResources().getDrawable(R.drawable.border_notification);
                                    if(destView != null){
                                        destView.setBackground(dest);
                                    } else {
                                        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(-1, -1);
                                        destView = new View(activity);
                                        destView.setId(BORDER_VIEW_ID);
                                        destView.setBackground(dest);

                                        activity.getWindow().addContentView(destView, matchParent);
                                    }
                                    CentralityNotifications.startSyncServiceNotification(activity, msg, true, null);
                                } else {
                                    View destView = activity.getWindow().findViewById(BORDER_VIEW_ID);
                                    int color = activity.getResources().getColor(R.color.color_transparent);

                                    if (destView != null) {
                                        destView.setBackgroundColor(color);
                                    } else {
                                        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(-1, -1);
                                        destView = new View(activity);
                                        destView.setId(BORDER_VIEW_ID);
                                        destView.setBackgroundColor(color);

                                        activity.getWindow().addContentView(destView, matchParent);
                                    }

                                    // The notification is cleared only when the service is
                                    // stopped; a running service may still own it.
                                    if(!isServiceRunning) {
                                        CentralityNotifications.clearSyncServiceNotification(activity);
                                    }
                                }
                            }
                        });
                    }
                }).start();
                // Reposts this same runnable, which keeps the 30-second loop going until the
                // handler's callbacks are removed.
                handler.postDelayed(this, 30000);
            }
        }, 500);
    }

    /**
     * Builds a clock-warning dialog with the zone, server time, allowed difference and actual
     * difference, but shows it only when the application's server-check flag is set. Showing it
     * clears that flag and the go-to-main-screen flag.
     */
    public static void getRunnableChangeTerminalTime(final Activity activity,  OsmandSettings settings, Calendar serverTime, int allowedTimeDiff, Calendar terminalTime) {
        long differenceSeconds = TimeUnit.MILLISECONDS.toSeconds(serverTime.getTimeInMillis() - terminalTime.getTimeInMillis());
        // Absolute values are taken after each modulo, so a terminal ahead of the server still
        // gives positive parts: -125 seconds gives 5 seconds and 2 minutes, shown as "2" with the
        // minutes label.
        differenceSeconds = Math.abs(differenceSeconds % 60);

        long temp = TimeUnit.MILLISECONDS.toMinutes(serverTime.getTimeInMillis() - terminalTime.getTimeInMillis());
        long differenceMinutes = Math.abs(temp % 60);
        temp = TimeUnit.MILLISECONDS.toHours(serverTime.getTimeInMillis() - terminalTime.getTimeInMillis());
        long differenceHours = Math.abs(temp % 24);
        temp = TimeUnit.MILLISECONDS.toDays(serverTime.getTimeInMillis() - terminalTime.getTimeInMillis());
        long differenceDays = Math.abs(temp);

        long timeDifference;
        int timeUnit;
        if(differenceDays > 0) {
            timeDifference = differenceDays;
            timeUnit = R.string.interval_days;
        } else if (differenceHours > 0) {
            timeDifference = differenceHours;
            timeUnit = R.string.interval_hours;
        } else if (differenceMinutes > 0) {
            timeDifference = differenceMinutes;
            timeUnit = R.string.interval_minutes;
        } else {
            timeDifference = differenceSeconds;
            timeUnit = R.string.interval_seconds;
        }
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance();
        // Formats just the current zone's short name in parentheses, which is added after the
        // readable zone id.
        SimpleDateFormat sdf = new SimpleDateFormat("(z)");
        String sDefaultTimeZone = sdf.format(cal.getTime());

        String timezoneAlert =  activity.getString(R.string.msg_time_timezone_warning) +
                                activity.getString(R.string.msg_change_terminal_time);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        View view = activity.getLayoutInflater().inflate(R.layout.activity_dialog_one_button, null);
        builder.setView(view);
        Button ok = (Button) view.findViewById(R.id.btn_accept);

        builder.setCancelable(false);
        builder.setTitle(R.string.title_change_terminal_time);
        // Arguments in order: zone, server time, allowed difference in whole minutes (300 seconds
        // gives 5), terminal time, and the difference with its unit label.
        timezoneAlert = MessageFormat.format(timezoneAlert, formatZone(TimeZone.getDefault().getID()) + " " + sDefaultTimeZone,
                GNATUtils.calendarDateTimeToDisplayString(serverTime), "" + allowedTimeDiff/60, GNATUtils.calendarDateTimeToDisplayString(terminalTime),
                timeDifference + " " + activity.getString(timeUnit));

        builder.setMessage(timezoneAlert);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        final AlertDialog aux = builder.create();
        ok.setText(R.string.btn_change_terminal_time);
        ok.setOnClickListener((aux2) -> {
            GNATUtils.callDateSettingsActivity(activity);
            aux.cancel();
            aux.dismiss();
        });
        // Checking and clearing the flag means the dialog appears once per flag set, not on every
        // call.
        if(((OsmandApplication)activity.getApplicationContext()).getServerCheckTime()) {
            ((OsmandApplication) (activity.getApplicationContext())).setServerCheckTime(false);
            settings.CENTRALITY_GO_TO_MAIN_SCREEN.set(false);
            aux.show();
        }
    }

    /**
     * Drops everything up to the first slash and turns underscores into spaces:
     * "Europe/Isle_of_Man" gives "Isle of Man".
     */
    private static String formatZone(String zone) {
        return zone.substring(zone.indexOf("/")+1).replace("_", " ");
    }

    /**
     * Sends an implicit broadcast carrying this app's name, so the receiver can tell which app's
     * print jobs to clean.
     */
    public static void sendCleanPrintsBroadCast(Context context) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.zenlavan.gnatmobile.printer.CLEAN_PRINTS_APP");
        broadCast.putExtra("app_name", context.getString(R.string.app_name));
        context.sendBroadcast(broadCast);
    }

    /**
     * Treats any device without a phone radio type as a tablet.
     */
    public static boolean isTablet(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Always asks the system for every listed permission without checking first; the result
     * arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    public static void checkAndSetPermission(Activity activity, String[] permissions, int requestCode) {
        if(activity != null && permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        boolean res = true;

        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                res = false;
                break;
            }
        }

        return res;
    }

    /**
     * Returns first element in a string array separated with commas (,)  or
     *  the string if it has not separator
     *
     * @param toReparse string array to reparse
     * @return first element
     */
    public static long getFirstElementFromStringArray(String toReparse) {
        long res;

        // "12, 34" loses its spaces and splits to give 12. "7," splits to a single element and
        // gives 7. A lone space becomes empty and gives 0. Any non-numeric text throws
        // NumberFormatException.
        if(toReparse.contains(",") || toReparse.contains(" ")) {
            String woSpaces = toReparse.replace(" ", "");
            String[] elems = woSpaces.split(",");
            if(elems.length > 1) {
                res = Long.valueOf(elems[0]);
            } else {
                String woCommas = woSpaces.replace(",", "");
                // split drops trailing empty strings, so a single element may still carry no
                // commas; an empty result maps to 0.
                res = woCommas.equals("") ? 0L : Long.valueOf(woCommas);
            }
        } else {
            res = Long.valueOf(toReparse);
        }

        return res;
    }

    /**
     * Splits on the platform line separator and keeps the first line with "..." added when there
     * is more than one line; single-line text comes back unchanged.
     */
    public static String getFirstLine(String toReparse) {
        String[] res = toReparse.split(System.getProperty("line.separator"));
        return res.length > 1 ? res[0] + "...": toReparse;
    }

    /**
     * Multiplies by the display density and truncates: 10 dp at density 2.75 gives 27.5, returned
     * as 27.
     */
    public static int dpToPx(int dp, Context context)
    {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        return (int) ((float) dp * density);
    }

    /**
     * Exact, case-sensitive comparison against the fixed list; null or a type with parameters,
     * such as "; charset", is rejected.
     */
    public static boolean isMimeTypeAllowed(String mimeType) {
        String[] allowedMimeTypes = new String[]{
                "text/plain",
                "application/pdf",
                "image/jpeg",
                "image/png",
                "application/msword",
                "application/vnd.ms-excel",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        };

        return Arrays.asList(allowedMimeTypes).contains(mimeType);
    }

    /**
     * Reads only a quoted filename value, so filename="a b.pdf" gives "a b.pdf". An unquoted value
     * or a missing header gives an empty string.
     */
    public static String getFileNameFromHeader(HttpURLConnection httpsURLConnection) {
		String fileName = "";
		String disposition = httpsURLConnection.getHeaderField("Content-Disposition");
		if (disposition != null) {
			final String FILENAME = "filename";
			String regex = FILENAME + "\\s*=\\s*\"([^\"]*)\"";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(disposition);
			if (matcher.find()) {
				fileName = matcher.group(1);
			}
		}

		return fileName;
   	}

	/**
	 * Takes the suffix from the last dot and lower-cases it, so "Report.PDF" gives ".pdf". A name
	 * with no extension, or ending in a dot, falls back to the response content type.
	 */
	public static String getFileExtensionFromFileName(HttpsURLConnection urlConnection, String fileName) {
		Matcher matcher = Pattern.compile("(\\.[^.]+)$").matcher(fileName);
		String fileExtension = null;
		if (matcher.find()) {
			try {
				fileExtension = matcher.group(1).toLowerCase();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
		}

		// The fallback maps the content type through MimeTypeMap, so "application/pdf" gives
		// ".pdf" and an unknown type gives an empty string.
		if (fileExtension == null || fileExtension.equals("")) {
			fileExtension = getFileExtensionFromMimeType(urlConnection.getContentType());
		}

		return fileExtension;
   	}

	/**
	 * Same logic for plain HTTP connections; an HttpsURLConnection argument selects the more
	 * specific overload above.
	 */
	public static String getFileExtensionFromFileName(HttpURLConnection urlConnection, String fileName) {
		Matcher matcher = Pattern.compile("(\\.[^.]+)$").matcher(fileName);
		String fileExtension = null;
		if (matcher.find()) {
			try {
				fileExtension = matcher.group(1).toLowerCase();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
		}

		if (fileExtension == null || fileExtension.equals("")) {
			fileExtension = getFileExtensionFromMimeType(urlConnection.getContentType());
		}

		return fileExtension;
   	}

  	/**
  	 * Requires a dot inside the quotes, so filename="report" gives null while
  	 * filename="report.pdf" gives "report.pdf".
  	 */
  	public static String getFileNameFromContentDisposition(String contentDisposition) {
		String fileName = null;
		Matcher matcher = Pattern.compile("filename=\"([^\"]+\\.[^\"]+)\"").matcher(contentDisposition);
		if (matcher.find()) {
			fileName = matcher.group(1);
		}

		return fileName;
   	}

	/**
	 * The extension must include its leading dot and match as a whole, so "png" gives null and
	 * ".PNG" gives "image/png". Each type returned is also accepted by isMimeTypeAllowed.
	 */
	public static String getMimeTypeFromFileExtension(String fileExtension) {
		String mimeType = null;
		String ext = fileExtension.toLowerCase();
		if (ext.matches("\\.png")) {
			mimeType = "image/png";
		} else if (ext.matches("\\.(jpeg|jpg)")) {
			mimeType = "image/jpeg";
		} else if (ext.matches("\\.txt")) {
			mimeType = "text/plain";
		} else if (ext.matches("\\.pdf")) {
			mimeType = "application/pdf";
		} else if (ext.matches("\\.xls")) {
			mimeType = "application/vnd.ms-excel";
		} else if (ext.matches("\\.xlsx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (ext.matches("\\.docx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (ext.matches("\\.doc")) {
			mimeType = "application/msword";
		} else if (ext.matches("\\.ppt")) {
			mimeType = "application/vnd.ms-powerpoint";
		} else if (ext.matches("\\.pptx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		}

		return mimeType;
	}

   	/**
   	 * Adds the leading dot to MimeTypeMap's answer, so its results match the dotted extensions
   	 * used above; unknown types give an empty string.
   	 */
   	public static String getFileExtensionFromMimeType(String mimeType) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String extension = mime.getExtensionFromMimeType(mimeType);
		return extension != null ? "." + extension : "";
   	}

	public static int getErrorMsg(int errorCode) {
		return R.string.error_ssl_cert_invalid_message;
	}

   	public static Process getProcessSaveLogcatToFile(Context context) {
		return null;
	}

	private static final int ZIP_TRGTSDK = 29;
}
