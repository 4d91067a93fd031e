/*
 * Checks and requests Android runtime permissions for camera, storage and media, notifications,
 * microphone, phone state and location, and shows Spanish warnings when they are missing. Each
 * isGranted check asks ContextCompat through isPermissionGranted. When showWarning is true, a
 * denial is logged and shown as a toast on the UI thread. Request methods pass a permission array
 * and a request code to the platform, which answers later in the activity's result callback; the
 * activity can then pass those arrays to onRequestPermissionResult, which lists denied groups in a
 * dialog and in RemoteLog. Location uses a disclosure dialog first: showDialogForLocation leads to
 * requestLocationPermission, which on API 29+ also asks for background location.
 */
package com.zenlavan.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavan.RemoteLog;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.OsmandApplication;

public class PermissionHelper {
    public static final boolean REQUEST_LOCATION_PERMISSION = false;
    /**
     * Request codes go to the platform with each request and come back unchanged in the activity's
     * permission result callback, so the caller can tell requests apart. onRequestPermissionResult
     * receives the code but works only from the permission names.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1918;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1919;
    public static final int MICROPHONE_PERMISSION_REQUEST_CODE = 1920;
    public static final int PHONE_PERMISSION_REQUEST_CODE = 1921;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1922;
    public static final int STORAGE_LOCATION_PERMISSION_REQUEST_CODE = 1923;
    public static final int REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION = 1924;
    /**
     * Sent by requestAllPermissions, which verifyPermissions and requestPermissionsWithDisclosure
     * both reach.
     */
    public static final int ALL_PERMISSION_REQUEST_CODE = 1917;
    /**
     * This has the same value, 1923, as STORAGE_LOCATION_PERMISSION_REQUEST_CODE.
     * requestCameraStorageLocationPermissions and requestStorageLocationPermissions both send it,
     * so their results arrive with the same code.
     */
    public static final int CAMERA_STORAGE_LOCATION_PERMISSION_REQUEST_CODE = 1923;
    public static final int READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE = 1931;
    public static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1932;
    public static final int READ_MEDIA_AUDIO_PERMISSION_REQUEST_CODE = 1933;
    public static final int READ_MEDIA_VIDEO_PERMISSION_REQUEST_CODE = 1934;


    // Requests the given permissions
    private static void requestPermissions(
    Activity activity, String[] permissions, int requestCode) {
        // The system prompt runs asynchronously, so this returns at once. The user's answer comes
        // back later to the activity's result callback together with requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
    // This method checks if a specific permission is granted by the user
    private static boolean isPermissionGranted(Context context, String permission) {
        // Only an exact PERMISSION_GRANTED counts as true; any other result returns false.
        return ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED;
    }
    // Logs the message and shows it as a toast inside the Android UI thread
    private static void showError(Context context, String text) {
        // The application context must be an OsmandApplication, otherwise this cast throws
        // ClassCastException before anything is shown.
        OsmandApplication app = (OsmandApplication) context.getApplicationContext();
        // Logging and the toast both run inside runInUIThread, so the permission checks can call
        // this from any thread without touching views off the main thread.
        app.runInUIThread(() -> {
            Log.i("PermissionHelper", text);
            AccessibleToast.makeText(context, text, Toast.LENGTH_LONG).show();
        });
    }
    // Requests camera permission
    public static void requestCameraPermission(Activity activity) {
        requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }
    // Checks if camera permission is granted
    public static boolean isGrantedCameraPermission(Context context) {
        return isGrantedCameraPermission(context, false);
    }
    // Checks if camera permission is granted and shows a warning if denied (if showWarning is true)
    public static boolean isGrantedCameraPermission(Context context, boolean showWarning) {
        // Camera is a runtime permission on every API level the code handles, so unlike the media
        // checks there is no version branch.
        boolean granted = isPermissionGranted(context, Manifest.permission.CAMERA);
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso para el acceso a la cámara. " +
            "Por favor otorgar permiso.");
        }
        return granted;
    }
    // Requests permissions to access storage
    public static void requestStoragePermission(Activity activity) {
        String[] permissions;
        // From API 33, READ_EXTERNAL_STORAGE is replaced by the three per-type media permissions,
        // and WRITE_EXTERNAL_STORAGE stays in both lists. Example: API 34 asks for 4 permissions
        // in one request with code 1919, while API 30 asks for 2.
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            permissions = new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        requestPermissions(activity, permissions, STORAGE_PERMISSION_REQUEST_CODE);
    }
    // Checks if notification posting permission is granted
    public static boolean isGrantedPostNotificationsPermission(Context context) {
        return isGrantedPostNotificationsPermission(context, false);
    }
    // Checks if permission to read images is granted
    public static boolean isGrantedReadMediaImagesPermission(Context context) {
        return isGrantedReadMediaImagesPermission(context, false);
    }
    // Checks if notification posting permission is granted and shows a warning if denied
    // (if showWarning is true)
    public static boolean
    isGrantedPostNotificationsPermission(Context context, boolean showWarning) {
        // granted starts as true, so below API 33, where POST_NOTIFICATIONS is not checked, this
        // reports granted and never warns.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            granted = isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso para mostrar notificaciones. " +
            "Por favor otorgar permiso.");
        }
        return granted;
    }
    // Checks if permission to read images is granted and shows a warning if denied
    // (if showWarning is true)
    public static boolean
    isGrantedReadMediaImagesPermission(Context context, boolean showWarning) {
        // Same pattern as the notification check: below API 33 the result is true without asking
        // the platform.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            granted = isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES);
        }
        if (!granted && showWarning) {
            showError(
                context, "La aplicación no tiene el permiso para leer imágenes. " +
                "Por favor otorgar permiso."
            );
        }
        return granted;
    }
    // Checks for permission to access storage
    public static boolean isGrantedStoragePermission(Context context) {
        return isGrantedStoragePermission(context, false);
    }
    // Checks for permission to access storage and shows a toast message if not granted
    // (if showWarning is true)
    public static boolean
    isGrantedStoragePermission(Context context, boolean showWarning) {
        // granted starts false and becomes true if either permission of the branch is held.
        // Example: on API 34 with READ_MEDIA_IMAGES granted but video and audio denied, this
        // returns true; on API 30 with only WRITE_EXTERNAL_STORAGE granted, it also returns true.
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            // Video and audio are not considered here; their own checks are
            // isGrantedReadMediaVideoPermission and isGrantedReadMediaAudioPermission.
            if (isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES) ||
            isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                granted = true;
            }
        } else {
            if (isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
            isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                granted = true;
            }
        }
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso para el acceso a los datos " +
            "de sistema de archivos. Por favor otorgar permiso.");
        }
        return granted;
    }
    // Requests permission to access the microphone
    public static void requestMicrophonePermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.RECORD_AUDIO},
            MICROPHONE_PERMISSION_REQUEST_CODE
        );
    }
    // Checks for permission to access microphone
    public static boolean isGrantedMicrophonePermission(Context context) {
        return isGrantedMicrophonePermission(context, false);
    }
    // Checks for permission to access microphone and shows a toast message if not granted
    // (if showWarning is true)
    public static boolean
    isGrantedMicrophonePermission(Context context, boolean showWarning) {
        // RECORD_AUDIO is checked on every API level, with no version branch.
        boolean granted = isPermissionGranted(context, Manifest.permission.RECORD_AUDIO);
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso obtener una grabación con el" +
            " microfono. Por favor otorgar permiso.");
        }
        return granted;
    }
    // Requests permission to access phone information
    public static void requestPhonePermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.READ_PHONE_STATE},
            PHONE_PERMISSION_REQUEST_CODE
        );
    }
    // Checks for permission to access phone information
    public static boolean isGrantedPhonePermission(Context context) {
        return isGrantedPhonePermission(context, false);
    }
    // Checks for permission to access phone information and shows a toast message if not granted
    // (if showWarning is true)
    public static boolean isGrantedPhonePermission(Context context, boolean showWarning) {
        // READ_PHONE_STATE is checked the same way on every API level.
        boolean granted = isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
        if (!granted && showWarning) {
            showError(
                context, 
                "La aplicación no tiene el permiso para obtener el estado del teléfono. " +
                "Por favor otorgar permiso."
            );
        }
        return granted;
    }
    // Requests permission to post notifications
    public static void requestPostNotificationsPermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.POST_NOTIFICATIONS},
            POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE
        );
    }
    // Requests permission to read media image
    public static void requestReadMediaImagesPermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
            READ_MEDIA_IMAGES_PERMISSION_REQUEST_CODE
        );
    }
    // Requests permission to read media audio
    public static void requestReadMediaAudioPermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.READ_MEDIA_AUDIO},
            READ_MEDIA_AUDIO_PERMISSION_REQUEST_CODE
        );
    }
    // Requests permission to read media video
    public static void requestReadMediaVideoPermission(Activity activity) {
        requestPermissions(
            activity,
            new String[]{Manifest.permission.READ_MEDIA_VIDEO},
            READ_MEDIA_VIDEO_PERMISSION_REQUEST_CODE
        );
    }
    // Checks if permission to read media audio is granted
    public static boolean isGrantedReadMediaAudioPermission(Context context) {
        return isGrantedReadMediaAudioPermission(context, false);
    }
    // Checks if permission to read media audio is granted and shows a warning if denied
    // (if showWarning is true)
    public static boolean
    isGrantedReadMediaAudioPermission(Context context, boolean showWarning) {
        // Below API 33 this reports granted without a check, as the other media checks do.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            granted = isPermissionGranted(context, Manifest.permission.READ_MEDIA_AUDIO);
        }
        if (!granted && showWarning) {
            showError(
                context, "La aplicación no tiene el permiso para leer audio. " +
                "Por favor otorgar permiso."
            );
        }
        return granted;
    }
    // Checks if permission to read media video is granted
    public static boolean isGrantedReadMediaVideoPermission(Context context) {
        return isGrantedReadMediaVideoPermission(context, false);
    }
    // Checks if permission to read media video is granted and shows a warning if denied
    // (if showWarning is true)
    public static boolean
    isGrantedReadMediaVideoPermission(Context context, boolean showWarning) {
        // Same version rule as the audio check: from API 33 the real READ_MEDIA_VIDEO state
        // decides the result.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            granted = isPermissionGranted(context, Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (!granted && showWarning) {
            showError(
                context, "La aplicación no tiene el permiso para leer video. " +
                "Por favor otorgar permiso."
            );
        }
        return granted;
    }
    // Checks if location permissions are granted
    public static boolean isGrantedLocationPermission(Context context) {
        return isGrantedLocationPermission(context, false);
    }
    // Checks if background location permission is granted
    public static boolean isGrantedBackgroundLocationPermission(Context context) {
        return isGrantedBackgroundLocationPermission(context, false);
    }
    // Checks if location permissions are granted and shows a toast message if not granted
    // (if showWarning is true)
    public static boolean isGrantedLocationPermission(Context context,
                                                      boolean showWarning) {
        // Fine location is tried first, and coarse only when fine is missing, so either one alone
        // yields true. Example: the user chose approximate location, so fine is denied, coarse is
        // granted, and the result is true with no warning.
        boolean granted = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!granted) {
            granted = isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso para obtener la ubicación. " +
            "Por favor otorgar permiso.");
        }
        return granted;
    }
    // Checks if background location permission is granted and shows a toast message if not granted
    // (if showWarning is true)
    public static boolean isGrantedBackgroundLocationPermission(Context context,
                                        boolean showWarning) {
        // There is no version test here. verifyPermissions pairs this result with an API 29 check,
        // so it only counts there on API 29 and above.
        boolean granted = isPermissionGranted(
            context, 
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        );
        if (!granted && showWarning) {
            showError(context, "La aplicación no tiene el permiso para obtener la ubicación en " +
            "segundo plano. Por favor otorgar permiso.");
        }
        return granted;
    }
    // Displays a warning dialog about rejected permissions
    public static void permissionsRejectedWarningDialog(Activity activity) {
        // appName is passed twice as a format argument, filling up to two placeholders in the
        // permission_rejected_warning string.
        String appName = activity.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
        CustomRoundAlertDialog);
        builder.setTitle(R.string.warning);
        String warningText = activity.getString(R.string.permission_rejected_warning,
        appName, appName);
        builder.setMessage(warningText);
        // With cancelable false, back and outside touches do not close the dialog; only the OK
        // button does.
        builder.setCancelable(false);
        // AlertDialog closes itself after a button click, so the listener needs no body.
        builder.setNeutralButton(R.string.default_buttons_ok, (dialog, which) -> {});
        // Buttons are only available from getButton once the dialog has been created, which show()
        // does here before the layout change below.
        AlertDialog dialog = builder.show(); // .show() creates and displays the dialog
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // MATCH_PARENT with zero margins stretches the single OK button across the full dialog
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 0);
        neutralButton.setLayoutParams(params);
    }
    // Requests all permissions
    private static void
    requestAllPermissionsOnClick(Activity activity, DialogInterface dialog, int which) {
        // These private handlers take an Activity plus the DialogInterface.OnClickListener
        // arguments and ignore dialog and which, so each can be wrapped in a lambda that captures
        // the activity.
        requestAllPermissions(activity);
    }
    // Shows the background location warning
    private static void
    showBackgroundWarningOnClick(Activity activity, DialogInterface dialog, int which) {
        showDialogWarningBackgroundLocationPermission(activity);
    }
    public static void requestPermissionsWithDisclosure(Activity activity) {
        // No disclosure dialog is shown on this path; it goes straight to requestAllPermissions
        // with code 1917.
        requestAllPermissions(activity);
    }
    private static void requestBackgroundOnWarningClick(Activity activity, DialogInterface dialog,
    int which) {
        // Forwards to requestBackgroundLocationPermission, ignoring the dialog and the button
        // index.
        requestBackgroundLocationPermission(activity);
    }
    private static void requestBackgroundOnInfoClick(Activity activity, DialogInterface dialog,
    int which) {
        // Request  permission
        requestBackgroundLocationPermission(activity);
    }
    public static void requestBackgroundLocationPermission(Activity activity) {
    }
    public static void requestLocationPermissions(Activity activity) {
    }
    private static void showRejectedWarningOnClick(Activity activity, DialogInterface dialog,
    int which) {
        // Opens permissionsRejectedWarningDialog on the same activity.
        permissionsRejectedWarningDialog(activity);
    }
    public static void requestAllPermissions(Activity activity) {
        // The list is built at runtime because its contents depend on the API level. Example: API
        // 34 yields 8 permissions (camera, three media types, notifications, write storage,
        // microphone, phone state); API 30 yields 5 (camera, read and write storage, microphone,
        // phone state).
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // WRITE_EXTERNAL_STORAGE is added on every API level, after the version-specific entries.
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // toArray(new String[0]) lets the list allocate an array of its own size.
        requestPermissions(
            activity, permissions.toArray(new String[0]), ALL_PERMISSION_REQUEST_CODE
        );
    }
    public static void requestCameraStorageLocationPermissions(Activity activity){
        // Example: API 34 requests camera, images, notifications and write storage (4); API 30
        // requests camera, read and write storage (3). No location permission is in either list.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermissions(
            activity, permissions.toArray(new String[0]),
            CAMERA_STORAGE_LOCATION_PERMISSION_REQUEST_CODE
        );
    }
    public static void requestStorageLocationPermissions(Activity activity){
        // Same list as requestCameraStorageLocationPermissions without the camera, sent with the
        // same code 1923.
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermissions(
            activity, permissions.toArray(new String[0]),
            CAMERA_STORAGE_LOCATION_PERMISSION_REQUEST_CODE
        );
    }
    public static void verifyPermissions(Activity activity) {
        // Each check uses the no-warning overload, so verifyPermissions never shows toasts itself.
        boolean cameraGranted = isGrantedCameraPermission(activity);
        boolean storageGranted = isGrantedStoragePermission(activity);
        boolean microphoneGranted = isGrantedMicrophonePermission(activity);
        boolean phoneGranted = isGrantedPhonePermission(activity);
        boolean locationGranted = isGrantedLocationPermission(activity);
        boolean backgroundLocationGranted = isGrantedBackgroundLocationPermission(activity);
        // In Java, && binds tighter than ||, so each API test qualifies only the term just before
        // it. Below API 29 a missing background location alone does not trigger a request. The
        // last two terms only matter on API 33+. Example: API 28 with everything granted except
        // background location makes no request, while API 30 in the same state does.
        if ((!cameraGranted || !storageGranted || !microphoneGranted || !phoneGranted ||
        !locationGranted || !backgroundLocationGranted && Build.VERSION.SDK_INT >= 29 ||
        !isGrantedStoragePermission(activity) && Build.VERSION.SDK_INT >= 33 ||
        !isGrantedPostNotificationsPermission(activity) && Build.VERSION.SDK_INT >= 33)) {
            // This is the public one-argument overload, not the private three-argument helper. It
            // resolves through requestPermissionsWithDisclosure to requestAllPermissions.
            requestPermissions(activity);
        }
    }
    public static void requestPermissions(Activity activity) {
        requestPermissionsWithDisclosure(activity);
    }
    public static void onRequestPermissionResult(Activity activity, int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Boxed Booleans start as null, meaning the permission was not part of this result. Only
        // an explicit false is reported as a denial, so an answer to a camera-only request never
        // lists storage.
        Boolean cameraPermissionGranted = null;
        Boolean writeStoragePermissionGranted = null;
        Boolean readMediaImagesGranted = null;
        Boolean writeMediaImagesGranted = null;
        Boolean readMediaAudioGranted = null;
        Boolean notificationsGranted = null;
        Boolean recordAudioPermissionGranted = null;
        Boolean phoneStatePermissionGranted = null;
        Boolean backgroundLocationPermissionGranted = null;
        // permissions and grantResults are read as parallel arrays indexed by i, so grantResults
        // must be at least as long as permissions. When the platform delivers empty arrays because
        // the interaction was cancelled, the loop does not run and no variable becomes false.
        for (int i = 0, length = permissions.length; i < length; i++) {
            Log.i("GNAT Mobile", (i) + ": " + permissions[i] + "(" + grantResults[i] + ")");
            switch (permissions[i]) {
                case Manifest.permission.CAMERA:
                    // Any value other than PERMISSION_DENIED counts as granted.
                    cameraPermissionGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    // Fine and coarse results both land in this variable, and the later entry in
                    // the array overwrites the earlier one. A false value is listed as
                    // "-Ubicación".
                    backgroundLocationPermissionGranted =
                    grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    // Read and write external storage share this variable, and the later entry
                    // wins. Example: requestAllPermissions on API 30 puts READ before WRITE, so
                    // READ denied with WRITE granted ends as true and nothing is reported.
                    writeStoragePermissionGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.READ_MEDIA_IMAGES:
                    readMediaImagesGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.READ_MEDIA_AUDIO:
                    readMediaAudioGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.READ_MEDIA_VIDEO:
                    // The READ_MEDIA_VIDEO result is kept in writeMediaImagesGranted, which the
                    // report lists as "-Lectura de medios, videos".
                    writeMediaImagesGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    notificationsGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    recordAudioPermissionGranted =
                    grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    phoneStatePermissionGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
                    break;
            }
        }
        // Below API 33, the video and audio entries are forced to true, so they can never appear
        // in the report there.
        if (Build.VERSION.SDK_INT < 33) { // TIRAMISU
            writeMediaImagesGranted = true;
            readMediaAudioGranted = true;
        }
        // Below API 33, images and notifications are forced to true as well.
        if (Build.VERSION.SDK_INT < 33) {
            readMediaImagesGranted = true;
            notificationsGranted = true;
        } else if(Build.VERSION.SDK_INT >= 33) {
            // On API 33+, the storage entry is forced to true, so a denied READ or WRITE external
            // storage result is never reported there. Example: API 34 with WRITE_EXTERNAL_STORAGE
            // denied and everything else granted shows no dialog.
            writeStoragePermissionGranted = true;
        }
        // A single explicit false among the nine entries is enough to build the report and show
        // the dialog.
        if ((cameraPermissionGranted != null && !cameraPermissionGranted) ||
        (writeStoragePermissionGranted != null && !writeStoragePermissionGranted) ||
        (readMediaImagesGranted != null && !readMediaImagesGranted) ||
        (writeMediaImagesGranted != null && !writeMediaImagesGranted) ||
        (readMediaAudioGranted != null && !readMediaAudioGranted) ||
        (notificationsGranted != null && !notificationsGranted) ||
        (recordAudioPermissionGranted != null && !recordAudioPermissionGranted) ||
        (phoneStatePermissionGranted != null && !phoneStatePermissionGranted) ||
        (backgroundLocationPermissionGranted != null && !backgroundLocationPermissionGranted)) {
            StringBuilder errorStrBuf = new StringBuilder("Es posible que la aplicación no " +
            "funcione correctamente ya que no se otorgaron los permisos necesarios para ");
            // Each denied group adds one newline-prefixed line, always in the same order: camera,
            // storage, images, videos, audio, notifications, microphone, phone state, location.
            String permissionNames = "";
            // Start with an empty string
            if (cameraPermissionGranted != null && !cameraPermissionGranted) {
                permissionNames += "\n" + "-Cámara";
            }
            if (writeStoragePermissionGranted != null && !writeStoragePermissionGranted) {
                permissionNames += "\n" + "-Espacio de almacenamiento";
            }
            if (readMediaImagesGranted != null && !readMediaImagesGranted) {
                permissionNames += "\n" + "-Lectura de medios, imágenes";
            }
            if (writeMediaImagesGranted != null && !writeMediaImagesGranted) {
                permissionNames += "\n" + "-Lectura de medios, videos";
            }
            if (readMediaAudioGranted != null && !readMediaAudioGranted) {
                permissionNames += "\n" + "-Lectura de medios, audios";
            }
            if (notificationsGranted != null && !notificationsGranted) {
                permissionNames += "\n" + "-Notificaciones";
            }
            if (recordAudioPermissionGranted != null && !recordAudioPermissionGranted) {
                permissionNames += "\n" + "-Micrófono";
            }
            if (phoneStatePermissionGranted != null && !phoneStatePermissionGranted) {
                permissionNames += "\n" + "-Estado del teléfono";
            }
            if (backgroundLocationPermissionGranted != null && !backgroundLocationPermissionGranted) {
                permissionNames += "\n" + "-Ubicación";
            }
            errorStrBuf.append(permissionNames);
            // RemoteLog receives the message before the closing request sentence is appended; only
            // the dialog shows the full text. Example: a denied camera and microphone log the
            // intro line followed by "-Cámara" and "-Micrófono".
            RemoteLog.error(activity, errorStrBuf.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
            CustomRoundAlertDialog);
            errorStrBuf.append("\n").
            append("Por favor otorgue los permisos faltantes para un correcto funcionamiento de la" +
            " aplicación.");
            // A null listener on the OK button just closes the dialog. No new request is made from
            // here.
            builder.setTitle(R.string.warning)
            .setMessage(errorStrBuf.toString())
            .setPositiveButton(R.string.default_buttons_ok, null)
            .create()
            .show();
        }
    }
    public static void showDialogForLocation(Activity activity) {
        String appName = activity.getString(R.string.app_name); // Get app name once
        // Build the dialog using AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
        CustomRoundAlertDialog);
        // The disclosure text takes the app name as its single format argument.
        builder.setTitle(R.string.permission_use_your_location_title);
        String rationaleText = activity.getString(
            R.string.permission_use_your_location_disclosure,
            appName
        );
        builder.setMessage(rationaleText);
        // Add positive button
        builder.setPositiveButton(R.string.permission_location_accept_btn,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting leads to requestLocationPermission, which on API 29+ also asks for
                // background location right away.
                requestLocationPermission(activity);
            }
        });
        builder.setNeutralButton(
            R.string.permission_location_deny_btn, (dialog, which) -> {
                // Declining only shows the location warning dialog; no permission is requested.
                rejectedWarningDialogLocation(activity);
            }
        );
        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
        // Set layout parameters for buttons AFTER dialog is shown
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Both buttons get the same params object, with WRAP_CONTENT and an equal weight of 2.0f,
        // so any leftover row width is split evenly between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            2.0f
        );
        params.setMargins(0, 0, 0, 0);
        positiveButton.setLayoutParams(params);
        negativeButton.setLayoutParams(params);
    }
    public static void showDialogWarningBackgroundLocationPermission(Activity activity) {
    }
    public static void requestLocationPermission(Activity activity) {
        // Fine and coarse location are asked together in one request with code 1922, leaving the
        // user's choice of precision to the system prompt.
        requestLocationPermissionsWithBackground(activity, new String[]{Manifest.permission.
        ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        LOCATION_PERMISSION_REQUEST_CODE);
    }
    public static void requestBackgroundPermission(Activity activity) {
        // ACCESS_BACKGROUND_LOCATION exists from API 29, so older devices get no request. This
        // calls the framework Activity.requestPermissions directly rather than ActivityCompat.
        if (Build.VERSION.SDK_INT >= 29) {
            activity.requestPermissions(new String[]{Manifest.permission.
            ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION);
        }
    }
    public static void
    requestLocationPermissionsWithBackground(Activity activity, String[] permissions,
                                             int requestCode) {
        // The foreground request is issued, and then on API 29+ the background request follows
        // right away, without waiting for the first result.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        if (Build.VERSION.SDK_INT >= 29) {
            requestBackgroundLocationPermissionIfNotGranted(activity);
        }
    }
    public static void requestBackgroundLocationPermissionIfNotGranted(Activity activity) {
        // Checking first keeps an already granted background permission from being asked again.
        boolean granted = (ActivityCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION);
        }
    }
    public static void rejectedWarningDialogLocation(Activity activity) {
        // This warning string takes the app name once, while the general and background warnings
        // pass it twice.
        String appName = activity.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
        CustomRoundAlertDialog);
        builder.setTitle(R.string.warning);
        String warningText = activity.getString(R.string.permission_location_rejected_warning,
        appName);
        builder.setMessage(warningText);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.default_buttons_ok, (dialog, which) -> {});
        AlertDialog dialog = builder.show(); // .show() creates and displays the dialog
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 0);
        neutralButton.setLayoutParams(params);
    }
    public static void rejectedWarningDialogBackground(Activity activity) {
        // appName fills up to two placeholders in permission_background_rejected_warning.
        String appName = activity.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
        CustomRoundAlertDialog);
        builder.setTitle(R.string.warning);
        String warningText = activity.getString(R.string.permission_background_rejected_warning,
        appName, appName);
        builder.setMessage(warningText);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.default_buttons_ok, (dialog, which) -> {});
        AlertDialog dialog = builder.show(); // .show() creates and displays the dialog
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 0);
        neutralButton.setLayoutParams(params);
    }
    public static void backgroundLocationInfoDialog(Activity activity) {
    }
    public static void showDialogForBackground(Activity activity) {
        String appName = activity.getString(R.string.app_name); // Get app name once
        // Build the dialog using AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.
        CustomRoundAlertDialog);
        builder.setTitle(R.string.permission_update_location_settings_title);
        // Unlike the location disclosure, this string gets no format arguments.
        String rationaleText = activity.getString(R.string.
        permission_update_location_settings_disclosure);
        builder.setMessage(rationaleText);
        // Add positive button
        builder.setPositiveButton(R.string.permission_background_accept_btn,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting calls requestBackgroundPermission, which does nothing below API 29.
                requestBackgroundPermission(activity);
            }
        });
        builder.setNeutralButton(
            R.string.permission_background_deny_btn, (dialog, which) -> {
                // Declining shows the background warning dialog without making a request.
                rejectedWarningDialogBackground(activity);
            }
        );
        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
        // Set layout parameters for buttons AFTER dialog is shown
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Same shared weighted params as in showDialogForLocation, with vertical centering added
        // below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            2.0f
        );
        params.setMargins(0, 0, 0, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Center the buttons vertically
        positiveButton.setLayoutParams(params);
        negativeButton.setLayoutParams(params);
    }
}
