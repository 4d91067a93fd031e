/*
 * Field control that holds one coordinate pair for a form, shown as "latitude,longitude" and kept
 * internally as an android Location. A tap is routed by mode: in automatic mode it starts a GPS
 * capture that accepts only a fix within an accuracy limit before a timeout, with a progress
 * dialog and a fallback dialog offering the map; in manual mode it opens the map activity for a
 * result. The capture steps share the location manager, listener, handler, timeout runnable and
 * the two dialogs, so the failure dialog must be built before anything can show it. The value
 * moves in and out of form data as a JSON string through getLocationData and setLatLon(String).
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.GNATUtils;
import com.zenlavan.TaskPoint;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;
import com.google.android.material.snackbar.Snackbar;

import java.text.MessageFormat;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearableEditTextCoordinates extends ClearableEditText {

    public static final String MODE_AUTOMATIC = "automatic";
    public static final String MODE_MANUALLY = "manually";
    /**
     * Upper limit for a fix's accuracy, compared against Location.getAccuracy(), which is in
     * metres; a field's own accuracy setting replaces it when it parses.
     */
    public static final float MAX_ACCURACY = 30;

    /**
     * Request code passed with the map activity launch so that activity's result can be told apart
     * from others the form receives.
     */
    public static final int REQUEST_MAP_CODE = 1913;

    /**
     * Either MODE_AUTOMATIC or MODE_MANUALLY; it decides what performClick does and which buttons
     * the text watcher shows.
     */
    private String mode;
    /**
     * Current value of the control; null means empty, and the text shown is always rebuilt from
     * it.
     */
    private Location location;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    ProgressDialog progressDialogCapturingCoordinates = null;
    AlertDialog dialogFailCapturingCoordinates = null;
    private AlertDialog.Builder builder;
    Handler handler = null;
    Runnable runCapturingCoordinatesTimeout = null;
    Button btnGPSAutomatic;
    private boolean adjustTwoButtonDialogStyle = false;

    public ClearableEditTextCoordinates(Context context, AttributeSet attrs, FormField field, FormData formData, String mode, int controlPosition) {
        super(context, attrs, field, formData, controlPosition);
        this.mode = mode;
        init();
    }

    public ClearableEditTextCoordinates(Context context, AttributeSet attrs, int defStyleAttr, FormField field, FormData formData, String mode, int controlPosition) {
        super(context, attrs, defStyleAttr, field, formData, controlPosition);
        this.mode = mode;
        init();
    }

    public ClearableEditTextCoordinates(Context context, FormField field, FormData formData, String mode, int controlPosition) {
        super(context, field, formData, controlPosition);
        this.mode = mode;
        init();
    }

    @Override
    void initViews(){
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        inflater = (LayoutInflater) getContext().getSystemService(infService);
        inflater.inflate(R.layout.coordinates_edit_text, this, true);

        editText = findViewById(R.id.clearable_edit);
        btnClear = findViewById(R.id.clearable_button_clear);
        btnClear.setVisibility(View.INVISIBLE);
        btnGPSAutomatic = findViewById(R.id.coordinates_button_auto_gps);
        btnGPSAutomatic.setVisibility(View.INVISIBLE);
        setButtonsListeners();
        setButtonGPSAuto();
        showHideButtons();
        // Hint and regex validator from the form data win over the field's defaults, but only when
        // non-null and non-empty.
        String hint = formData.getHint() != null && formData.getHint().length() > 0 ? formData.getHint() : field.getHint();
        setHint(hint);
        String regexValidator = formData.getRegexValidator() != null && formData.getRegexValidator().length() > 0 ? formData.getRegexValidator() : field.getRegexValidator();
        setRegexValidator(regexValidator);

        // Read-only fields are disabled and unfocusable, which through the overrides below also
        // disables and hides the GPS button.
        if (field.isReadOnly()) {
            setEnabled(false);
            setFocusable(false);
        } else {
            setEnabled(true);
            setFocusable(true);
        }

        if (field.isHidden()) {
            this.setVisibility(GONE);
        }
    }

    void setButtonGPSAuto() {
        btnGPSAutomatic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GPSRequest();
            }
        });
    }

    public void GPSRequest() {
        setRequestFocus();
        getCoordinatesGPSAuto();
    }

    @Override
    void showHideButtons() {
        // Button visibility follows the text on every change: clear shows only for non-empty text
        // in an enabled editor; the GPS button is always hidden in automatic mode and, in manual
        // mode, shown only while the text is empty and the editor is enabled.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (mode.equals(MODE_AUTOMATIC)) {
                    btnGPSAutomatic.setVisibility(GONE);
                }
                if (charSequence.length() > 0) {
                    if (ClearableEditTextCoordinates.this.editText.isEnabled()) {
                        btnClear.setVisibility(VISIBLE);
                    } else {
                        btnClear.setVisibility(GONE);
                    }
                    if (mode.equals(MODE_MANUALLY)) {
                        btnGPSAutomatic.setVisibility(GONE);
                    }
                } else {
                    btnClear.setVisibility(GONE);
                    if (mode.equals(MODE_MANUALLY)) {
                        if (ClearableEditTextCoordinates.this.editText.isEnabled()) {
                            btnGPSAutomatic.setVisibility(VISIBLE);
                        } else {
                            btnGPSAutomatic.setVisibility(GONE);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Makes the whole control clickable and forwards taps in the inner editor to performClick,
     * then loads the stored value from form data.
     */
    private void init() {
        getTriangleOpenDialog().setVisibility(View.VISIBLE);
        setClickable(true);
        setFocusable(true);
        //It's needed to force click in children views
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performClick();
            }
        });
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the lift of the first pointer counts as a tap; returning false lets the
                // editor still handle the touch itself.
                if (motionEvent.getActionIndex() == 0 && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    editText.requestFocus();
                    performClick();
                }
                return false;
            }
        });

        setLatLon(formData.getValue());
    }

    public Button getGPSAutoButton() {
        return btnGPSAutomatic;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Same "lat,lon" text as the editor shows, or an empty string when no location is held.
     */
    public String getLatLon() {
        return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Builds the JSON form of the value with latitude, longitude, accuracy, altitude and provider,
     * the keys setLatLon(String) reads back; with no location it returns an empty string rather
     * than "{}".
     */
    public String getLocationData() {
        JSONObject locationJson = new JSONObject();
        if (location != null) {
            try {
                locationJson.put("latitude", location.getLatitude());
                locationJson.put("longitude", location.getLongitude());
                locationJson.put("accuracy", location.getAccuracy());
                locationJson.put("altitude", location.getAltitude());
                locationJson.put("provider", location.getProvider());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return locationJson.toString();

        }

        return "";

    }

    /**
     * Text shown in the editor; for example latitude -12.05 and longitude -77.04 give
     * "-12.05,-77.04".
     */
    private String getShowLocationData() {
        StringBuilder sb = new StringBuilder();
        if (location != null) {
            sb.append(location.getLatitude()).append(",").append(location.getLongitude());
        }
        return sb.toString();
    }



    public void setLastLocation() {
        float maxAccuracy = MAX_ACCURACY;
        // An accuracy setting that cannot be parsed leaves the default limit. A fix worse than the
        // limit is refused, and its accuracy is reported with two decimals.
        try {
            if (field.getAccuracy() != null) {
                maxAccuracy = Float.parseFloat(field.getAccuracy());
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // One-shot read of a position, with no listener, progress dialog or timeout involved.
        Location btnGpslocation = GNATUtils.getLatLonPosition(activity);
        if (btnGpslocation == null) {
            Snackbar.make(ClearableEditTextCoordinates.this.getRootView(),"No se pudo obtener coordenadas.", Snackbar.LENGTH_LONG).show();
            ClearableEditTextCoordinates.this.setError("No se pudo obtener coordenadas.");
        } else {
            // For example a fix of 42.5 against the default 30 is refused with "42.50" and "30.00"
            // in the message, and the held location stays as it was.
            if (btnGpslocation.getAccuracy() > maxAccuracy) {
                String msgFailGPS = activity.getString(R.string.capturing_gps_failed_accuracy, String.format("%.2f", btnGpslocation.getAccuracy()), String.format("%.2f", maxAccuracy));
                Snackbar.make(ClearableEditTextCoordinates.this.getRootView(),msgFailGPS, Snackbar.LENGTH_LONG).show();
                ClearableEditTextCoordinates.this.setError(msgFailGPS);
            } else {
                this.location = btnGpslocation;
                editText.setText(getShowLocationData());
            }
        }
    }

    /**
     * Empty or null input clears both the location and the text. Absent or null keys become null,
     * except altitude, which becomes 0.0 and so is left unset by the overload below; input that is
     * not JSON prints the error and changes nothing.
     */
    public void setLatLon(String locationStr) {
        if (locationStr == null || locationStr.equals("")) {
            location = null;
            editText.setText("");
            return;
        }
        try {
            JSONObject locationJson = new JSONObject(locationStr);
            Double latitude = locationJson.has("latitude") && !locationJson.isNull("latitude") ? locationJson.getDouble("latitude") : null;
            Double longitude = locationJson.has("longitude") && !locationJson.isNull("longitude") ? locationJson.getDouble("longitude") : null;
            Float accuracy = locationJson.has("accuracy") && !locationJson.isNull("accuracy") ? (float) locationJson.getDouble("accuracy") : null;
            Double altitude = locationJson.has("altitude") && !locationJson.isNull("altitude") ? locationJson.getDouble("altitude") : 0.0;
            String provider = locationJson.has("provider") && !locationJson.isNull("provider") ? locationJson.getString("provider") : null;

            setLatLon(latitude, longitude, accuracy, altitude, provider);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the held Location object, so a null accuracy, zero altitude or null provider keeps
     * whatever that object already had; for example an earlier accuracy of 5 survives a call with
     * accuracy null.
     */
    public void setLatLon(double latitude, double longitude, Float accuracy, double altitude, String provider) {
        if (location == null) {
            location = new Location("");
        }
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        if (altitude != 0) {
            location.setAltitude(altitude);
        }
        if (provider != null) {
            location.setProvider(provider);
        }
        editText.setText(getShowLocationData());
    }

    /**
     * Drops the location too, so getLocationData and getLatLon return empty strings after
     * clearing.
     */
    @Override
    public void clearValue() {
        super.clearValue();
        location = null;
    }

    /**
     * Focus is requested before clearing so the control being cleared is the one in focus.
     */
    @Override
    void setButtonsListeners() {
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearableEditTextCoordinates.this.setRequestFocus();
                ClearableEditTextCoordinates.this.clearValue();
            }
        });
    }

    /**
     * Keeps the GPS button's enabled state in step with the control; disabling always hides it,
     * while enabling shows it only in manual mode with empty text. The null check on mode keeps
     * this from failing when it runs before a mode is set.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getGPSAutoButton().setEnabled(enabled);

        if (enabled) {
            if (getMode() != null && getMode().equals(MODE_MANUALLY)) {
                if (getText().length() <= 0) {
                    if (ClearableEditTextCoordinates.this.editText.isEnabled()) {
                        getGPSAutoButton().setVisibility(VISIBLE);
                    } else {
                        getGPSAutoButton().setVisibility(GONE);
                    }
                }
            }
        } else {
            getGPSAutoButton().setVisibility(GONE);
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        getGPSAutoButton().setFocusable(focusable);
    }

    /**
     * Always reports the click as handled; with a mode other than the two known values only
     * blockControlAfterClick runs.
     */
    @Override
    public boolean performClick() {
        blockControlAfterClick();

        if (mode.equals(MODE_AUTOMATIC)) {
            getCoordinatesGPSAuto();
        } else if (mode.equals(MODE_MANUALLY)) {
            getCoordinatesManually();
        }

        return true;
    }

    /**
     * Timeout is in seconds and defaults to 30. If either setting fails to parse, no
     * accuracy-limited capture runs and a single position is taken as it is. In the limited path
     * the location arrives later through trySetLocation, so the check below only redisplays what
     * is already held.
     */
    private void getCoordinatesGPSAuto() {
        float maxAccuracy = MAX_ACCURACY;
        int maxTimeOutCapturingCoordinates = 30;

        boolean isValidAccuracy = false;
        try {
            if (field.getAccuracy() != null) maxAccuracy = Float.parseFloat(field.getAccuracy());
            if (field.getTimeout() != null) maxTimeOutCapturingCoordinates = Integer.parseInt(field.getTimeout());
            isValidAccuracy = true;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        if (isValidAccuracy) {
            getCoordinatesGPSAutoWithPrecision(maxAccuracy, maxTimeOutCapturingCoordinates);
        } else {
            location = GNATUtils.getLatLonPosition(activity);
        }
        if (location != null) {
            editText.setText(getShowLocationData());
        }
    }

    /**
     * Before opening the map, a FormDataActivity host gets the map pre-positioned at the current
     * value, labelled with the field's display name and coordinates, or failing that at the task's
     * point when there is one.
     */
    private void getCoordinatesManually() {
        if (activity instanceof FormDataActivity) {
            if (location != null) {
                ((OsmandApplication) activity.getApplication()).getSettings().setMapLocationToShow(
                        location.getLatitude(),
                        location.getLongitude(),
                        20,
                        null,
                        field.getDisplayName() + ": \n" + "Lat: " + location.getLatitude() + "\n" + "Lon: " + location.getLongitude(),
                        null
                );
            } else {
                TaskPoint task = ((FormDataActivity) activity).getTask();
                if (task != null) {
                    ((OsmandApplication) activity.getApplication()).getSettings().setMapLocationToShow(
                            task.getLatitude(),
                            task.getLongitude(),
                            20
                    );
                }
            }
        }
        // The action extra asks the map for a picked point, and control_position says which
        // control on the form asked, so the returned result can be routed back here.
        Intent newIntent = new Intent(activity, OsmandIntents.getMapActivity());
        newIntent.putExtra("action", "getLatLon");
        newIntent.putExtra("control_position", controlPosition);
        activity.startActivityForResult(newIntent, REQUEST_MAP_CODE);
    }

    /**
     * Fetched once and reused. Any earlier listener is removed so that a repeated capture never
     * has two listeners feeding this control.
     */
    private void initLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        GNATUtils.isEnableGPS(locationManager, true, (OsmandApplication) activity.getApplication());
        removeLocationListener();
    }

    /**
     * A listener only exists after initLocationManager has set locationManager, so the manager is
     * non-null whenever this removes updates. The field keeps the old listener afterwards, so a
     * second call simply removes it again.
     */
    private void removeLocationListener() {
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * Not cancelable by back or an outside touch; it ends only through its cancel button, which
     * switches to the failure dialog, or through cancelDialogCapturingCoordinates after a fix or
     * the timeout.
     */
    private void showProgressDialogCapturingCoordinates() {
        progressDialogCapturingCoordinates = new ProgressDialog(activity, R.style.CustomRoundAlertDialog);
        progressDialogCapturingCoordinates.setTitle(activity.getString(R.string.capturing_gps_coordinates_title));
        progressDialogCapturingCoordinates.setMessage(activity.getString(R.string.capturing));
        progressDialogCapturingCoordinates.setCancelable(false);
        progressDialogCapturingCoordinates.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.default_buttons_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogFailCapturingCoordinates();
                        dialog.dismiss();
                    }
                });
        progressDialogCapturingCoordinates.show();
        // Buttons exist only after show(), which is why the full-width layout is applied here.
        Button neutralButton = progressDialogCapturingCoordinates.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 0);
        neutralButton.setLayoutParams(params);
    }

    /**
     * Dismisses the progress dialog and withdraws the pending timeout, so a fix that arrives in
     * time never produces the failure dialog.
     */
    private void cancelDialogCapturingCoordinates() {
        if (progressDialogCapturingCoordinates != null)
            progressDialogCapturingCoordinates.dismiss();
        if (handler != null)
            handler.removeCallbacks(runCapturingCoordinatesTimeout);
    }

    /**
     * Built up front so showDialogFailCapturingCoordinates has a dialog ready; the message reports
     * the accuracy limit, "yes" falls back to picking the point on the map, and "no" only closes
     * the dialog.
     */
    private void prepareDialogFailCapturingCoordinates(final float maxAccuracy) {
        builder = new AlertDialog.Builder(activity, R.style.RoundDialogStyle);
        builder.setTitle(R.string.capturing_gps_coordinates_title);
        builder.setMessage(MessageFormat.format(activity.getString(R.string.capturing_gps_coordinates_msg_manually), maxAccuracy));
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        getCoordinatesManually();
                    }
                });
        builder.setNeutralButton(android.R.string.no, null);
        adjustTwoButtonDialogStyle = true;

        builder.setIcon(android.R.drawable.ic_dialog_info);
        dialogFailCapturingCoordinates = builder.create();
    }

    /**
     * Stops listening and the timeout before showing, so no late fix fills the value behind the
     * failure dialog.
     */
    private void showDialogFailCapturingCoordinates() {
        removeLocationListener();
        cancelDialogCapturingCoordinates();
        dialogFailCapturingCoordinates.show();

        if (adjustTwoButtonDialogStyle) {
            // Both buttons get the same weight, so they share the row evenly after show() has
            // created them.
            Button positiveButton = dialogFailCapturingCoordinates.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neutralButton = dialogFailCapturingCoordinates.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    2
            );
            params.setMargins(0, 0, 0, 0);
            positiveButton.setLayoutParams(params);
            neutralButton.setLayoutParams(params);
        } else {
            Button neutralButton = dialogFailCapturingCoordinates.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 0);
            neutralButton.setLayoutParams(params);
        }
    }

    /**
     * A fresh handler and runnable replace the previous ones on each capture; the delay is in
     * milliseconds, so a timeout of 45 posts after 45000 ms.
     */
    private void initTimeoutCapturingCoordinates(final int maxTimeOutCapturingCoordinates) {
        handler = new Handler();
        runCapturingCoordinatesTimeout = new Runnable() {
            @Override
            public void run() {
                removeLocationListener();
                cancelDialogCapturingCoordinates();
                // Posted as a separate message so the failure dialog is shown only after this
                // runnable has finished stopping the listener and dismissing the progress dialog.
                handler.post(new Runnable() {
                    public void run() {
                        showDialogFailCapturingCoordinates();
                    }
                });
            }
        };
        handler.postDelayed(runCapturingCoordinatesTimeout, 1000 * maxTimeOutCapturingCoordinates);
    }

    /**
     * A fix with no accuracy, or one worse than the limit, is ignored and the listener keeps
     * waiting; for example 12.3 against 30 is accepted, while 45 is dropped. The first accepted
     * fix is stored, shown, and ends the capture by dismissing the dialog, cancelling the timeout
     * and removing the listener.
     */
    private void trySetLocation(Location newLocation, float maxAccuracy) {
        if (newLocation != null && (!newLocation.hasAccuracy() || newLocation.getAccuracy() > maxAccuracy)) {
            newLocation = null;
        }

        if (newLocation != null) {
            Log.i("GNAT Mobile", "accuracy: " + newLocation.getAccuracy());
            setLocation(newLocation);
            editText.setText(getShowLocationData());
            cancelDialogCapturingCoordinates();
            removeLocationListener();
        }
    }

    private void getCoordinatesGPSAutoWithPrecision(final float maxAccuracy, final int maxTimeOutCapturingCoordinates) {

        // Without location permission nothing is started: no dialog, timeout or listener.
        if (!PermissionHelper.isGrantedLocationPermission(activity))
            return;

        // The timeout and progress dialog start before the cached position is checked; an
        // immediate acceptable fix goes through trySetLocation, which cancels both at once.
        initTimeoutCapturingCoordinates(maxTimeOutCapturingCoordinates);
        showProgressDialogCapturingCoordinates();
        prepareDialogFailCapturingCoordinates(maxAccuracy);
        initLocationManager();
        // This local variable hides the location field; only trySetLocation writes the field.
        Location location = ((OsmandApplication) getActivity().getApplication()).getUpdatedLocation();

        if (!(location != null && location.hasAccuracy() && location.getAccuracy() <= maxAccuracy)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    trySetLocation(location, maxAccuracy);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // The same listener receives updates from GPS, network and fused providers every 1000
            // ms with no minimum distance, so whichever first gives an acceptable fix wins.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1000, 0, locationListener);
        } else {
            trySetLocation(location, maxAccuracy);
        }
    }
}
