/*
 * Implements a form field control that holds one photo as a Base64 JPEG string and shows a cached
 * thumbnail of it when tapped. When no picture is set, performClick starts a camera or gallery
 * intent, and the camera writes into a temp file under data_tasks. convertFileTempPictureToBase64
 * then turns that temp file (null path) or a given file into the Base64 value. Along the way it
 * scales the image, fixes EXIF rotation, burns optional text stamps and EXIF metadata into camera
 * shots, and stores a small thumbnail in FormManager under formId and field id. The picture
 * string, the temp file reference and formId are shared by all these steps, so formId must be set
 * before pictures are converted or shown.
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.norlalix.access.AccessibleAlertBuilder;
import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

/**
 * Subclass of ClearableEditText whose text box never takes typed input; its text only signals
 * whether a picture exists, and its value is the Base64 string returned by getPicture.
 */
public class ClearableEditTextPicture extends ClearableEditText {

    /**
     * Application object, used for the app storage path, settings, global variables, the form
     * manager and low-memory callbacks.
     */
    private OsmandApplication app;

    /**
     * The file the camera writes into and the file convertFileTempPictureToBase64 reads.
     * resetTempFile points it at data_tasks/temp_task.jpg, and a non-null path passed to the
     * conversion replaces it.
     */
    private File fileTempPicture;
    /**
     * Default name of the camera output file inside PATH_DATA_TASKS. It is deleted after each
     * successful camera conversion.
     */
    public static final String FILE_TEMP_NAME = "temp_task.jpg";
    /**
     * Scratch file used by addMetadataToBase64String to write EXIF tags; it is overwritten on
     * every call.
     */
    public static final String FILE_TEMP_NAME_MT = "temp_task_mt.jpg";

    /**
     * Folder relative to app.getAppPath that holds both temp files; it is created on demand with
     * mkdirs.
     */
    public static final String PATH_DATA_TASKS = "data_tasks/";
    /**
     * Request code passed to startActivityForResult for both camera and gallery intents, so the
     * activity result cannot tell which one was used from this code alone.
     */
    public static final int REQUEST_PICTURE_CODE = 1912;

    /**
     * Key, together with the field id, for the thumbnail rows in FormManager; it stays 0 until
     * setFormId is called.
     */
    private long formId;
    /**
     * Base64 JPEG of the full-size picture; null, empty or the literal text null all count as no
     * picture in existsPicture.
     */
    private String picture;

    /**
     * Set true just before a capture intent is launched and set false if the launch throws; other
     * code reads it through isObtainingPicture.
     */
    private boolean isObtainingPicture = false;

    /**
     * Longest side in pixels of the copy made before the stored thumbnail is built, so the
     * thumbnail step never works on a full-quality bitmap.
     */
    private static final int MAX_THUMBNAIL_SIZE = 800;

    private FormManager formMgr;
    private GlobalVariablesManager globalVariablesMgr;

    /**
     * Each constructor lets the parent build the layout and then calls init, which relies on the
     * parent's activity and editText fields already being set.
     */
    public ClearableEditTextPicture(Context context, AttributeSet attrs, int defStyleAttr, FormField field, FormData formData, int tabIndex) {
        super(context, attrs, defStyleAttr, field, formData, tabIndex);
        init();
    }

    public ClearableEditTextPicture(Context context, AttributeSet attrs, FormField field, FormData formData, int tabIndex) {
        super(context, attrs, field, formData, tabIndex);
        init();
    }

    public ClearableEditTextPicture(Context ctx, FormField field, FormData formData, int tabIndex) {
        super(ctx, field, formData, tabIndex);
        init();
    }

    /**
     * Turns the text box into a tap target: it cannot take focus, so no keyboard appears, and both
     * a click and the first pointer going up call performClick. It also caches the managers and
     * prepares the temp file path.
     */
    private void init() {
        this.app = (OsmandApplication) activity.getApplication();
        this.globalVariablesMgr = this.app.getGlobalVariablesManager();
        // Shows the parent's open-dialog arrow so the field looks selectable rather than editable.
        getTriangleOpenDialog().setVisibility(VISIBLE);

        this.editText.setClickable(true);
        this.editText.setFocusable(false);
        this.editText.setFocusableInTouchMode(false);
        this.editText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                performClick();
            }

        });

        this.editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first pointer's ACTION_UP counts, so one tap fires once and not once
                // per touch event.
                if (event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                // Returning false leaves the touch event unconsumed, so the view's normal touch
                // handling still runs after performClick.
                return false;
            }

        });
        this.formMgr = this.app.getFormManager();
        // Done last so the temp file always points at a folder that exists before any capture
        // intent needs a content URI for it.
        resetTempFile();
    }

    /**
     * Recreates data_tasks under the app path if needed and points fileTempPicture back at
     * temp_task.jpg, undoing any picked-file path set by a previous conversion.
     */
    private void resetTempFile() {

        final File imgDir = app.getAppPath(PATH_DATA_TASKS);
        imgDir.mkdirs();
        this.fileTempPicture = new File(imgDir, FILE_TEMP_NAME);

    }

    /**
     * Shows the localized show-picture label when a picture exists and clears the text otherwise;
     * the text is only a marker, never the picture data.
     */
    public void checkExistsPicture() {
        if (existsPicture()) {
            this.editText.setText(R.string.show_picture);
        } else {
            this.editText.setText("");
        }
    }

    /**
     * Stores a Base64 picture string, or clears it when the input is null, empty or the literal
     * text null. Clearing in edit mode also removes the cached temp thumbnail, so an old image
     * cannot be shown for the cleared field. The activity must be a FormDataActivity for the cast
     * to succeed.
     */
    public void setPicture(String ostr) {

        boolean resetPicture = (ostr == null || ostr.equals("null") || ostr.equals(""));

        if (resetPicture) {
            FormDataActivity fa = (FormDataActivity)this.activity;
            this.picture = "";

            // Elimina la imagen en caché
            if (this.formMgr != null && fa.isInEditMode()) {
                this.formMgr.deleteTempSmallPicture(this.formId, this.field.getId());
            }

        } else {
            this.picture = ostr;
        }
        // Runs on both branches so the label always matches the new value.
        checkExistsPicture();
    }

    public String getPicture() {
        return this.picture;
    }

    // 0- We create/validate inputStream (Bitmap)
    // 1- We create/validate outStream (Bitmap, stamped)
    // 2- We convert outStream to BASE64String
    // 3- We add metadata to the BASE64String
    // 4- We save a small picture for the view

    public void convertFileTempPictureToBase64(String path) {

        // Without a path, the camera temp file is converted, and stamps plus EXIF metadata are
        // added. With a path, that file is converted as it is. Decoding, scaling, rotating and
        // encoding run in a loop of at most two tries. An OutOfMemoryError or RuntimeException
        // triggers onLowMemory and a second try, and a dialog reports failure. If the file is
        // missing, only the label is refreshed.
        boolean error = false;
        boolean errorCompress = false;
        String encodeStringImage = null;

        boolean isImagePathNull = false; // Si viene ruta...

        if (path != null) {
            // ...Lo ponemos
            this.fileTempPicture = new File(path);
        } else {
            // This flag selects the camera case: only then are stamps drawn, metadata written and
            // the source file deleted at the end.
            isImagePathNull = true;
        }

        OsmandSettings settings = this.app.getSettings();
        // A missing file or a directory skips all work, and the existing picture value stays as it
        // was.
        if (this.fileTempPicture != null && this.fileTempPicture.exists() && this.fileTempPicture.isFile()) {

            // Size in kilobytes, used only for the log line; a 2,500,000 byte file logs 2441kb.
            long lengthTempFile = this.fileTempPicture.length() / 1024;
            Log.i("GNAT Mobile", "convertFileTempPictureToBase64 (lengthTempFile): " + lengthTempFile + "kb");

            // OTHER VARS
            String coordinates_stamp = "";

            boolean isCoordinatesSaved = false;
            Location loc = null;

            // APPLY
            int numRetries = 0;

            // Each pass starts over from decoding the file. A success leaves with break, and a
            // caught error tries again only while numRetries is below 2.
            do {
                numRetries++;

                try {
                    // Reset on every pass so an encoding failure from an earlier pass does not
                    // trigger the error dialog after a later pass succeeds.
                    errorCompress = false;

                    // 0-INPUT STREAM
                    // We create/validate inputStream (Bitmap)
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Full-resolution decode; scalePicture does the reduction afterwards at a
                    // quality the field chooses.
                    options.inSampleSize = 1;
                    options.inPreferQualityOverSpeed = true;

                    // Target length in pixels of the longer side. It also sets the stamp text size
                    // and stroke width in stampInPicture.
                    int fieldQualitySize = field.getQualitySize();

                    // decodeFile returns null for data it cannot decode, and scalePicture then
                    // throws, which the outer catch treats like a memory error.
                    Bitmap source = BitmapFactory.decodeFile(this.fileTempPicture.getAbsolutePath(), options);
                    // Scaling comes before rotation, so for a 4000x3000 photo tagged ROTATE_90
                    // with quality 1600, the scaled bitmap is 1600x1200 and the rotated one is
                    // 1200x1600.
                    Bitmap inputStream = scalePicture(source, fieldQualitySize);

                    Matrix matrix = new Matrix();
                    // Read from the file's EXIF tags, because decodeFile ignores orientation and
                    // would otherwise leave portrait shots lying on their side.
                    int angleSource = getRotationForFix(this.fileTempPicture.getPath());
                    if (angleSource != 0) {
                        matrix.postRotate(angleSource);
                        inputStream = Bitmap.createBitmap(inputStream, 0, 0, inputStream.getWidth(),
                                inputStream.getHeight(), matrix, true);
                    }

                    // 1- TO OUTPUT STREAM
                    // We create/validate outStream (Bitmap)
                    Bitmap outputStream = inputStream;

                    // Stamping needs the camera case and at least one stamp option on the field;
                    // otherwise the scaled and rotated bitmap is encoded unchanged.
                    if (isImagePathNull && (field.haveToAddCoordinates() || field.haveToAddTimestamp()
                            || field.haveToAddCurrentUser() || field.haveToAddCrew() || field.haveToAddTaskBusinessID())) {

                        if (field.haveToAddCoordinates()) {

                            OsmandApplication osmandApplication = (OsmandApplication) getActivity().getApplication();
                            // A null location means no usable fix. The stamp then carries a
                            // localized not-found text, the user is warned, and isCoordinatesSaved
                            // stays false, so no GPS EXIF tags are written.
                            loc = osmandApplication.getUpdatedLocation();

                            if (loc != null) {
                                coordinates_stamp = new StringBuilder().append("Lat: ").append(loc.getLatitude())
                                        .append(", Lon: ").append(loc.getLongitude())
                                        .append(locationProviderIndicator(loc.getProvider())).toString();

                                isCoordinatesSaved = true; // Usamos este flag para metadata
                            } else {
                                // loc muy malo, antiguo, etc
                                coordinates_stamp = getResources()
                                        .getString(R.string.could_not_find_coordinates_picture_stamp);
                                // The dialog is shown while conversion continues; it does not stop
                                // or delay the picture being saved.
                                showWarningCoordinatesDialog();

                            }
                        }

                        // The calendar is null when no timestamp is wanted. stampInPicture draws
                        // the date line only if the formatted result is non-null and non-empty.
                        Calendar calendar = field.haveToAddTimestamp() ? Calendar.getInstance() : null;

                        String userGlobalValue = "";
                        String crewGlobalValue = "";
                        if (field.haveToAddCurrentUser()) {
                            // Reads the global variable named user_display_name; each stamp value
                            // stays empty when its option is off, and stampInPicture treats empty
                            // as absent.
                            userGlobalValue = globalVariablesMgr.getGlobalVariable("user_display_name")
                                    .getValue();
                        }

                        if (field.haveToAddCrew()) {
                            // The crew name comes from the app settings rather than from the form.
                            crewGlobalValue = settings.CENTRALITY_CREW_NAME.get();
                        }

                        String taskValue = "";
                        if (field.haveToAddTaskBusinessID()) {
                            FormDataActivity fa = (FormDataActivity) this.activity;
                            if (fa.getTask() != null) {
                                taskValue = fa.getTask().getBusinessId();
                            }
                        }

                        // The current time formatted for the stamp at the moment of conversion,
                        // not the time the photo was taken.
                        String timestamp_stamp = GNATUtils.calendarDateTimeToPictureTimeStamp(calendar);

                        // Returns a new bitmap with the text drawn on it, so the unstamped
                        // inputStream bitmap is left unchanged.
                        outputStream = stampInPicture(inputStream, timestamp_stamp, coordinates_stamp, userGlobalValue,
                                crewGlobalValue, taskValue, fieldQualitySize);

                    }

                    // Diagnostic only: logs the quality and the in-memory size and dimensions of
                    // the bitmap that will be encoded.
                    StringBuilder str = new StringBuilder("Tamaño foto(gr): ").append("Quality: ")
                            .append(field.getQuality()).append("\n").append("getByteCount: ")
                            .append((outputStream.getByteCount() / 1024)).append("kb \n")
                            .append("getAllocationByteCount: ").append((outputStream.getAllocationByteCount() / 1024))
                            .append("kb \n").append("getRowBytes: ").append((outputStream.getRowBytes() / 1024))
                            .append("kb\n").append("width: ").append(outputStream.getWidth()).append("\n")
                            .append("height: ").append(outputStream.getHeight());
                    Log.i("GNAT Mobile", str.toString());

                    // 2- CONVERT TO BASE64 IMAGE
                    try {
                        // Convert outputStream to BASE64 format

                        encodeStringImage = GNATUtils.convertImageToBase64(outputStream);
                        // The plain encoding is stored first, so the picture is still set if the
                        // metadata step cannot improve it.
                        this.picture = encodeStringImage;

                        // Metadata is only added to pictures taken into the temp file
                        if (isImagePathNull) {
                            // Re-encodes the JPEG with EXIF tags; on devices below API 26 or on
                            // failure it returns the plain encoding.
                            this.picture = addMetadataToBase64String(encodeStringImage, isCoordinatesSaved, loc);
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // A null picture makes existsPicture false, so the field reads as empty
                        // and the compress-error dialog is shown after the loop.
                        this.picture = null;
                        errorCompress = true;
                    }

                    // Tamaño menor para mostrar en la vista
                    outputStream = this.scalePicture(outputStream, MAX_THUMBNAIL_SIZE);
                    // Logs the size and dimensions of the copy reduced to MAX_THUMBNAIL_SIZE
                    // before it is turned into the thumbnail.
                    StringBuilder str2 = new StringBuilder("Tamaño foto(ch): ")
                            .append("getByteCount: ").append((outputStream.getByteCount() / 1024)).append("kb \n")
                            .append("getAllocationByteCount: ").append((outputStream.getAllocationByteCount() / 1024))
                            .append("kb \n").append("getRowBytes: ").append((outputStream.getRowBytes() / 1024))
                            .append("kb\n").append("width: ").append(outputStream.getWidth()).append("\n")
                            .append("height: ").append(outputStream.getHeight());
                    Log.i("GNAT Mobile", str2.toString());

                    // Inner loop for the thumbnail: at most two attempts, and onLowMemory is
                    // called only on the first OutOfMemoryError.
                    boolean errorSmallPicture = false;
                    int numRetriesSmallPicture = 0;
                    do {
                        numRetriesSmallPicture++;
                        try {
                            byte[] byteArraySmallPicture = getByteArraySmallPicture(outputStream);
                            // Written to the temp thumbnail table, the same table performClick
                            // reads in edit mode and setPicture clears.
                            this.formMgr.insertTempSmallPicture(this.formId, this.field.getId(), byteArraySmallPicture);

                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();

                            // Primer error de memoria
                            if (!errorSmallPicture) {
                                ((OsmandApplication) this.activity.getApplication()).onLowMemory();
                            }
                            // The flag is never reset inside the loop, so a failed first attempt
                            // always leads to exactly one more attempt, whatever that attempt's
                            // outcome.
                            errorSmallPicture = true;
                        }
                    } while (errorSmallPicture && numRetriesSmallPicture < 2);

                    // Reached after the picture is encoded even if the thumbnail could not be
                    // saved; performClick rebuilds a missing thumbnail from the Base64 string
                    // later.
                    error = false;
                    break;
                } catch (OutOfMemoryError | RuntimeException e) {
                    e.printStackTrace();
                    // Error de memoria
                    ((OsmandApplication) this.activity.getApplication()).onLowMemory();
                    // Points fileTempPicture back at the default temp file, so a second pass
                    // decodes data_tasks/temp_task.jpg.
                    resetTempFile();
                    error = true;
                }
            } while (error && numRetries < 2);

            // error means both passes threw; errorCompress means decoding worked but Base64
            // encoding did not. Each gets its own message in a non-cancelable dialog with a
            // full-width OK button.
            if (error || errorCompress) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.CustomRoundAlertDialog);
                builder.setTitle(R.string.picture_control);
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.default_buttons_ok, null);
                if (error) {
                    builder.setMessage(R.string.error_take_image);
                } else {
                    builder.setMessage(R.string.error_compress_image);
                }
                AlertDialog dialog = builder.create();
                dialog.show();
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                negBtnLp.setMargins(0, 0, 0, 0);
                neutralButton.setLayoutParams(negBtnLp);
            }

            // Only the camera temp file is deleted; a picked file given by path is never removed.
            // Deletion also happens after a failed conversion.
            if (isImagePathNull) {

                // Borramos el fichero temporal original del que surgio la imagen
                this.fileTempPicture.delete();
            }
        }
        // Always runs, so the label also matches the value when the file was missing.
        checkExistsPicture();
    }

    /**
     * Round-trips the JPEG through a file because ExifInterface edits files, not byte arrays. It
     * decodes the Base64, writes temp_task_mt.jpg, sets model, optional GPS and date tags, and
     * re-encodes the file. Each stage catches its own failure. On devices below API 26 or on
     * failure, the input string is returned unchanged.
     */
    private String addMetadataToBase64String(String convertedBase64, boolean isCoordinatesSaved, Location loc) {

        File modifiedFile = null;

        String realPart = convertedBase64;

        // Convert it to binary data
        byte[] imageBytes = Base64.decode(realPart, Base64.DEFAULT);

        // Save it as a temp file on device (in data_tasks) and work with it

        final File imgDir = app.getAppPath(PATH_DATA_TASKS);
        // The folder may not exist yet on this path, so it is created before the scratch file is
        // opened.
        imgDir.mkdirs();
        modifiedFile = new File(imgDir, FILE_TEMP_NAME_MT);
        try (FileOutputStream out = new FileOutputStream(modifiedFile)) {

            out.write(imageBytes);
            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Write metadata on the temp file and update it
        try {
            ExifInterface ei = new ExifInterface(modifiedFile.getAbsolutePath());

            // DEVICE
            ei.setAttribute(ExifInterface.TAG_MODEL, GNATUtils.getVersionGNATMobile(this.activity));

            // GPS tags are written only when a real fix was stamped. The reference letters come
            // from the sign: 0 gives S for latitude and W for longitude.
            if (isCoordinatesSaved) {

                // LATITUDE
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertCoordinateValueToExifCompatibleString(loc.getLatitude()));
                // latitude Ref
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, String.valueOf(loc.getLatitude() > 0 ? "N" : "S"));

                // LONGITUDE
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertCoordinateValueToExifCompatibleString(loc.getLongitude()));
                // longitude Ref
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, String.valueOf(loc.getLongitude() > 0 ? "E" : "W"));
            }

            // EXIF date format with colons in the date part, for example 2020:01:31 14:05:09. It
            // uses the current time in the device time zone.
            String timeFormatExif = "yyyy:MM:dd HH:mm:ss"; // TIFF6.0
            SimpleDateFormat mDateformat = new SimpleDateFormat(timeFormatExif, Locale.getDefault());
            String dateTimeString = mDateformat.format(new Date());
            // DATETIME
            ei.setAttribute(ExifInterface.TAG_DATETIME, dateTimeString);
            // Time Digitized
            ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTimeString);

            // Writes the tags into the scratch file; the Base64 is rebuilt from that file below.
            ei.saveAttributes();

        } catch (Exception e) {
            Log.d("GNAT Mobile", "Exception with ExifInterface");
        }

        // Finally we convert from file to Base64 string
        try {

            // Files and java.util.Base64 need API 26. On older devices realPart is still the input
            // string, so the tags are lost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                byte[] fileContents = Files.readAllBytes(modifiedFile.toPath());
                realPart = java.util.Base64.getEncoder().encodeToString(fileContents);
            }
        } catch (Exception e) {
            Log.d("GNAT Mobile", "Exception encoding file");
        }

        return realPart;
    }

    /**
     * Builds the EXIF degrees, minutes, seconds rational string from the absolute value; the sign
     * is carried by the Ref tag. For -3.75 the value becomes 3.75, giving 3/1, then 0.75*60 = 45
     * gives 45/1, then 0 seconds gives 0/1000, so the result is 3/1,45/1,0/1000.
     */
    String convertCoordinateValueToExifCompatibleString(double value) {

        if (!(value > 0)) {
            value = -value;
        }

        String exif = Integer.toString((int) value) + "/1,";
        value = (value - (int) value) * 60;
        exif += Integer.toString((int) value) + "/1,";
        // Seconds are kept in thousandths to keep sub-second precision: 0.5 minutes becomes
        // 30000/1000.
        value = (value - (int) value) * 60000;
        exif += Integer.toString((int) value) + "/1000";
        return exif;
    }

    /**
     * Non-blocking notice, shown under the field's display name, that no coordinates were
     * available; its own accept button is what closes it.
     */
    public void showWarningCoordinatesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomRoundAlertDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_dialog_one_button, null);
        builder.setView(view);
        builder.setTitle(this.field.getDisplayName());
        builder.setMessage(R.string.coordinates_not_ready);
        Button btnOk = (Button) view.findViewById(R.id.btn_accept);
        final AlertDialog alert = builder.show();
        btnOk.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }

                }
        );
    }

    // Available providers that can be found in location
    private String locationProviderIndicator(String provider) {
        // Suffix shown after the coordinates so the source of the fix is visible: passive and
        // network fixes are marked, and any other provider, such as GPS, adds nothing. The
        // provider must not be null.
        if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            return " (P.P.)";

        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            return " (A)";

        } else {
            return "";
        }
    }

    /**
     * Copies src and draws up to three bottom-left text lines on the copy. Each line is drawn
     * twice, first as a black stroke outline and then as white fill, so it stays readable on any
     * background. Line order from the bottom is coordinates, then timestamp, then crew, user and
     * task; a line moves down when those below it are absent. Text size is width_pix / 80 and each
     * line is 1.35 text heights above the previous one.
     */
    public Bitmap stampInPicture(Bitmap src, String timeStamp_stamp, String coordinates_stamp, String userGlobalValue,
                                 String crewGlobalValue, String taskValue, int width_pix) {

        String textTaskAndUserName = userGlobalValue;

        // A new bitmap with the same size and config is drawn on instead of src, because src may
        // not be mutable.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0f, 0f, null);
        Paint paint = new Paint();

        int height_pix = canvas.getHeight();
        canvas.getWidth();

        boolean isTimeStampSaved = false;
        if ((timeStamp_stamp != null) && !timeStamp_stamp.equals("")) {
            isTimeStampSaved = true;
        }
        boolean isCoordinatesSaved = false;
        if ((coordinates_stamp != null) && !coordinates_stamp.equals("")) {
            isCoordinatesSaved = true;
        }
        boolean isUserSaved = false;
        if ((userGlobalValue != null) && !userGlobalValue.equals("")) {
            isUserSaved = true;
        }

        boolean isCrewSaaved = false;
        // Besides null and empty, this fixed literal crew value also counts as no crew.
        if ((crewGlobalValue != null) && !crewGlobalValue.equals("") && !crewGlobalValue.equals("---<<>>---")) {
            isCrewSaaved = true;
        }

        boolean isTaskEnabled = false;
        if ((taskValue != null) && !taskValue.equals("")) {
            isTaskEnabled = true;
        }

        // With width_pix 1600 the stroke is 1600 / 220 = 7 pixels and the text size 1600 / 80 =
        // 20. The bottom baseline is then height - 10, the next line height - 37 and the third
        // height - 64.
        int strokeWidth = getStrokeWidthBySize(width_pix);
        int textSizeInt = width_pix / 80;
        float textSizeFloat = textSizeInt;
        paint.setTextSize(textSizeFloat);

        // PINTAMOS LA FECHA
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        if (isTimeStampSaved) {

            paint.setStrokeWidth(strokeWidth); // grosor
            int borderColor = ContextCompat.getColor(getContext(), R.color.color_black);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);

            if (isCoordinatesSaved) {

                // When coordinates are present they take the bottom line, so the date moves one
                // line up.
                canvas.drawText(timeStamp_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f),
                        paint);

            } else {
                canvas.drawText(timeStamp_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);
            }

            paint.setStrokeWidth(0);
            int color = ContextCompat.getColor(getContext(), R.color.color_white);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            if (isCoordinatesSaved) {
                canvas.drawText(timeStamp_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f),
                        paint);

            } else {
                canvas.drawText(timeStamp_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);
            }
        }

        if (isCoordinatesSaved) {

            // PINTAMOS LAS COORDENADAS
            paint.setStrokeWidth(strokeWidth); // grosor
            int borderColor = ContextCompat.getColor(getContext(), R.color.color_black);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawText(coordinates_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);
            paint.setStrokeWidth(0);
            int color = ContextCompat.getColor(getContext(), R.color.color_white);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawText(coordinates_stamp, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);

        }

        // Builds the name part of the stamp: crew [user] when both exist, the user alone, or
        // otherwise the crew value. With only a user, isCrewSaaved is forced true so later
        // branches treat the name as present.
        if (isCrewSaaved || isTaskEnabled || isUserSaved) {

            if (isCrewSaaved && isUserSaved) {
                textTaskAndUserName = crewGlobalValue + " [" + userGlobalValue + "]";
            } else if (isUserSaved) {
                isCrewSaaved = true;
                textTaskAndUserName = userGlobalValue;
            } else {
                textTaskAndUserName = crewGlobalValue;
            }

            // With both date and coordinates shown, the name and task text goes on the third line
            // from the bottom, at 2 x 1.35 text heights above the bottom baseline.
            if (isTimeStampSaved && isCoordinatesSaved) {
                paint.setStrokeWidth(strokeWidth); // grosor
                int borderColor = ContextCompat.getColor(getContext(), R.color.color_black);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);

                if (isCrewSaaved) {
                    if (taskValue != null && !taskValue.equals("")) {
                        // For example, crew Crew1, user user1 and task T-7 give Crew1 [user1] /
                        // T-7.
                        String taskAndUserName = textTaskAndUserName + " / " + taskValue;
                        canvas.drawText(taskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    } else {
                        // La crew y el user caben en la linea superior al código de BBDD
                        canvas.drawText(textTaskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    }
                    paint.setStrokeWidth(0);
                    int color = ContextCompat.getColor(getContext(), R.color.color_white);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    if (taskValue != null && !taskValue.equals("")) {
                        String taskAndUserName = textTaskAndUserName + " / " + taskValue;
                        canvas.drawText(taskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    } else {
                        // La crew y el user caben en la linea superior al código de BBDD
                        canvas.drawText(textTaskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    }

                } else {
                    // Sin crew ni usuario, ponemos solo el taskname
                    canvas.drawText(taskValue, textSizeInt / 2,
                            height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    paint.setStrokeWidth(0);
                    int color = ContextCompat.getColor(getContext(), R.color.color_white);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    canvas.drawText(taskValue, textSizeInt / 2,
                            height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                }
                paint.setStrokeWidth(0);
                int color = ContextCompat.getColor(getContext(), R.color.color_white);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);

                if (isCrewSaaved) {
                    if (taskValue != null && !taskValue.equals("")) {
                        String taskAndUserName = textTaskAndUserName + " / " + taskValue;
                        canvas.drawText(taskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    } else {
                        // La crew y el user caben en la linea superior al código de BBDD
                        canvas.drawText(textTaskAndUserName, textSizeInt / 2,
                                height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                    }

                } else {
                    // Sin crew ni usuario, ponemos solo el taskname
                    canvas.drawText(taskValue, textSizeInt / 2,
                            height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f * 2), paint);
                }

            } else if (!isTimeStampSaved && !isCoordinatesSaved) {
                paint.setStrokeWidth(strokeWidth); // grosor
                int borderColor = ContextCompat.getColor(getContext(), R.color.color_black);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);
                String taskAndUserName = crewAndTaskToShowInStamp(textTaskAndUserName, taskValue, isCrewSaaved,
                        isTaskEnabled);
                canvas.drawText(taskAndUserName, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);
                paint.setStrokeWidth(0);
                int color = ContextCompat.getColor(getContext(), R.color.color_white);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);

                String taskAndUserName2 = crewAndTaskToShowInStamp(textTaskAndUserName, taskValue, isCrewSaaved,
                        isTaskEnabled);
                canvas.drawText(taskAndUserName2, textSizeInt / 2, height_pix - (textSizeInt / 2), paint);

            } else {

                // Exactly one of date or coordinates is shown, so the name and task text sits one
                // line above the bottom.
                paint.setStrokeWidth(strokeWidth); // grosor
                int borderColor = ContextCompat.getColor(getContext(), R.color.color_black);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);
                String taskAndUserName = crewAndTaskToShowInStamp(textTaskAndUserName, taskValue, isCrewSaaved,
                        isTaskEnabled);
                canvas.drawText(taskAndUserName, textSizeInt / 2, height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f),
                        paint);
                paint.setStrokeWidth(0);
                int color = ContextCompat.getColor(getContext(), R.color.color_white);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);

                String taskAndUserName2 = crewAndTaskToShowInStamp(textTaskAndUserName, taskValue, isCrewSaaved,
                        isTaskEnabled);
                canvas.drawText(taskAndUserName2, textSizeInt / 2, height_pix - (textSizeInt / 2) - (textSizeFloat * 1.35f),
                        paint);
            }
        }
        return result;
    }

    /**
     * Combines the name text and task for the stamp. With a name and a task it returns name /
     * task, with a name only it returns the name, and without a name it returns the task, which
     * may be empty.
     */
    private String crewAndTaskToShowInStamp(String userGlobalValue, String taskValue, boolean isCrewSaaved,
                                            boolean isTaskEnabled) {

        String taskAndUserName = userGlobalValue;
        if (isCrewSaaved && isTaskEnabled) {
            taskAndUserName = userGlobalValue + " / " + taskValue;
        } else if (!isCrewSaaved) {
            taskAndUserName = taskValue;
        }

        return taskAndUserName;
    }

    /**
     * Outline thickness grows with image width so stamps look the same at any quality: 1600 gives
     * 7 and 800 gives 3. Widths under 220 give 0.
     */
    private int getStrokeWidthBySize(int width_pix) { // grosor

        int resolution = width_pix;
        int ratio = 220;
        int textStrokeWidth = resolution / ratio;

        return textStrokeWidth;
    }

    // Cambia la resolución segun el valor seleccionado

    private Bitmap scalePicture(Bitmap bitmap, int qualityPixels) {

        // Fits the bitmap so its longer side equals qualityPixels while keeping the aspect ratio.
        // For 4000x3000 and 1600 the factor is 2.5, so the result is 1600x1200, and 3000x4000
        // gives 1200x1600. A square becomes qualityPixels on each side, and smaller images are
        // enlarged.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int new_width = qualityPixels, new_height = qualityPixels;

        // calculate the max size
        if (width > height) {
            float decreaseSizeBy = (float) width / (float) qualityPixels;
            new_height = (int) (height / decreaseSizeBy);
        } else if (height > width) {
            float decreaseSizeBy = (float) height / (float) qualityPixels;
            new_height = qualityPixels;
            new_width = (int) (width / decreaseSizeBy);
        }

        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
        return bitmapResized;
    }

    /**
     * Maps the EXIF orientation tag to the clockwise angle needed to show the image upright.
     * Flipped or transposed orientations, a missing tag and read errors all give 0.
     */
    private int getRotationForFix(String srcPath) {
        int angle = 0;

        try {
            ExifInterface ei = new ExifInterface(srcPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_NORMAL:
                    /* La imagen no necesita ser modificada */
                    angle = 0;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    /* Hay que rotarla en sentido de las agujas del reloj */
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    /* Hay que rotar la imagen media vuelta */
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    /* Rotar en el sentido contrario a las agujas del reloj */
                    angle = 270;
                    break;

            }

        } catch (IOException exception) {
            Log.i("GNAT Mobile", "IOException: " + exception);
        }
        return angle;
    }

    /**
     * Reverts the temp file to the default path and clears the value, which also removes the
     * cached edit-mode thumbnail.
     */
    @Override
    public void clearValue() {
        resetTempFile();
        setPicture("");
    }

    /**
     * The clear button asks for confirmation in a two-button dialog; only the yes button calls
     * clearValue, and both buttons close the dialog.
     */
    @Override
    void setButtonsListeners() {

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                setRequestFocus();
                // Briefly stops the button from reacting so a quick second tap does not open a
                // second confirmation dialog.
                GNATUtils.delayEnabledControl(v, 500);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);

                LayoutInflater inflater = LayoutInflater.from(activity);
                final View view = inflater.inflate(R.layout.activity_dialog_two_buttons, null);

                builder.setTitle(field.getDisplayName());
                builder.setMessage(R.string.picture_delete_confirm);
                builder.setView(view);

                Button btnYes = (Button) view.findViewById(R.id.btnYes);
                Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

                final AlertDialog alert = builder.show();
                btnYes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        clearValue();
                        alert.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        alert.dismiss();

                    }
                });

            }
        });
    }

    /**
     * With a picture set, shows its thumbnail in a dialog. The thumbnail is read from the temp
     * table in edit mode and from the saved table otherwise. If none is stored, it is rebuilt from
     * the Base64 string and stored. Without a picture, it launches the capture intents the field
     * allows. It always returns true.
     */
    @Override
    public boolean performClick() {
        this.blockControlAfterClick();
        boolean exists = existsPicture();
        Intent intent = null;

        if (exists) {
            AccessibleAlertBuilder infoBuilder = new AccessibleAlertBuilder(this.activity);
            infoBuilder.setNegativeButton(R.string.close, null);

            try {

                FormDataActivity fa = (FormDataActivity)this.activity;
                byte[] byteArraySmallPicture = null;

                boolean foundError = false;

                if(fa.isInEditMode()){
                    byteArraySmallPicture = formMgr.getTempSmallPicture(this.formId, this.field.getId());
                }else{
                    byteArraySmallPicture = this.formMgr.getSmallPicture(this.formId, this.field.getId());
                }

                // The rebuild is tried at most twice. The first OutOfMemoryError requests garbage
                // collection before the second attempt. foundError stays true after a failure, so
                // the error dialog is shown even if the retry succeeded.
                if (byteArraySmallPicture == null) {
                    Bitmap bitmap = GNATUtils.convertBase64ToImage(picture);

                    int numRetries = 0;
                    do {
                        numRetries++;
                        try {

                            byteArraySmallPicture = getByteArraySmallPicture(bitmap);
                            if(fa.isInEditMode()){
                                this.formMgr.insertTempSmallPicture(this.formId, this.field.getId(),
                                        byteArraySmallPicture);
                            }else{
                                this.formMgr.insertSmallPicture(this.formId, this.field.getId(),
                                        byteArraySmallPicture);
                            }

                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            if (!foundError) {
                                System.gc();
                            }
                            foundError = true;
                        }
                    } while (foundError && numRetries < 2);
                }

                if (foundError) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    builder.setTitle(R.string.picture_control);
                    builder.setCancelable(false);
                    builder.setNeutralButton(R.string.default_buttons_ok, null);
                    builder.setMessage(R.string.error_display_image);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    negBtnLp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(negBtnLp);

                } else {

                    final ImageView imageView = new ImageView(this.activity);
                    Bitmap newBitmap = BitmapFactory.decodeByteArray(byteArraySmallPicture, 0,
                            byteArraySmallPicture.length);
                    imageView.setImageBitmap(newBitmap);
                    infoBuilder.setView(imageView);
                    infoBuilder.show();

                }
            } catch (Exception e) {
                // Any failure while loading or decoding the thumbnail is reported with a short
                // toast instead of a dialog.
                AccessibleToast.makeText(activity, R.string.recording_can_not_be_played, Toast.LENGTH_SHORT).show();
            }

        } else {

            // Capture methods are a comma-separated list on the field. A missing or empty list
            // means camera only, while camera, native and file are the recognized entries.
            String[] captureArray = null;
            if (field.getCaptureMethods() != null && !field.getCaptureMethods().equals("")) {
                captureArray = field.getCaptureMethods().split(",");
            }

            Intent intentCamera = null;
            Intent intentPick = null;

            if (captureArray == null || Arrays.asList(captureArray).contains("camera")) {
                intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app gets a content URI for the temp file through the app's
                // FileProvider, whose authority is the package name plus .fileprovider, so it
                // writes the full-size photo there.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".fileprovider", this.fileTempPicture);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }

            if (captureArray != null && Arrays.asList(captureArray).contains("native")) {
                intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            if (captureArray != null && Arrays.asList(captureArray).contains("file")) {
                intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            // Nothing is launched unless the permission helper grants camera permission. The true
            // argument is passed to the helper, whose handling of it is not shown here.
            if (PermissionHelper.isGrantedCameraPermission(activity, true)
                    && PermissionHelper.isGrantedCameraPermission(activity, true)) {

                try {
                    setObtainingPicture(true);

                    // When both sources are allowed, the gallery picker is the chooser's main
                    // intent and the camera is added as an extra initial option.
                    if (intentCamera != null && intentPick != null) {
                        Intent chooserIntent = Intent.createChooser(intentPick, "Opción de captura múltiple de imágenes");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCamera });
                        this.activity.startActivityForResult(chooserIntent, REQUEST_PICTURE_CODE);

                    } else {
                        if (intentCamera != null) {
                            intent = intentCamera;
                        } else if (intentPick != null) {
                            intent = intentPick;
                        }
                        // Both the single-intent and the chooser launches use
                        // REQUEST_PICTURE_CODE. A failure to launch clears isObtainingPicture and
                        // shows the error in a long toast.
                        this.activity.startActivityForResult(intent, REQUEST_PICTURE_CODE);
                    }

                } catch (Exception e) {
                    setObtainingPicture(false);
                    e.printStackTrace();
                    AccessibleToast
                            .makeText(app, app.getString(R.string.recording_error) + " : " + e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        return true;
    }

    /**
     * Keeps the text box enabled whenever a picture exists, so a disabled form field can still
     * open its thumbnail.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (existsPicture()) {
            this.editText.setEnabled(true);
        }
    }

    /**
     * Same empty rules as setPicture: null, empty and the literal text null all mean no picture.
     */
    public boolean existsPicture() {
        return this.picture != null && !this.picture.equals("null") && !this.picture.equals("");
    }

    public boolean isObtainingPicture() {
        return this.isObtainingPicture;
    }

    public void setObtainingPicture(boolean isObtainingPicture) {
        this.isObtainingPicture = isObtainingPicture;
    }

    public long getFormId() {
        return this.formId;
    }

    /**
     * Must be set before converting or viewing, since every thumbnail read and write is keyed by
     * this id.
     */
    public void setFormId(long formId) {
        this.formId = formId;
    }

    /**
     * Builds the stored thumbnail about 1.57 inches wide on this screen, keeping the aspect ratio,
     * as JPEG quality 90. With xdpi 400 the width is 628; for an 800x600 bitmap h = 628*100/800 =
     * 78.5, then 78.5*600/100 = 471, so the result is 628x471.
     */
    private byte[] getByteArraySmallPicture(Bitmap bitmap) {
        float inch = 1.57f;
        float xdpi = getResources().getDisplayMetrics().xdpi * inch;
        float h = (xdpi * 100) / bitmap.getWidth();
        h = (h * bitmap.getHeight()) / 100;
        Bitmap bitmapScaled = GNATUtils.getResizedBitmap(bitmap, xdpi, h);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 90, bytearrayoutputstream);
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Reads the whole file in 1 KB chunks and returns it as Base64 without line breaks. It returns
     * null if the file cannot be opened, and only the bytes read so far if a read fails partway.
     */
    private String encondeToBase64StringFromFile(File pdfFile) {
        String base64 = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pdfFile.getAbsolutePath());

            byte[] bytes = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                for (int readNum; (readNum = fis.read(bytes)) != -1;) {
                    bos.write(bytes, 0, readNum);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            byte[] docBuffer = bos.toByteArray();
            base64 = Base64.encodeToString(docBuffer, Base64.NO_WRAP);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return base64;
    }

}
