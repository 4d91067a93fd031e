/*
 * Holds a signature as a Base64 string and, instead of typing, opens either a signature-capture
 * activity or a preview dialog when the field is tapped. After capture,
 * convertFileTempSignatureToBase64 reads the image file from the app's data_tasks folder into that
 * string, stores a downscaled PNG preview through the form manager and then deletes the file.
 * performClick reads the preview from the temporary store in edit mode or from the saved store
 * otherwise, and rebuilds it from the Base64 string when none is stored. The text field shows only
 * a label when a signature exists, and formId must be set before previews are stored or read.
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.activities.SignatureGenerator;
import com.zenlavan.gnatmobile5.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.norlalix.access.AccessibleAlertBuilder;
import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.OsmandApplication;

public class ClearableEditTextSignature extends ClearableEditText {

    /**
     * Request code passed to startActivityForResult when opening SignatureGenerator, so the host
     * activity can tell this result apart from others.
     */
    public static final int REQUEST_SIGNATURE_CODE = 1924;

    private OsmandApplication app;

    private FormManager formMgr;
    private long formId;
    /**
     * Points at temp_signature.jpg after init, but convertFileTempSignatureToBase64 repoints it to
     * the file name supplied by the application before reading.
     */
    private File fileTempSignature;

    public static final String PATH_DATA_TASKS = "data_tasks/";
    public static final String FILE_TEMP_NAME = "temp_signature.jpg";
    /**
     * Base64 of the captured image file; null, the empty string and the literal "null" all count
     * as no signature in existsSignature.
     */
    private String signature;

    /**
     * Set true just before the capture activity is launched and reset here only when the launch
     * throws; other code reads it through getSingatureCanvasOpen.
     */
    private boolean singatureCanvasOpen = false;


    public ClearableEditTextSignature(Context context, AttributeSet attrs,
                                      int defStyle, FormField field, FormData formData, int defStyleRes) {
        super(context, attrs, defStyle, field, formData, defStyleRes);
        init();
    }

    public ClearableEditTextSignature(Context context, AttributeSet attrs,
                                      FormField field, FormData formData, int length) {
        super(context, attrs, field, formData, length);
        init();
    }

    public ClearableEditTextSignature(Context context, FormField field, FormData formData, int length) {
        super(context, field, formData, length);
        init();
    }

    /**
     * Turns the text field into a tap target that cannot take focus, so no keyboard appears, and
     * routes both clicks and a first-pointer ACTION_UP to performClick. It also creates the
     * data_tasks folder so the capture file has a place to live.
     */
    private void init() {
        app = (OsmandApplication) activity.getApplication();

        getTriangleOpenDialog().setVisibility(View.VISIBLE);
        editText.setClickable(true);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                performClick();
            }
        });

        editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }

                // Returning false leaves the event to the view's own handling, which can also fire
                // the click listener on the same tap.
                return false;
            }
        });

        File dirData = app.getAppPath(PATH_DATA_TASKS);
        dirData.mkdirs();

        fileTempSignature = new File(dirData, FILE_TEMP_NAME);
        formMgr = app.getFormManager();
    }

    /**
     * Keeps the visible text in step with existsSignature: a label resource when a signature is
     * present, empty otherwise.
     */
    public void checkExistsSignature() {
        if (existsSignature()) {
            editText.setText(R.string.show_signature);
        } else {
            editText.setText("");
        }
    }

    /**
     * Null, empty or "null" input clears the signature and, only in edit mode, drops the temporary
     * preview for this form and field. Any other value is kept as given, and the label is
     * refreshed in both cases.
     */
    public void setSignature(String signature) {
        if (signature != null && !signature.equals("null") && !signature.equals("")) {
            this.signature = signature;
        } else {
            FormDataActivity formDAct = (FormDataActivity) activity;
            this.signature = "";

            if (formMgr != null && formDAct.isInEditMode()) {
                formMgr.deleteTempSmallPicture(formId, field.getId());
            }
        }

        checkExistsSignature();
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Runs after capture: it reads the file the application names, encodes it, builds and stores
     * the preview, then deletes the file. If that file is absent or is not a regular file, only
     * the label is refreshed.
     */
    public void convertFileTempSignatureToBase64() {
        File dirData = app.getAppPath(PATH_DATA_TASKS);
        String fileNameSignature = ((OsmandApplication) getActivity().getApplication()).getNameSignatureFile();

        fileTempSignature = new File(dirData.getAbsolutePath() + File.separator + fileNameSignature);

        if (fileTempSignature.exists() && fileTempSignature.isFile()) {
            long lengthTempFile = fileTempSignature.length();
            boolean hasError;
            boolean nullErrorSignature;
            int numberTries = 0;

            Log.i("GNAT Mobile", "convertFileTempSignatureToBase64 (lengthTempFile): " + (lengthTempFile / 1024) + "kb");

            // The outer loop runs at most twice; an OutOfMemoryError escaping its body calls
            // onLowMemory and leaves hasError true, which triggers one more round.
            do {
                hasError = true;
                numberTries++;
                nullErrorSignature = false;

                try {
                    // A NullPointerException while encoding clears the signature and later selects
                    // the compress-error message, but building the preview still goes ahead.
                    try {
                        signature = encondeToBase64StringFromFile(fileTempSignature);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        nullErrorSignature = true;
                        signature = null;
                    }

                    int attemptsToShowFirma = 0;
                    boolean memoryError = false;

                    // Builds the small preview, retrying once after freeing memory
                    do {
                        attemptsToShowFirma++;

                        try {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // A sample size of 3 decodes about a third of each side, e.g. a
                            // 1500x900 image loads as 500x300, which limits memory before the
                            // further scaling.
                            o.inSampleSize = 3;
                            o.inPreferQualityOverSpeed = true;
                            Bitmap bmp = BitmapFactory.decodeFile(fileTempSignature.getAbsolutePath(), o);
                            if (bmp == null) {
                                // An undecodable file leaves the inner loop without storing a
                                // preview, and the outer attempt still counts as a success.
                                break;
                            }

                            Log.i("GNAT Mobile", "Firma (ch): getByteCount: " +
                                    (bmp.getByteCount() / 1024) + "kb \n" +

                                    "getAllocationByteCount: " +
                                    (bmp.getAllocationByteCount() / 1024) + "kb \n" +

                                    "getRowBytes: " +
                                    (bmp.getRowBytes() / 1024) + "kb" + "\n" +

                                    "width: " + bmp.getWidth() + "\n" +
                                    "height: " + bmp.getHeight());

                            byte[] byteArraySmallSignature = getByteArraySmallSignature(bmp);

                            formMgr.insertTempSmallPicture(formId, field.getId(), byteArraySmallSignature);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            // onLowMemory is called only on the first failure; memoryError then
                            // stays true, so the loop repeats once more.
                            if (!memoryError) {
                                ((OsmandApplication) activity.getApplication()).onLowMemory();
                            }
                            memoryError = true;
                        }
                    } while (memoryError && attemptsToShowFirma < 2);

                    hasError = false;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    ((OsmandApplication) activity.getApplication()).onLowMemory();
                }
            } while (hasError && numberTries < 2);

            // hasError wins over nullErrorSignature when choosing the message, so a memory failure
            // on both attempts reports error_take_image.
            if (hasError || nullErrorSignature) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.signature_control);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.default_buttons_ok, null);

                if (hasError) {
                    builder.setMessage(R.string.error_take_image);
                } else {
                    builder.setMessage(R.string.error_compress_image);
                }

                AlertDialog alert = builder.create();
                alert.show();
            }

            // The file is deleted whether or not encoding succeeded, so a failed capture cannot be
            // retried from the same file.
            fileTempSignature.delete();
        }

        checkExistsSignature();
    }

    @Override
    public void clearValue() {
        setSignature("");
    }

    @Override
    void setButtonsListeners() {
        // The clear button asks for confirmation in a two-button dialog; only the yes button
        // clears, through clearValue and thus setSignature("").
        btnClear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setRequestFocus();

                GNATUtils.delayEnabledControl(v, 500);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                View view = LayoutInflater.from(activity).inflate(R.layout.activity_dialog_two_buttons, null);

                builder.setView(view);

                builder.setTitle(field.getDisplayName());
                builder.setMessage(R.string.signature_delete_confirm);

                final Button btnOk = (Button) view.findViewById(R.id.btnYes);
                final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

                // The button listeners are attached after show() because they need the dialog
                // instance in order to dismiss it.
                final AlertDialog dialog = builder.show();

                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearValue();

                        dialog.dismiss();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * With a signature present it shows the small preview in a dialog; without one it launches
     * SignatureGenerator for a result. It returns true on every path.
     */
    @Override
    public boolean performClick() {
        boolean existsError = false;

        blockControlAfterClick();

        if (existsSignature()) {
            AccessibleAlertBuilder builder = new AccessibleAlertBuilder(activity);
            builder.setNegativeButton(R.string.close, null);

            try {
                byte[] byteArraySmallSignature;
                FormDataActivity formDAct = (FormDataActivity) activity;

                // Edit mode reads the temporary preview and any rebuilt preview is written back to
                // the same store; otherwise the saved store is used for both.
                if (formDAct.isInEditMode()) {
                    byteArraySmallSignature = formMgr.getTempSmallPicture(formId, field.getId());
                } else {
                    byteArraySmallSignature = formMgr.getSmallPicture(formId, field.getId());
                }

                // When no preview is stored, the Base64 string is decoded once and the PNG is
                // rebuilt, retrying once after System.gc() on OutOfMemoryError.
                if (byteArraySmallSignature == null) {
                    int numberTries = 0;
                    Bitmap bmpSignature = GNATUtils.convertBase64ToImage(signature);

                    do {
                        numberTries++;

                        try {
                            byteArraySmallSignature = getByteArraySmallSignature(bmpSignature);

                            if (formDAct.isInEditMode()) {
                                formMgr.insertTempSmallPicture(formId, field.getId(), byteArraySmallSignature);
                            } else {
                                formMgr.insertSmallPicture(formId, field.getId(), byteArraySmallSignature);
                            }
                            existsError = false;

                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            if (!existsError) {
                                System.gc();
                            }
                            existsError = true;
                        }
                    } while (existsError && numberTries < 2);
                }

                if (existsError) {
                    AlertDialog.Builder builderError = new AlertDialog.Builder(activity);
                    builderError.setTitle(R.string.signature_control);
                    builderError.setCancelable(false);
                    builderError.setPositiveButton(R.string.default_buttons_ok, null);
                    builderError.setMessage(R.string.error_display_image);

                    AlertDialog alert = builderError.create();
                    alert.show();
                } else {
                    ImageView preview = new ImageView(activity);
                    preview.setAlpha(255);
                    preview.setImageBitmap(BitmapFactory.decodeByteArray(byteArraySmallSignature, 0, byteArraySmallSignature.length));

                    builder.setView(preview);
                    builder.show();
                }
            } catch (Exception e) {
                AccessibleToast.makeText(activity, R.string.recording_can_not_be_played, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                setSingatureCanvasOpen(true);
                Intent intent = new Intent(activity, SignatureGenerator.class);

                activity.startActivityForResult(intent, REQUEST_SIGNATURE_CODE);
            } catch (Exception e) {
                setSingatureCanvasOpen(false);
                e.printStackTrace();
                AccessibleToast.makeText(app, app.getString(R.string.recording_error) + " : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        return true;
    }

    /**
     * Keeps the text field enabled whenever a signature exists, so the preview can still be opened
     * while the control is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (existsSignature()) {
            editText.setEnabled(true);
        }
    }

    public boolean existsSignature() {
        boolean exists = true;
        if (signature == null || signature.equals("null") || signature.equals("")) {
            exists = false;
        }

        return exists;
    }

    public boolean getSingatureCanvasOpen() {
        return singatureCanvasOpen;
    }

    public void setSingatureCanvasOpen(boolean singatureCanvasOpen) {
        this.singatureCanvasOpen = singatureCanvasOpen;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }


    /**
     * Width becomes 1.57 times the horizontal dpi in pixels, and the height keeps the aspect ratio
     * as width × bitmapHeight / bitmapWidth, since the two 100f factors cancel. For example, xdpi
     * 320 gives a width of 502.4, and a 600x300 bitmap then gets a height of 251.2. The result is
     * returned as PNG bytes.
     */
    private byte[] getByteArraySmallSignature(Bitmap bitmap) {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        float scaleWidth = (dm.xdpi * 1.57f);
        float scaleHeight = scaleWidth * 100f / (float) bitmap.getWidth() * (float) bitmap.getHeight() / 100f;

        bitmap = GNATUtils.getResizedBitmap(bitmap, scaleWidth, scaleHeight);

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50 /* ignored for PNG */, blob);
        byte[] byteArray = blob.toByteArray();

        return byteArray;
    }

    /**
     * Loads the whole file into memory. NO_WRAP yields a single line with no line breaks. A
     * missing file or a read error returns null.
     */
    private String encondeToBase64StringFromFile(File fullPathFile) {
        String base64String = null;

        // This outer catch handles a missing file and a failed close; both return null.
        try {
            InputStream inputStream = new FileInputStream(fullPathFile.getAbsolutePath());
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output64 = new ByteArrayOutputStream();

            try {
                int l;

                while ((l = inputStream.read(buffer)) != -1) {
                    output64.write(buffer, 0, l);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                inputStream.close();
            }

            base64String = Base64.encodeToString(output64.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return base64String;
    }
}
