package com.zenlavan.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.JSONManager;
import com.zenlavan.TaskJSONParser;
import com.zenlavan.db.table.CentralityMapLayer;
import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.Translation;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.BiometricHelper;
import com.zenlavan.utils.CryptoUtil;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.AlertDialogOrderOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.plus.OsmandSettings;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra key that marks a launch coming from an exit; onCreate checks only whether the
     * key is present, not its value.
     */
    public static final String APP_EXIT_KEY = "APP_EXIT_KEY";
    /**
     * Used two ways: as a result code that makes onActivityResult close the app, and as the value
     * forceLogout puts under APP_EXIT_KEY.
     */
    public static final int APP_EXIT_CODE = 4;
    /**
     * Each panel has its own terminal-id label; onResume fills all three with the device
     * ANDROID_ID, and touching any of them copies the text to the clipboard.
     */
    private TextView terminalIdA;
    private TextView terminalIdB;
    private TextView terminalIdC;

    private TextView gnatVersion;

    /**
     * The three panels; once animationView finishes, only the view passed as its third argument is
     * left visible.
     */
    private View viewLoginUser;
    private View viewServerDataManual;
    private View viewServerDataFile;

    /**
     * Root layout whose visible frame the global layout listener measures to tell whether the soft
     * keyboard is open.
     */
    RelativeLayout relativeLayout;
    private AppCompatTextView errorLoginview;
    private AppCompatTextView etTitlelogin;

    private Button btQR_a;
    private Button btAcceptServer_a;
    private Button btCancelServer_a;

    private Button btAccept_b;
    private Button btCancelLogin_b;
    private Button btBackServerData_b;
    private Button btnLoginWithFingerprint;

    private Button buttonAcceptFile_c;
    private Button buttonCancelFile_c;

    private Button buttonTestApp;

    /**
     * Non-cancelable dialog shown while the network login runs; the worker thread, onPause and
     * onDestroy each dismiss it only if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Both are created together in verifyCredentials; the handler is bound to the UI thread, so
     * the worker can post runShowValidationError to bring the login panel back with an error.
     */
    Handler handler;
    Runnable runShowValidationError;

    /**
     * Manual server fields; the accept button requires all three to be non-empty before reading
     * them.
     */
    private TextInputEditText etHostServer, etPort, etNameServer;
    private TextInputEditText etUser;
    private TextInputEditText etPass;

    private TextView onlyForReview;


    /**
     * Elapsed-realtime milliseconds, taken right after the login response (or null) arrives.
     */
    private long timeAtFinishLogin = 0;
    /**
     * Suffix appended to the validation error text; every assignment in this file starts it with
     * ": ", so the message reads as prefix plus colon plus detail.
     */
    private String serverLoginError ="";
    /**
     * Null until loaded. hasCentralityServerData overwrites these three fields with stored
     * settings on every call. Whether they are null when the server sends new connection values
     * decides if a restart is needed.
     */
    private String serverHostname = null;
    private String serverPort = null;
    private String serverDatabase = null;

    /**
     * When set, the login response also writes these typed values back into settings for any of
     * host, port or database that the server's configuration leaves out.
     */
    private boolean launchCentralityServerDataDialog = false; // For check if LaunchCentrality SetUp dialog with BackEnd data
    // was executed to put serverHoostname, serverPort and serverDatabase values in fields
    private boolean hasTranslations = false; //se usa para saber si el servidor devolvió las traducciones
    /**
     * Server message from the last login response; empty means go straight to the main menu,
     * non-empty means a dialog must be accepted first.
     */
    private String showMessage;
    //verdadero si el servidor pidió que se desloguee
    boolean forceLogout = false;
    /**
     * Set by fileCheckerAndReader and used once by onResume, which shows the invalid-file dialog
     * and clears the flag.
     */
    private boolean showInvalidFileDialog = false;
    /**
     * True only when the chosen file was decrypted, parsed as JSON and contained non-empty host,
     * port and database.
     */
    private boolean fullyApprovedJSON = false;
    /**
     * Set at the end of onCreate: true in non-debuggable builds, so viewSetter offers the file
     * panel instead of the manual entry panel.
     */
    private boolean fileLogin = false;

    /**
     * Set here from stored settings or by setServerHostData; viewSetter needs this flag or
     * testMode to be true before it shows the login panel.
     */
    private boolean connectionDataIn = false; //flag para reconocer cuando ya se tienen los datos de conexión del servidor.

    //para no chequear permisos de locacion dos veces que el usuario los denegó
    boolean locationPermissionDialogRequest;

    /**
     * Application-wide settings object; several methods fetch their own local reference to the
     * same object instead of using this field.
     */
    OsmandSettings settings;

    /**
     * Algorithm name passed to KeyFactory when building the public key from its Base64 text.
     */
    private static final String CRYPTO_METHOD = "RSA";
    /**
     * Filled by fileCheckerAndReader just before the setup file is decrypted.
     */
    PublicKey publicKey;

    BiometricHelper biometric;

    /**
     * Starts as true, so the first viewSetter call shows a server-data panel. viewSetter clears it
     * on every call, and the back button sets it again to return to that panel.
     */
    boolean retryBtn = true;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Request code for the file chooser, which keeps its result apart from the QR scanner's
     * request code in onActivityResult.
     */
    private static final int CRYPTO_LOGIN_FILE_REQUEST_CODE = 1925;

    /**
     * Set by the test button, cleared by the back and file-accept buttons; it sends
     * verifyCredentials down the offline test-account branch.
     */
    boolean testMode = false;
    /**
     * Starts as a single-thread executor, but the fingerprint button replaces it with the
     * main-thread executor before building the prompt, so the success callback can touch the views
     * directly.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Passed to the main menu as an extra; set to true on a password login when biometrics are
     * available, and to false after a fingerprint login.
     */
    private boolean showBiometricLoginInfo = false;

    /**
     * Sets the theme before super.onCreate. If the launch came from an exit and restart-login is
     * disabled, it closes the application. Otherwise it binds every view, wires the button
     * listeners, asks for permissions and chooses the file or manual setup flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // Blocks the main thread for 250 ms before the theme is applied; an interrupt is only
            // logged and startup continues.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setTheme(R.style.Theme_Design); //El tema debe aplicarse antes de super.onCreate()

        super.onCreate(savedInstanceState);
        // Forces the light theme no matter what the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        settings = ((OsmandApplication) getApplication()).getSettings();

        this.locationPermissionDialogRequest = false;

        //Si viene de cerrar la aplicación, el intent trae APP_EXIT_KEY
        boolean isFromExit  = false;
        Intent intent;
        // getIntent() is read once into intent inside the condition; only the presence of
        // APP_EXIT_KEY counts, not its value.
        if(getIntent() != null && (intent = getIntent()).getExtras() != null && intent.getExtras().containsKey(APP_EXIT_KEY) ){
            isFromExit  = true;
        }

        //si sale a través de apagar totalmente la aplicación, si no use reinicio de login, entonces sale de la aplicación sin mostrar el login
        if(isFromExit && !settings.CENTRALITY_USE_RESTART_LOGIN.get()){
            // On this path the layout is never inflated and no view fields are assigned.
            getMyApplication().closeApplication(this);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            setContentView(R.layout.activity_login);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            terminalIdA = findViewById(R.id.lblTerminalId_a);
            terminalIdB = findViewById(R.id.lblTerminalId_b);
            terminalIdC = findViewById(R.id.lblTerminalId_c);


            gnatVersion = findViewById(R.id.title_app);
            // Removes the app name from the version string but keeps the remaining spaces; for
            // example "Name 5.2.1" becomes " 5.2.1".
            String version = com.zenlavan.GNATUtils.getVersionGNATMobile(this).replace(getString(R.string.app_name), "");
            gnatVersion.setText(version);

            viewLoginUser = findViewById(R.id.view_login_user);
            viewServerDataManual = findViewById(R.id.view_server_data_manual);
            viewServerDataFile = findViewById(R.id.view_server_data_file);
            errorLoginview = findViewById(R.id.error_text_view);
            etTitlelogin = findViewById(R.id.title_login_edit_text);

            btQR_a = findViewById(R.id.button_qr_a);
            btAcceptServer_a = findViewById(R.id.button_accept_a);
            btCancelServer_a = findViewById(R.id.button_cancel_a);


            btAccept_b = findViewById(R.id.btn_login_accept_b);
            btCancelLogin_b = findViewById(R.id.btn_login_cancel_b);
            btBackServerData_b = findViewById(R.id.btn_login_server_data_b);
            btnLoginWithFingerprint = findViewById(R.id.btn_login_with_fingerprint);

            buttonAcceptFile_c = findViewById(R.id.button_accept_file_c);
            buttonCancelFile_c = findViewById(R.id.button_cancel_file_c);

            buttonTestApp = findViewById(R.id.button_test_app);
            onlyForReview = findViewById(R.id.only_for_review);

            etHostServer = findViewById(R.id.hostEditText);
            etPort = findViewById(R.id.portEditText);
            etNameServer = findViewById(R.id.nameServerEditText);

            etUser = findViewById(R.id.user_edit_text);
            etPass = findViewById(R.id.pass_edit_text);

            // Pre-fills the user name from the last successful login, which also matters for the
            // fingerprint button's name check.
            etUser.setText(settings.CENTRALITY_USER_NAME.get());


            relativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
            // The listener runs on every layout pass, so the test button's visibility follows the
            // keyboard and the active panel as they change.
            ViewTreeObserver vto = relativeLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    relativeLayout.getWindowVisibleDisplayFrame(rect);
                    int relativeLayoutViewHeight = relativeLayout.getRootView().getHeight();
                    // r.bottom is the position above soft keypad
                    // or device button.
                    // if keypad is shown, the r.bottom is smaller than the relativeLayoutViewHeight,
                    // by at least 15%
                    int heightDiff = relativeLayoutViewHeight - rect.bottom;
                    // Keyboard test: with a root height of 2000 px and a visible bottom of 1600
                    // px, the difference is 400, which is above 300 (15%), so the keyboard counts
                    // as open. The test button and its legend are hidden while the keyboard is
                    // open or the login panel is visible. They reappear only when the login panel
                    // is GONE; any other state leaves them as they are.
                    if (heightDiff > relativeLayoutViewHeight * 0.15 || viewLoginUser.getVisibility() == View.VISIBLE)
                        //Con el teclado o la vista de login visibles se ocultan el botón de prueba y su leyenda
                    {
                        buttonTestApp.setVisibility(View.GONE);
                        onlyForReview.setVisibility(View.GONE);

                    } else if (viewLoginUser.getVisibility() == View.GONE) {
                        buttonTestApp.setVisibility(View.VISIBLE);
                        onlyForReview.setVisibility(View.VISIBLE);

                    }
                }
            });

            //Verificación si se posee la configuración de login y se lanza dialog
            //en caso que no posea los datos de configuración del originSetUp
            if (hasCentralityServerData()) {
                // With complete stored server data, the login panel becomes reachable and the back
                // button is hidden so the user cannot return to server setup. Without it,
                // launchCentralityServerDataDialog fills the manual fields instead.
                connectionDataIn = true;
                // deshabilitar para que no se vuelva al primer paso.
                btBackServerData_b.setVisibility(View.GONE);
            } else
                launchCentralityServerDataDialog();

            // Helper used both here and on the accept button to check whether biometric
            // authentication is available.
            biometric = new BiometricHelper();

            // The fingerprint button appears only when biometrics are available, a saved password
            // is non-empty and the server has enabled biometric access; the biometric check is
            // always evaluated first.
            if (biometric.checkAndAuthenticate(this) && !settings.CENTRALITY_PASSWORD_SAVED.get().equals("") && settings.CENTRALITY_ENABLE_BIOMETRIC_ACCESS.get()) {
                btnLoginWithFingerprint.setVisibility(View.VISIBLE);
            }

            btQR_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sets the wait flag on the application object before scanning;
                    // onActivityResult ignores a scan result unless this flag is still set.
                    setWaitQRCode(true);
                    IntentIntegrator integrator = new IntentIntegrator(LoginActivity.this);
                    // The scanner's result comes back through onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                }
            });

            btCancelServer_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling server setup closes the application instead of going back.
                    getMyApplication().closeApplication(LoginActivity.this);
                }
            });

            btAcceptServer_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks raw lengths and trims afterwards, so a field of only spaces passes
                    // the check but is stored as an empty string.
                    if (etHostServer.getText().length() >= 1 && etPort.getText().length() >= 1 && etNameServer.getText().length() >= 1) {

                        serverHostname = etHostServer.getText().toString().trim();
                        serverPort = etPort.getText().toString().trim();
                        serverDatabase = etNameServer.getText().toString().trim();
                        // Order matters: setServerHostData sets connectionDataIn, viewSetter then
                        // shows the login panel (retryBtn is already false), and
                        // checkCentralityUserAndPassword fills the title and the stored
                        // credentials.
                        setServerHostData(serverHostname, serverPort, serverDatabase);
                        viewSetter();
                        checkCentralityUserAndPassword();
                    } else {
                        // Toast with the fixed Spanish text saying all three fields are required.
                        Toast.makeText(LoginActivity.this, "Los 3 campos son obligatorios.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btBackServerData_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting retryBtn and clearing testMode makes this viewSetter call show the
                    // server-data panel again.
                    retryBtn = true;
                    testMode = false;
                    viewSetter();
                }
            });

            btCancelLogin_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMyApplication().closeApplication(LoginActivity.this);
                }
            });

            btAccept_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records that biometrics are available so the main menu can offer biometric
                    // login; the flag is never set back to false on this path.
                    if (biometric.checkAndAuthenticate(LoginActivity.this))
                        showBiometricLoginInfo = true;
                    verifyCredentials();
                }
            });
            btnLoginWithFingerprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The saved password belongs to the stored user, so a fingerprint login is
                    // refused, with an information dialog, when the typed user name differs from
                    // the stored one in any way.
                    if (!etUser.getText().toString().equals(settings.CENTRALITY_USER_NAME.get())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomRoundAlertDialog);
                        View viewDialog = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_dialog_one_button, null);
                        builder.setTitle(getString(R.string.information_title));
                        builder.setMessage(getString(R.string.dialog_fingerprint_password_user_associated));
                        builder.setCancelable(false);
                        builder.setView(viewDialog);
                        Button acceptButton = viewDialog.findViewById(R.id.btn_accept);
                        AlertDialog dialog = builder.show();
                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // The main-thread executor makes onAuthenticationSucceeded run on the UI
                        // thread, where it fills etPass.
                        executor = ContextCompat.getMainExecutor(LoginActivity.this);
                        biometricPrompt = new BiometricPrompt(LoginActivity.this,
                                executor, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(
                                    BiometricPrompt.AuthenticationResult result) {
                                // Puts the saved password into the field and then follows the
                                // normal credential path. Only success is handled here; failure
                                // and cancel leave the screen unchanged.
                                etPass.setText(settings.CENTRALITY_PASSWORD_SAVED.get());
                                showBiometricLoginInfo = false;
                                verifyCredentials();

                            }
                        });

                        // The biometric library requires negative-button text on a prompt that
                        // does not allow device credentials; this text labels the prompt's cancel
                        // action.
                        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle(getString(R.string.dialog_biometric_login_title))
                                .setDescription(getString(R.string.dialog_biometric_login_description))
                                .setNegativeButtonText(getString(R.string.dialog_biometric_login_cancel_button))
                                .build();

                        biometricPrompt.authenticate(promptInfo);

                    }
                }
            });

            buttonAcceptFile_c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    testMode = false;
                    // Asks for any octet-stream content; the chosen file comes back in
                    // onActivityResult under CRYPTO_LOGIN_FILE_REQUEST_CODE.
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.setType("application/octet-stream");
                    try {
                        startActivityForResult(Intent.createChooser(fileIntent,
                                getString(R.string.file_server_request)), CRYPTO_LOGIN_FILE_REQUEST_CODE);
                    } catch (ActivityNotFoundException anfe) {
                        // Shown when no activity on the device can handle the chooser intent.
                        Toast.makeText(LoginActivity.this, getString(R.string.install_file_manager),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            buttonCancelFile_c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the connection flag before closing, so a later viewSetter call in
                    // this instance would not show the login panel.
                    connectionDataIn = false;
                    getMyApplication().closeApplication(LoginActivity.this);
                }
            });

            buttonTestApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Test mode needs no server data: with testMode set, viewSetter's second
                    // branch shows the login panel, and addTitleURLInLoginView keeps the title
                    // hidden.
                    etTitlelogin.setVisibility(View.GONE);
                    testMode = true;
                    viewSetter();
                }
            });

            verifyPermissions();

            // Copies on ACTION_DOWN and returns false, so the touch event is not consumed and
            // reaches the view's normal handling.
            terminalIdA.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Action is Down
                    setClipboard(LoginActivity.this, terminalIdA.getText().toString());
                }
                return false;
            });

            terminalIdB.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Action is Down
                    setClipboard(LoginActivity.this, terminalIdB.getText().toString());
                }
                return false;
            });

            terminalIdC.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Action is Down
                    setClipboard(LoginActivity.this, terminalIdC.getText().toString());
                }
                return false;
            });

            // Set at the end of onCreate, which still comes before the first onResume calls
            // viewSetter, so the first panel already reflects the build type.
            boolean APP_IS_DEBUGGING = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (APP_IS_DEBUGGING) {
                fileLogin = false;
            } else {
                fileLogin = true;
            }

            ((OsmandApplication) this.getApplicationContext()).setServerCheckTime(false);
        }
    }


    /**
     * Sends the typed credentials down one of two paths. In test mode it checks them locally.
     * Otherwise it shows a progress dialog, hides the login panel and calls obtainDataFromBackend,
     * or posts the no-connection error when there is no network.
     */
    private void verifyCredentials() {
        if (testMode) {
            // The typed user and password must match the fixed test account exactly; a match opens
            // the main menu with no server call, and anything else shows the generic validation
            // error.
            if (etUser.getText().toString().equals("android_app_review") && etPass.getText().toString().equals("REVIEW_PASSWORD_PLACEHOLDER")) {
                loginInTestMode();
            } else {
                errorLoginview.setVisibility(View.VISIBLE);
                errorLoginview.setText(getString(R.string.centrality_login_validate_error));
            }
        } else {
            // The dialog stays up until the worker thread, onPause or onDestroy dismisses it; taps
            // outside cannot close it.
            progressDialog = new ProgressDialog(LoginActivity.this, R.style.GNATMobileFlatThemeProgressBar);
            progressDialog.setTitle(R.string.centrality_login);
            progressDialog.setMessage(getResources().getString(R.string.validating_data_connection));
            progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progressDialog.show();

            // Handler() binds to the looper of the calling thread, which is the UI thread here, so
            // the error runnable later runs on the UI thread even when the worker thread posts it.
            handler = new Handler();
            runShowValidationError = new Runnable() {
                public void run() {
                    viewLoginUser.setVisibility(View.VISIBLE);
                    errorLoginview.setVisibility(View.VISIBLE);
                    // The fixed Spanish prefix is followed by serverLoginError, for example the
                    // prefix plus ": " plus the server's message, or nothing at all when the
                    // suffix is still empty.
                    errorLoginview.setText("Error al validar los datos" + serverLoginError);
                }
            };

            // The login panel stays hidden while the request is running; only
            // runShowValidationError or leaving the activity ends that state.
            viewLoginUser.setVisibility(View.GONE);
            if (GNATUtils.networkAvailable(getApplicationContext()))
                obtainDataFromBackend(settings, etUser, etPass, progressDialog, handler, runShowValidationError
                );
            else {
                // The error suffix is set before the runnable is posted, because the runnable
                // reads it when it runs.
                serverLoginError = ": " + getString(R.string.no_data_connection);
                progressDialog.dismiss();
                handler.post(runShowValidationError);
                Log.i("GNAT Mobile", getString(R.string.no_data_connection));
            }
        }
    }

    /**
     * A single missing permission is enough to start the disclosure-and-request flow. Because &&
     * binds tighter than ||, the SDK 29 check guards only the background-location clause.
     */
    private void verifyPermissions() {
        if (
                !PermissionHelper.isGrantedCameraPermission(this) ||
                        !PermissionHelper.isGrantedLocationPermission(this) ||
                        android.os.Build.VERSION.SDK_INT >= 29 && !PermissionHelper.isGrantedBackgroundLocationPermission(this) ||

                        !PermissionHelper.isGrantedMicrophonePermission(this) ||
                        !PermissionHelper.isGrantedPhonePermission(this) ||
                        !PermissionHelper.isGrantedPostNotificationsPermission(this) ||
                        !PermissionHelper.isGrantedReadMediaAudioPermission(this) ||
                        !PermissionHelper.isGrantedReadMediaImagesPermission(this) ||
                        !PermissionHelper.isGrantedReadMediaVideoPermission(this) ||
                        !PermissionHelper.isGrantedStoragePermission(this)
        ) {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        PermissionHelper.requestPermissionsWithDisclosure(this);
    }

    /**
     * Lets PermissionHelper handle the result first, then looks only at the first grant result to
     * decide whether a follow-up location or background-location dialog is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults);

        // Validar permisos de acuerdo al código de solicitud
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the request for all permissions, if location access is still missing, the
                // location dialog is shown and the flag is set so the fallback below does not show
                // it a second time.
                if (requestCode == PermissionHelper.ALL_PERMISSION_REQUEST_CODE && !PermissionHelper.isGrantedLocationPermission(this, false)) {
                    PermissionHelper.showDialogForLocation(this);
                    locationPermissionDialogRequest = true;
                }

                // After a location request on API 29 or later, a background-location dialog
                // follows if background access is still missing.
                if (requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE &&
                        android.os.Build.VERSION.SDK_INT >= 29 &&
                        !PermissionHelper.isGrantedBackgroundLocationPermission(this, false)) {
                    PermissionHelper.showDialogForBackground(this);
                }
            }
        }

        // This fallback runs for every result, denials included, until the flag has been set once.
        // Only onCreate clears the flag, so after that the fallback is skipped for the rest of the
        // activity's life.
        if (!locationPermissionDialogRequest) {
            if (!PermissionHelper.isGrantedLocationPermission(this, false)) {
                PermissionHelper.showDialogForLocation(this);
            } else if (android.os.Build.VERSION.SDK_INT >= 29 && !PermissionHelper.isGrantedBackgroundLocationPermission(this, false)) {
                PermissionHelper.showDialogForBackground(this);
            }
        }
    }

    /**
     * Casts the application object, which holds the server values, the QR wait flag and the shared
     * managers used throughout this screen.
     */
    private OsmandApplication getMyApplication() {
        return ((OsmandApplication) this.getApplication());
    }

    //Funcion que verifica si posee consigo el hostname, port y database del originSetUp
    private boolean hasCentralityServerData() {

        // Also has a side effect: it overwrites serverHostname, serverPort and serverDatabase with
        // the stored settings on every call, including calls from the worker thread and from
        // onResume.
        OsmandSettings settings = ((OsmandApplication) this.getApplication()).getSettings();

        this.serverHostname = settings.CENTRALITY_URL_SERVICE.get();
        this.serverPort = settings.CENTRALITY_PORT_SERVICE.get();
        this.serverDatabase = settings.CENTRALITY_DB_SERVICE.get();

        // Returns false when any of the three values is null or empty; for example, a stored host
        // and port with an empty database still counts as missing.
        if (
                serverHostname == null || serverHostname.length() <= 0 ||
                        serverPort == null || serverPort.length() <= 0 ||
                        serverDatabase == null || serverDatabase.length() <= 0
        ) {
            return false;
        }

        return true;
    }

    /**
     * Fills the manual server fields. For each value, it uses the application object's value when
     * that is non-empty and trimmed, otherwise keeps the current field value, and shows "" when
     * both are null. It also marks that this setup flow ran.
     */
    private void launchCentralityServerDataDialog() {
        launchCentralityServerDataDialog = true;

        String hostname_from_originSetUp = getMyApplication().getServerHost();

        // For example, an application host of " hostA " sets the field to "hostA"; a null or empty
        // host leaves serverHostname as it was.
        if (!(hostname_from_originSetUp == null) && !getMyApplication().getServerHost().equals(""))
            serverHostname = getMyApplication().getServerHost().trim();

        etHostServer.setText((serverHostname == null) ? "" : serverHostname);

        String port_from_originSetUp = getMyApplication().getServerPort();

        if (!(port_from_originSetUp == null) && !getMyApplication().getServerPort().equals(""))
            serverPort = getMyApplication().getServerPort().trim();

        etPort.setText((serverPort == null) ? "" : serverPort);

        String database_from_originSetUp = getMyApplication().getServerDatabase();

        if (!(database_from_originSetUp == null) && !getMyApplication().getServerDatabase().equals(""))
            serverDatabase = getMyApplication().getServerDatabase().trim();

        etNameServer.setText((serverDatabase == null) ? "" : serverDatabase);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing main menu on the stack, and finish removes the
     * login screen so Back does not return to it.
     */
    private void loginInTestMode() {
        Intent intent = new Intent(this, NewMainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Handles three results: an exit code from any child, a QR scan result, and the chosen setup
     * file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // APP_EXIT_CODE closes the application whatever the request code was.
        if (resultCode == APP_EXIT_CODE) {
            getMyApplication().closeApplication(this);
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scan is used only while the wait flag is set; a cancelled or failed scan
                // just clears the flag.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null && isWaitQRCode()) {
                    Log.i("GNAT Mobile", "Result barcode: content(" + result.getContents() + ") - error_correction(" + result.getErrorCorrectionLevel() +
                            ") - format_name(" + result.getFormatName() + ")");
                    JSONObject json;
                    try {
                        // The QR text must be a JSON object with host, port and database. A
                        // JSONException is only logged, and the wait flag is still cleared
                        // afterwards.
                        json = new JSONObject(result.getContents().toString());
                        serverHostname = GNATUtils.getStringFromJSONObject(json, "host", false);
                        serverPort = GNATUtils.getStringFromJSONObject(json, "port", false);
                        serverDatabase = GNATUtils.getStringFromJSONObject(json, "database", false);
                        Log.i("GNAT Mobile", "serverHostname "+ serverHostname + " - serverPort: " + serverPort + " - serverDatabase: " + serverDatabase);
                        // Only publishes the values and sets connectionDataIn; the onResume that
                        // follows this result calls viewSetter, which moves to the login panel.
                        setServerHostData(serverHostname, serverPort, serverDatabase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setWaitQRCode(false);
                }
            } else {
                setWaitQRCode(false);
            }
        }
        // This is a separate if rather than an else, so the file result is checked regardless of
        // the branches above.
        if (requestCode == CRYPTO_LOGIN_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            fileCheckerAndReader(intent);

        }
    }

    /**
     * Drops the first four characters, the "akey" marker; for example "akeyXYZ" becomes "XYZ".
     * Callers use it only after isFileFirstLineValid has passed, so the line has at least four
     * characters.
     */
    private String removeKeyWordFromFirstLine(String fileLine) {
        return fileLine.substring(4, fileLine.length());
    }

    /**
     * Compares the first four characters with "akey". A shorter line is compared whole and so
     * always fails; for example "ake" returns false.
     */
    private boolean isFileFirstLineValid(String fileLine) {
        String wordToCheck;

        if (fileLine.length() >= 4) {
            wordToCheck = fileLine.substring(0, 4);
        } else {
            wordToCheck = fileLine;
        }
        return wordToCheck.equals("akey"); //Que la primera linea diga "akey" que significa archivo key.
    }

    /**
     * Decodes the Base64 text, wraps the bytes as an X.509 SubjectPublicKeyInfo spec and asks an
     * RSA KeyFactory to build the key. A malformed spec throws InvalidKeySpecException.
     */
    private static PublicKey stringToPublicKey(final String base64PublicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {

        /* function used to convert a string to Java PublicKey Object */
        final byte decodedKey[] = Base64.decode(base64PublicKey, Base64.DEFAULT);

        X509EncodedKeySpec x509publicKey = new X509EncodedKeySpec(decodedKey);
        KeyFactory kf = KeyFactory.getInstance(CRYPTO_METHOD);

        return kf.generatePublic(x509publicKey);
    }

    public boolean isJSONServerSetupFileValid(String centralityJsonString) { // Retorna si el String en formato JSON
        // es valido como objeto o arreglo de elementos JSON.
        try {
            // Tries an object first and then an array, logging each failure; for example "[1]"
            // fails as an object, passes as an array and returns true.
            JSONObject json = new JSONObject(centralityJsonString);
        } catch (JSONException ex) {
            ex.printStackTrace();
            try {
                JSONArray jsonArray = new JSONArray(centralityJsonString);
            } catch (JSONException ex1) {
                ex1.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the text is an object with non-empty host, port and database; the
     * values then go to the application object. A missing key makes getString throw, which gives
     * false.
     */
    public boolean readJSONServerSetupFile(String configServerData) {
        boolean result = false;
        try {
            JSONObject json = new JSONObject(configServerData);
            String serverHostname = json.getString("host");
            String serverPort = json.getString("port");
            String serverDatabase = json.getString("database");
            // The local variables hide the fields of the same names, so only the application
            // object receives these values. getString also turns numbers into text, so a port of
            // 5432 arrives as "5432".
            if (!(serverHostname == null || serverPort == null || serverDatabase == null) && (!serverHostname.equals("") && !serverPort.equals("") && !serverDatabase.equals(""))) {
                setServerHostData(serverHostname, serverPort, serverDatabase);
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Dismisses a dialog that is still showing so it does not outlive the activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Copies the application object's server values into the fields. Then, only when the stored
     * user or password is empty, sets the login title and puts the stored credentials into the
     * input fields.
     */
    private void checkCentralityUserAndPassword() {
        OsmandSettings settings = ((OsmandApplication) this.getApplication()).getSettings();
        String usr_name = settings.CENTRALITY_USER_NAME.get();

        String pwd = settings.CENTRALITY_PASSWORD.get();

        this.serverHostname = getMyApplication().getServerHost();
        this.serverDatabase = getMyApplication().getServerDatabase();
        this.serverPort = getMyApplication().getServerPort();

        // When both credentials are stored, nothing on the login panel is changed here.
        if (usr_name.equals("") || pwd.equals("")) {
            if (hasCentralityServerData())
                etTitlelogin.setText(settings.CENTRALITY_URL_SERVICE.get() + "/" + settings.CENTRALITY_DB_SERVICE.get());
            else
                etTitlelogin.setText(this.serverHostname + "/" + this.serverDatabase);

            addTitleURLInLoginView();

            // One of the two values is empty on this path, so at least one field is cleared.
            etUser.setText(usr_name);
            etPass.setText(pwd);
        }
    }

    /**
     * Takes its dialog, handler and runnable as arguments so onResume can call it too; those
     * values are null unless verifyCredentials ran earlier in this instance. Any JSONException
     * after the success check skips the rest of the processing and posts the validation error.
     */
    private void obtainDataFromBackend(OsmandSettings settings, EditText etUser, EditText etPass, ProgressDialog progressDialog, Handler handler, Runnable runShowValidationError) {

        // In restart-login mode, the password field is refilled on the calling thread from a
        // separately saved value before the worker reads it.
        if (settings.CENTRALITY_USE_RESTART_LOGIN.get()) {
            etPass.setText(settings.CENTRALITY_USE_RESTART_LOGIN_SAVE_PASSWORD.get());
        }

        // All network and database work runs on this thread; its UI changes go through
        // handler.post or runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // The form sends the device ANDROID_ID as the terminal identifier, a stateless
                // flag, the typed user and password, and the login action.
                List<BasicNameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("terminal_identifier", Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID)));
                parameters.add(new BasicNameValuePair("stateless", "1"));
                parameters.add(new BasicNameValuePair("usrname", etUser.getText().toString()));
                parameters.add(new BasicNameValuePair("usrpwd", etPass.getText().toString()));
                parameters.add(new BasicNameValuePair("action", "login"));

                String url;

                // Stored settings build the URL when they are complete; otherwise the values held
                // by the application object (from QR, manual entry or file) are used and also
                // copied into the fields.
                if (hasCentralityServerData()) {
                    url = GNATUtils.getServiceURL(settings);
                } else {
                    serverHostname = getMyApplication().getServerHost();
                    serverDatabase = getMyApplication().getServerDatabase();
                    serverPort = getMyApplication().getServerPort();
                    url = GNATUtils.getServiceURL(settings, serverHostname, serverPort, serverDatabase);
                }
                // JSONManager receives a secondary URL built from the alternative host settings
                // along with the main one.
                String altUrl = GNATUtils.getAltServiceURL(settings);

                //Obtiene el JSON Object de la respuesta del servidor
                JSONObject jsonObject = JSONManager.syncJSONWithURL(getApplicationContext(), url, altUrl, parameters, false);

                // Timestamp taken right after the response, whether or not the request succeeded.
                timeAtFinishLogin = SystemClock.elapsedRealtime();

                //verdadero si cambiaron los datos del servidor y hay que reiniciar la aplicación
                boolean restartNeeded = false;

                try {
                    // Reset for every response, so a message or logout request from an earlier
                    // attempt does not carry over.
                    forceLogout = false;
                    showMessage = "";

                    ((OsmandApplication) getApplicationContext()).setServerCheckTime(true);

                    //Si no hay respuesta o no fue exitosa, se muestra el error y el usuario debe reintentarlo
                    if ((jsonObject == null) || (!jsonObject.getBoolean("success") == true)) {
                        // A null response gives the could-not-connect text; success false gives
                        // the server's msg with its HTML removed, so "<b>Bad</b>" becomes ": Bad".
                        // The method then dismisses the dialog, shows the error and returns
                        // without saving anything. A response without a success key throws and
                        // ends up in the JSONException handler.
                        if ((jsonObject != null) && (!jsonObject.getBoolean("success") == true)) {
                            serverLoginError = ": " + Html.fromHtml(jsonObject.getString("msg")).toString();
                        } else {
                            serverLoginError = ": " + getString(R.string.could_not_connect_to_server);
                        }
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if ( handler != null)
                            handler.post(runShowValidationError);
                        return;
                    }

                    // Credentials are stored only after a successful response; checkIfSessionOn
                    // and onResume later treat their presence as an active session.
                    settings.CENTRALITY_USER_NAME.set(etUser.getText().toString());
                    settings.CENTRALITY_PASSWORD.set(etPass.getText().toString());

                    // Defaults the voice provider to "es" only when none is set yet.
                    if(settings.VOICE_PROVIDER.get() == null || settings.VOICE_PROVIDER.get().equals("")){
                        settings.VOICE_PROVIDER.set("es");
                    }

                    // This inner try catches only the database helper's exception; a JSONException
                    // from any step below goes to the outer handler, which skips the main menu and
                    // shows the validation error.
                    try {
                        // If getting the helper fails, all data processing is skipped, but the
                        // message, restart and logout handling after the inner try still runs.
                        GNATDbHelper gnat_db_helper = GNATDbHelper.getInstance();
                        JSONObject jsonData = jsonObject.getJSONObject("data");

                        // Every key follows the same pattern: it is used only when present and not
                        // JSON null, and most keys are written only when they differ from the
                        // stored value.
                        if(jsonData.has("continue_sync") && !jsonData.isNull("continue_sync")) {
                            if (settings.CENTRALITY_CONTINUE_SYNC.get() != jsonData.getBoolean("continue_sync"))
                                settings.CENTRALITY_CONTINUE_SYNC.set(jsonData.getBoolean("continue_sync"));
                        }

                        //Si el objeto 'sync_on_save_task' existe en el json, guardo su valor.
                        if(jsonData.has("sync_on_save_task") && !jsonData.isNull("sync_on_save_task"))
                            settings.CENTRALITY_SYNC_ON_SAVE_TASK.set(jsonData.getBoolean("sync_on_save_task"));

                        //si el objeto 'sync_tables_on_login' existe se guarda en la variable de entorno.
                        if(jsonData.has("sync_tables_on_login") && !jsonData.isNull("sync_tables_on_login"))
                            settings.CENTRALITY_SYNC_TABLES_ON_LOGIN.set(jsonData.getBoolean("sync_tables_on_login"));

                        if(jsonData.has("gps_always_enable") && !jsonData.isNull("gps_always_enable")) {
                            settings.CENTRALITY_GPS_ALWAYS_ENABLE.set(jsonData.getBoolean("gps_always_enable"));
                        }

                        if (jsonData.has("wfm_version") && !jsonData.isNull("wfm_version"))
                            settings.CENTRALITY_WFM_VERSION.set(jsonData.getInt("wfm_version"));

                        // Also stored in settings, where goToMainMenu reads it to refuse
                        // navigation while a logout is pending.
                        if (jsonData.has("force_logout") && !jsonData.isNull("force_logout")) {
                            forceLogout = jsonData.getBoolean("force_logout");
                            settings.CENTRALITY_FORCE_LOGOUT.set(forceLogout);
                        }

                        // A non-empty message is shown in a dialog before anything else happens,
                        // and it stops the automatic jump to the main menu below.
                        if(jsonData.has("show_message") && !jsonData.isNull("show_message")) {
                            showMessage = jsonData.getString("show_message");
                        }

                        if(jsonData.has("need_change_password") && !jsonData.isNull("need_change_password")) {
                            settings.CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE.set(jsonData.getString("need_change_password"));
                        }

                        // Device configuration block. Each setting is copied only when its key is
                        // present; anything it leaves out keeps its old stored value, except the
                        // three server values, which fall back to the typed ones when the setup
                        // flow ran.
                        if (jsonData.has("configuration") && !jsonData.isNull("configuration")){

                            JSONObject configurationJSON = jsonData.getJSONObject("configuration");

                            if(configurationJSON.has("display_name") && !configurationJSON.isNull("display_name")) {
                                if (!settings.CENTRALITY_TERMINAL_DISPLAY_NAME.get().equals(configurationJSON.getString("display_name")))
                                     settings.CENTRALITY_TERMINAL_DISPLAY_NAME.set(configurationJSON.getString("display_name"));
                            }

                            if(configurationJSON.has("time_to_sync") && !configurationJSON.isNull("time_to_sync")) {
                                if (settings.CENTRALITY_SYNC_TIME.get() != configurationJSON.getInt("time_to_sync"))
                                    settings.CENTRALITY_SYNC_TIME.set(configurationJSON.getInt("time_to_sync"));
                            }

                            if(configurationJSON.has("read_timeout") && !configurationJSON.isNull("read_timeout")) {
                                if (settings.CENTRALITY_READ_TIMEOUT.get() != configurationJSON.getInt("read_timeout"))
                                    settings.CENTRALITY_READ_TIMEOUT.set(configurationJSON.getInt("read_timeout"));
                            }

                            if(configurationJSON.has("connection_timeout") && !configurationJSON.isNull("connection_timeout")) {
                                if (settings.CENTRALITY_CONNECT_TIMEOUT.get() != configurationJSON.getInt("connection_timeout"))
                                    settings.CENTRALITY_CONNECT_TIMEOUT.set(configurationJSON.getInt("connection_timeout"));
                            }

                            if(configurationJSON.has("download_file_read_timeout") && !configurationJSON.isNull("download_file_read_timeout")) {
                                if (settings.CENTRALITY_DOWNLOAD_FILE_READ_TIMEOUT.get() != configurationJSON.getInt("download_file_read_timeout"))
                                    settings.CENTRALITY_DOWNLOAD_FILE_READ_TIMEOUT.set(configurationJSON.getInt("download_file_read_timeout"));
                            }

                            if(configurationJSON.has("dt_read_timeout") && !configurationJSON.isNull("dt_read_timeout")) {
                                if (settings.CENTRALITY_READ_TIMEOUT_DT.get() != configurationJSON.getInt("dt_read_timeout"))
                                    settings.CENTRALITY_READ_TIMEOUT_DT.set(configurationJSON.getInt("dt_read_timeout"));
                            }

                            if(configurationJSON.has("email_soporte") && !configurationJSON.isNull("email_soporte")) {
                                if (!settings.CENTRALITY_EMAIL_SOPORTE.get().equals(configurationJSON.getString("email_soporte")))
                                    settings.CENTRALITY_EMAIL_SOPORTE.set(configurationJSON.getString("email_soporte"));
                            }

                            if(configurationJSON.has("home_html") && !configurationJSON.isNull("home_html")) {
                                if (!settings.CENTRALITY_HOME_HTML.get().equals(configurationJSON.getString("home_html")))
                                    settings.CENTRALITY_HOME_HTML.set(configurationJSON.getString("home_html"));
                            }

                            if(configurationJSON.has("route_task_address_font_size") && !configurationJSON.isNull("route_task_address_font_size")) {
                                if (settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_SIZE.get() != configurationJSON.getInt("route_task_address_font_size"))
                                    settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_SIZE.set(configurationJSON.getInt("route_task_address_font_size"));
                            }

                            if(configurationJSON.has("route_task_address_font_color") && !configurationJSON.isNull("route_task_address_font_color")) {
                                if (!settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_COLOR.get().equals(configurationJSON.getString("route_task_address_font_color")))
                                    settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_COLOR.set(configurationJSON.getString("route_task_address_font_color"));
                            }

                            if(configurationJSON.has("route_task_title_font_size") && !configurationJSON.isNull("route_task_title_font_size")) {
                                if (settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_SIZE.get() != configurationJSON.getInt("route_task_title_font_size"))
                                    settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_SIZE.set(configurationJSON.getInt("route_task_title_font_size"));
                            }

                            if(configurationJSON.has("route_task_title_font_color") && !configurationJSON.isNull("route_task_title_font_color")) {
                                if (!settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_COLOR.get().equals(configurationJSON.getString("route_task_title_font_color")))
                                    settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_COLOR.set(configurationJSON.getString("route_task_title_font_color"));
                            }

                            // Shift options are parsed in their own method, which handles its own
                            // JSON errors, so a bad shift block does not abort the login.
                            if (configurationJSON.has("shift_configuration") && !configurationJSON.isNull("shift_configuration")){

                                JSONObject shiftConfigurationJSON = configurationJSON.getJSONObject("shift_configuration");
                                setShiftConfiguration(settings, shiftConfigurationJSON);

                            }

                            if (configurationJSON.has("search_page") && !configurationJSON.isNull("search_page")){
                                if (!settings.CENTRALITY_SEARCH_PAGE.get().equals(configurationJSON.getString("search_page")))
                                    settings.CENTRALITY_SEARCH_PAGE.set(configurationJSON.getString("search_page"));
                            }

                            if (configurationJSON.has("notification_history_page") && !configurationJSON.isNull("notification_history_page")){
                                if (!settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get().equals(configurationJSON.getString("notification_history_page")))
                                    settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.set(configurationJSON.getString("notification_history_page"));
                            }

                            if (configurationJSON.has("synchronizing_interval") && !configurationJSON.isNull("synchronizing_interval")){
                                if (settings.CENTRALITY_SYNCHRONIZING_INTERVAL.get() != configurationJSON.getInt("synchronizing_interval"))
                                    settings.CENTRALITY_SYNCHRONIZING_INTERVAL.set(configurationJSON.getInt("synchronizing_interval"));
                            }

                            // The stored host is replaced when the server sends a different one. A
                            // restart is requested only when serverHostname is null at this point;
                            // the field holds whatever hasCentralityServerData or the else branch
                            // above last put in it.
                            if (configurationJSON.has("server_hostname") && !configurationJSON.isNull("server_hostname")){

                                    if (!settings.CENTRALITY_URL_SERVICE.get().equals(configurationJSON.getString("server_hostname"))) {
                                    settings.CENTRALITY_URL_SERVICE.set(configurationJSON.getString("server_hostname"));

                                        if (serverHostname == null)
                                            restartNeeded = true;
                                }
                            }
                            else {
                                // The server sent no host, but the setup flow ran on this screen,
                                // so the typed or scanned host is saved as the stored host.
                                if (launchCentralityServerDataDialog)
                                    settings.CENTRALITY_URL_SERVICE.set(serverHostname);
                            }

                            if (configurationJSON.has("server_port") && !configurationJSON.isNull("server_port")) {

                                // The port is compared as text: a server value of 8080 becomes
                                // "8080" and is written only when it differs from the stored
                                // string.
                                if (!(configurationJSON.getInt("server_port") + "").equals(settings.CENTRALITY_PORT_SERVICE.get())) {

                                    settings.CENTRALITY_PORT_SERVICE.set(configurationJSON.getInt("server_port") + "");

                                    if (serverPort == null)
                                        restartNeeded = true;
                                }
                            } else {
                                if (launchCentralityServerDataDialog)
                                    settings.CENTRALITY_PORT_SERVICE.set(serverPort);
                            }



                            if (configurationJSON.has("alt_server_hostname") && !configurationJSON.isNull("alt_server_hostname")){
                                if (!settings.CENTRALITY_ALT_URL_SERVICE.get().equals(configurationJSON.getString("alt_server_hostname")))
                                    settings.CENTRALITY_ALT_URL_SERVICE.set(configurationJSON.getString("alt_server_hostname"));
                            }

                            if (configurationJSON.has("alt_server_port") && !configurationJSON.isNull("alt_server_port")){
                                if (!settings.CENTRALITY_ALT_PORT_SERVICE.get().equals(configurationJSON.getString("alt_server_port")))
                                    settings.CENTRALITY_ALT_PORT_SERVICE.set(configurationJSON.getString("alt_server_port"));
                            }

                            if (configurationJSON.has("database") && !configurationJSON.isNull("database")) {
                                if (!settings.CENTRALITY_DB_SERVICE.get().equals(configurationJSON.getString("database"))) {
                                    settings.CENTRALITY_DB_SERVICE.set(configurationJSON.getString("database"));
                                    if (serverDatabase == null)
                                        restartNeeded = true;
                                }
                            } else {
                                if (launchCentralityServerDataDialog) {
                                    settings.CENTRALITY_DB_SERVICE.set(serverDatabase);
                                }
                            }

                            // Enabling biometric access copies the current password into the
                            // saved-password slot, and disabling clears it; onCreate checks that
                            // slot before showing the fingerprint button.
                            if (configurationJSON.has("enable_biometric_access") && !configurationJSON.isNull("enable_biometric_access")){
                                if (settings.CENTRALITY_ENABLE_BIOMETRIC_ACCESS.get() != configurationJSON.getBoolean("enable_biometric_access"))
                                    settings.CENTRALITY_ENABLE_BIOMETRIC_ACCESS.set(configurationJSON.getBoolean("enable_biometric_access"));
                                if (configurationJSON.getBoolean("enable_biometric_access"))
                                    settings.CENTRALITY_PASSWORD_SAVED.set(settings.CENTRALITY_PASSWORD.get());
                                else settings.CENTRALITY_PASSWORD_SAVED.set("");
                            }

                            if (configurationJSON.has("stop_task_force_reason") && !configurationJSON.isNull("stop_task_force_reason")){
                                if (settings.CENTRALITY_STOP_TASK_FORCE_REASON.get() != configurationJSON.getBoolean("stop_task_force_reason"))
                                    settings.CENTRALITY_STOP_TASK_FORCE_REASON.set(configurationJSON.getBoolean("stop_task_force_reason"));
                            }

                            if (configurationJSON.has("task_accepted_with_restriction") && !configurationJSON.isNull("task_accepted_with_restriction")){
                                if (settings.CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.get() != configurationJSON.getBoolean("task_accepted_with_restriction"))
                                    settings.CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.set(configurationJSON.getBoolean("task_accepted_with_restriction"));
                            }

                            if (configurationJSON.has("allow_search_in_card_view") && !configurationJSON.isNull("allow_search_in_card_view")){
                                if (settings.CENTRALITY_ALLOW_SEARCH_IN_CARD_VIEW.get() != configurationJSON.getBoolean("allow_search_in_card_view"))
                                    settings.CENTRALITY_ALLOW_SEARCH_IN_CARD_VIEW.set(configurationJSON.getBoolean("allow_search_in_card_view"));
                            }

                            if (configurationJSON.has("enable_started_task_digest_in_card_view") && !configurationJSON.isNull("enable_started_task_digest_in_card_view")){
                                if (settings.CENTRALITY_ENABLE_STARTED_TASK_DIGEST_IN_CARD_VIEW.get() != configurationJSON.getBoolean("enable_started_task_digest_in_card_view"))
                                    settings.CENTRALITY_ENABLE_STARTED_TASK_DIGEST_IN_CARD_VIEW.set(configurationJSON.getBoolean("enable_started_task_digest_in_card_view"));
                            }

                            if (configurationJSON.has("vectorial_map_max_zoom") && !configurationJSON.isNull("vectorial_map_max_zoom")){
                                if (settings.VECTORIAL_MAP_MAX_ZOOM.get() != configurationJSON.getInt("vectorial_map_max_zoom"))
                                    settings.VECTORIAL_MAP_MAX_ZOOM.set(configurationJSON.getInt("vectorial_map_max_zoom"));
                            }

                            if (configurationJSON.has("prev_time_allowed_show_tasks") && !configurationJSON.isNull("prev_time_allowed_show_tasks")){
                                if (settings.PREV_TIME_ALLOWED_SHOW_TASKS.get() != configurationJSON.getInt("prev_time_allowed_show_tasks"))
                                    settings.PREV_TIME_ALLOWED_SHOW_TASKS.set(configurationJSON.getInt("prev_time_allowed_show_tasks"));
                            }

                            if (configurationJSON.has("max_time_without_sync_tables") && !configurationJSON.isNull("max_time_without_sync_tables")){
                                settings.MAX_TIME_WITHOUT_SYNC_TABLES.set(configurationJSON.getInt("max_time_without_sync_tables"));
                            }

                            if (configurationJSON.has("package_to_send_size_limit") && !configurationJSON.isNull("package_to_send_size_limit")){
                                settings.PACKAGE_TO_SEND_SIZE_LIMIT.set(configurationJSON.getInt("package_to_send_size_limit"));
                            }

                            if (configurationJSON.has("allow_cancel_dt_synchronization") && !configurationJSON.isNull("allow_cancel_dt_synchronization")){
                                if (settings.CENTRALITY_ALLOW_CANCEL_DT_SYNCHRONIZATION.get() != configurationJSON.getBoolean("allow_cancel_dt_synchronization"))
                                    settings.CENTRALITY_ALLOW_CANCEL_DT_SYNCHRONIZATION.set(configurationJSON.getBoolean("allow_cancel_dt_synchronization"));
                            }

                            // A new cursor window size makes the application re-initialize its
                            // size variable and reapply its CursorWindowFixer setting straight
                            // away.
                            if (configurationJSON.has("cursor_windows_size") && !configurationJSON.isNull("cursor_windows_size")){
                                if (settings.CENTRALITY_CURSOR_WINDOWS_SIZE.get() != configurationJSON.getInt("cursor_windows_size")) {
                                    settings.CENTRALITY_CURSOR_WINDOWS_SIZE.set(configurationJSON.getInt("cursor_windows_size"));
                                    ((OsmandApplication) LoginActivity.this.getApplicationContext()).initializeCursorWindowSizeVariable();
                                    OsmandApplication.CursorWindowFixer.fix();
                                }
                            }

                            // The text value is mapped to an inbox sort constant by
                            // configDefaultTaskOrder.
                            if (configurationJSON.has("default_task_order") && !configurationJSON.isNull("default_task_order"))
                                configDefaultTaskOrder(configurationJSON.getString("default_task_order"));

                            if (configurationJSON.has("sync_on_save_task") && !configurationJSON.isNull("sync_on_save_task"))
                                settings.CENTRALITY_SYNC_ON_SAVE_TASK.set(configurationJSON.getBoolean("sync_on_save_task"));

                            if (configurationJSON.has("quantity_viewport_tiles") && !configurationJSON.isNull("quantity_viewport_tiles"))
                                settings.CENTRALITY_QUANTITY_VIEWPORT_TILES.set(configurationJSON.getInt("quantity_viewport_tiles"));


                            // This update block sits inside the configuration block, so it is read
                            // only when configuration is present; all three of its keys are
                            // required, and a missing one throws into the outer JSON handler.
                            if (jsonData.has("google_play_update") && !jsonData.isNull("google_play_update")) {
                                JSONObject playUpdateJSON = jsonData.getJSONObject("google_play_update");

                                String new_package = playUpdateJSON.getString("new_package");
                                if (!new_package.equals(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.get()))
                                    settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.set(new_package);
                                String old_package = playUpdateJSON.getString("old_package");
                                if (!old_package.equals(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE.get()))
                                    settings.CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE.set(old_package);
                                String invalid_message = playUpdateJSON.getString("invalid_message");
                                if (!invalid_message.equals(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_INVALID_MESSAGE.get()))
                                    settings.CENTRALITY_GOOGLE_PLAY_UPDATE_INVALID_MESSAGE.set(invalid_message);
                            }
                        }

                        //si el servidor pidió desloguear, no se procesa el resto de los datos
                        if (!forceLogout) {

                            // Everything from here to the main-menu launch runs only when the
                            // server did not ask for a logout, so none of it is updated on a
                            // forced logout.
                            if (jsonData.has("can_configure") && !jsonData.isNull("can_configure"))
                                if (settings.CENTRALITY_CAN_CONFIGURE.get() != jsonData.getBoolean("can_configure"))
                                    settings.CENTRALITY_CAN_CONFIGURE.set(jsonData.getBoolean("can_configure"));

                            if (jsonData.has("allows_work_order") && !jsonData.isNull("allows_work_order"))
                                if (settings.ALLOWS_EXECUTION_WORK_ORDER.get() != jsonData.getBoolean("allows_work_order"))
                                    settings.ALLOWS_EXECUTION_WORK_ORDER.set(jsonData.getBoolean("allows_work_order"));

                            // Stored as a global variable through the application's manager for
                            // use outside the settings object.
                            if (jsonData.has("user_display_name") && !jsonData.isNull("user_display_name"))
                                getMyApplication().getGlobalVariablesManager().
                                        insert(new GlobalVariable("user_display_name", jsonData.getString("user_display_name"), false));

                            // The server's terminal id is kept under the key gv.terminal_id.
                            if (jsonData.has("terminal_id") && !jsonData.isNull("terminal_id"))
                                getMyApplication().getGlobalVariablesManager().
                                        insert(new GlobalVariable("gv.terminal_id", jsonData.getString("terminal_id"), false));

                            // When the key is missing or null, the setting is set to null instead
                            // of keeping its old value.
                            if (jsonData.has("allows_offline_searches") && !jsonData.isNull("allows_offline_searches")){
                                String search_type = settings.CENTRALITY_ALLOWS_OFFLINE_SEARCHES.get();
                                String new_type = jsonData.getString("allows_offline_searches");

                                if(search_type != new_type)
                                    settings.CENTRALITY_ALLOWS_OFFLINE_SEARCHES.set(new_type);
                            }else {
                                settings.CENTRALITY_ALLOWS_OFFLINE_SEARCHES.set(null);
                            }


                            // One writable database reference is shared by both transactions below
                            // and released once after them.
                            SQLiteDatabase transactionDb = gnat_db_helper.getWritableDatabase();
                            CrewMemberManager crewMemberManager = getMyApplication().getCrewMemberManager();

                            if (jsonData.has("crew_members") && !jsonData.isNull("crew_members"))
                                crewMemberManager.replaceAllCrewMembersFromJSONObject(jsonData.getJSONArray("crew_members"));
                            if (jsonData.has("translations") && !jsonData.isNull("translations")) {
                                TranslationManager translationManager = new TranslationManager(getApplicationContext());

                                // If anything in the loop throws, the finally block ends the
                                // transaction without marking it successful, so SQLite rolls the
                                // inserted translations back.
                                transactionDb = GNATDbHelper.beginTransaction(transactionDb, "loginTerminal() - translations");

                                try {
                                    JSONArray translationsJSON = jsonData.getJSONArray("translations");
                                    for (int i = 0; i < translationsJSON.length(); i++) {
                                        translationManager.insert(new Translation(
                                                translationsJSON.getJSONObject(i).getString("name"),
                                                translationsJSON.getJSONObject(i).getString("label")
                                        ));
                                    }
                                    // True only for a non-empty array; this flag is passed to the
                                    // main menu.
                                    hasTranslations = (translationsJSON.length() > 0);
                                    transactionDb.setTransactionSuccessful();
                                } finally {
                                    transactionDb.endTransaction();
                                }
                            }

                            if (jsonData.has("webmap_layers") && !jsonData.isNull("webmap_layers")) {
                                CentralityMapLayerManager centrality_map_layer_manager = new CentralityMapLayerManager(getApplicationContext());
                                transactionDb = GNATDbHelper.beginTransaction(transactionDb, "checkCentralityUserAndPassword");
                                try {
                                    // The old layers are deleted inside the same transaction as
                                    // the new inserts, so a failure rolls back to the previous
                                    // layer set instead of leaving none.
                                    centrality_map_layer_manager.deleteAllLayers();
                                    JSONArray jsonArray = jsonData.getJSONArray("webmap_layers");
                                    Log.i("GNAT Mobile", "webmap_layers - LoginActivity: " + jsonArray.toString());
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject layerJSON = jsonArray.getJSONObject(i);

                                        String name = GNATUtils.getStringFromJSONObject(layerJSON, "name", true);
                                        String display_name = GNATUtils.getStringFromJSONObject(layerJSON, "display_name", true);
                                        String url_template = GNATUtils.getStringFromJSONObject(layerJSON, "url_template", true);

                                        // Templates arrive relative and are prefixed with the
                                        // server base URL; a null template stays null.
                                        if (url_template != null)
                                            url_template = GNATUtils.getURLServerBase(settings) + url_template;

                                        String ext = GNATUtils.getStringFromJSONObject(layerJSON, "ext", true);

                                        int min_zoom = layerJSON.getInt("min_zoom");
                                        int max_zoom = layerJSON.getInt("max_zoom");
                                        // Without an explicit z_order, the array index is used, so
                                        // layers keep the order in which the server listed them.
                                        int z_order = (layerJSON.has("z_order") && !layerJSON.isNull("z_order")) ? layerJSON.getInt("z_order") : i;

                                        boolean is_base_map = GNATUtils.getBooleanFromJSONObject(layerJSON, "is_base_map", false);
                                        boolean is_active = GNATUtils.getBooleanFromJSONObject(layerJSON, "is_active", false);

                                        CentralityMapLayer centrality_map_layer = new CentralityMapLayer(
                                                name,
                                                display_name,
                                                url_template,
                                                ext,
                                                min_zoom,
                                                max_zoom,
                                                z_order,
                                                is_base_map,
                                                is_active);

                                        centrality_map_layer_manager.insert(centrality_map_layer);
                                    }
                                    transactionDb.setTransactionSuccessful();
                                } finally {
                                    transactionDb.endTransaction();
                                }
                            }
                            // Releases the reference from getWritableDatabase whether or not any
                            // transaction ran.
                            transactionDb.releaseReference();

                            TaskJSONParser taskJSONParser = ((OsmandApplication) LoginActivity.this.getApplicationContext()).getTaskJSONParser();
                            try {
                                // A full send-and-receive sync runs before the main menu opens; a
                                // JSON error here is only logged.
                                taskJSONParser.sync("send_and_receive_news", LoginActivity.this, false, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // An empty message also sets the flag telling the map screens to
                            // reload their layers.
                            if ("".equals(showMessage)) { //si no hay mensaje, dejo que pase al main menu
                                settings.CENTRALITY_NEED_TO_RELOAD_MAPS.set(true);

                                //lanzo el main menu
                                goToMainMenu();
                            }
                        }
                    }

                    catch (GNATDbHelper.GNATDbHelperException e) {
                        e.printStackTrace();
                    }

                    // The message and logout flag are copied into final locals for the UI
                    // runnable. On accept, the dialog either runs the logout or clears the message
                    // and opens the main menu.
                    if (showMessage != null && !showMessage.equals("")) {
                        final String finalShowMessage = showMessage;
                        final boolean finalForceLogout = forceLogout;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomRoundAlertDialog);
                                View viewDialog = LayoutInflater.from(LoginActivity.this).inflate(R.layout.activity_dialog_one_button, null);
                                builder.setView(viewDialog);
                                builder.setTitle(R.string.server_message);
                                builder.setMessage(finalShowMessage);
                                builder.setCancelable(false);
                                Button acceptButton = viewDialog.findViewById(R.id.btn_accept);
                                AlertDialog dialog = builder.show();
                                acceptButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        if (finalForceLogout)
                                            forceLogout(false);
                                        else {
                                            showMessage = "";
                                            goToMainMenu();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // Exactly one follow-up happens: a restart dialog when server values changed,
                    // a logout when the server asked for one, or else the sync service is started.
                    if (restartNeeded) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomRoundAlertDialog);
                                View viewDialog = LayoutInflater.from(LoginActivity.this).inflate(R.layout.activity_dialog_one_button, null);
                                builder.setView(viewDialog);
                                builder.setTitle(R.string.centrality_login);
                                builder.setMessage("Los datos del servidor han cambiaron. Por lo tanto la aplicación se reiniciará.");
                                Button acceptButton = viewDialog.findViewById(R.id.btn_accept);
                                AlertDialog dialog = builder.show();
                                acceptButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog.dismiss();
                                        forceLogout(true);
                                    }
                                });
                            }
                        });
                    } else if (forceLogout) {
                        //con mensaje del servidor, el deslogueo lo hace el botón del diálogo
                        if ((showMessage == null) || showMessage.equals(""))
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Logout without a message happens immediately; with a
                                    // message, the dialog's button does the logout instead.
                                    forceLogout(false);
                                }
                            });
                    }
                    else GNATUtils.startSyncService(getMyApplication());


                }catch (JSONException e) {
                    // A malformed response is only logged, then the same validation error as a
                    // failed login is posted.
                    e.printStackTrace();
                    handler.post(runShowValidationError);
                }

                // Runs after every path except the early return for a failed response, which
                // dismissed the dialog itself.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }).start();

        // Runs on the calling thread right after the worker starts, without waiting for the
        // response: the restart flag is cleared and the main menu opens at once.
        if (settings.CENTRALITY_USE_RESTART_LOGIN.get()) { //se baja el flag de reinicio de login y se pasa al main menu
            settings.CENTRALITY_USE_RESTART_LOGIN.set(false);
            Intent intent = new Intent(this, NewMainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Saves shift options as pipe-joined strings; a JSON error inside is logged and leaves the
     * rest of the login unaffected.
     */
    private void setShiftConfiguration(OsmandSettings settings, JSONObject shiftConfigurationJSON) {
        try {
            if (shiftConfigurationJSON.has("start_mode") &&  !shiftConfigurationJSON.isNull("start_mode")) {
                String actual_start_mode = settings.SHIFT_START_MODE.get();
                String new_start_mode = shiftConfigurationJSON.getString("start_mode");
                if (!actual_start_mode.equals(new_start_mode)){
                    settings.SHIFT_START_MODE.set(new_start_mode);
                }

            }

            // Hour values are read as doubles, so [8, 4.5] is stored as "8.0|4.5"; an empty array
            // stores "".
            if (shiftConfigurationJSON.has("additional_hours_values") && !shiftConfigurationJSON.isNull("additional_hours_values")){
                JSONArray hours_values = shiftConfigurationJSON.getJSONArray("additional_hours_values");
                StringBuilder shift_durations = new StringBuilder();
                for (int j=0; j < hours_values.length(); j++) {
                    // The separator goes only between elements, never after the last one.
                    shift_durations.append(hours_values.getDouble(j));
                    if (j < hours_values.length()-1)
                        shift_durations.append("|");
                }
                settings.ADDITIONAL_SHIFT_DURATIONS.set(shift_durations.toString());
            }

            // Reason texts are joined the same way; for example ["Lunch","Break"] becomes
            // "Lunch|Break".
            if(shiftConfigurationJSON.has("suspension_reasons") && !shiftConfigurationJSON.isNull("suspension_reasons")) {

                JSONArray reasons = shiftConfigurationJSON.getJSONArray("suspension_reasons");
                StringBuilder paused_shift_reasons = new StringBuilder();
                for (int j=0; j < reasons.length(); j++) {
                    paused_shift_reasons.append(reasons.getString(j));
                    if (j < reasons.length()-1)
                        paused_shift_reasons.append("|");
                }
                settings.PAUSED_SHIFT_REASONS.set(paused_shift_reasons.toString());
            }

            if (shiftConfigurationJSON.has("shift_end_reasons") && !shiftConfigurationJSON.isNull("shift_end_reasons")){
                JSONArray reasons = shiftConfigurationJSON.getJSONArray("shift_end_reasons");
                StringBuilder stopped_shift_reasons = new StringBuilder();
                for (int j=0; j < reasons.length(); j++) {
                    stopped_shift_reasons.append(reasons.getString(j));
                    if (j < reasons.length()-1)
                        stopped_shift_reasons.append("|");
                }
                settings.STOPPED_SHIFT_REASONS.set(stopped_shift_reasons.toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the server's text to an inbox sort position; "priority" and any unknown text, such as
     * "name", both select priority order.
     */
    private void configDefaultTaskOrder(String default_task_order) {
        OsmandSettings settings = ((OsmandApplication) this.getApplicationContext()).getSettings();
        // Switching on a null string would throw, but the caller passes only non-null values that
        // it has already checked.
        switch (default_task_order) {
            case "distance":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_DISTANCE_POSITION);
                break;
            case "priority_distance":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_PRIORITY_DISTANCE_POSITION);
                break;
            case "task_type":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_TASK_TYPE_POSITION);
                break;
            case "date_distance":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_DATE_DISTANCE_POSITION);
                break;
            case "date_priority_distance":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_DATE_PRIORITY_DISTANCE_POSITION);
                break;
            case "business_id":
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_BUSINESS_ID_POSITION);
                break;
            case "priority":
            default:
                settings.CENTRALITY_INBOX_TASKS_ORDER.set(AlertDialogOrderOptions.ORDER_BY_PRIORITY_POSITION);
                break;
        }
    }

    /**
     * Two modes. false posts the stop-sync-and-close-session runnable. true clears the stored
     * password and local tables, may restart sync, schedules an app relaunch and opens a fresh
     * login screen.
     */
    private void forceLogout(boolean restartLogin) {

        // The handler is bound to the UI thread, which the runnable needs so it can post itself
        // again while a sync is running.
        if (!restartLogin) {
            Handler handler = new Handler();
            handler.post(stopSyncAndCloseSession(handler, this));
        } else {
            // Only the password is cleared; the user name stays, so the login field is pre-filled
            // after the restart.
            OsmandSettings settings = getMyApplication().getSettings();
            settings.CENTRALITY_PASSWORD.set("");

            try {
                GNATDbHelper gnat_db_helper = GNATDbHelper.getInstance();
                // A helper failure is only logged, and the logout continues.
                gnat_db_helper.cleanTables(null, false);
            } catch (GNATDbHelper.GNATDbHelperException e) {
                e.printStackTrace();
            }

            // Restarts the sync service when the server configured sync to continue after logout.
            if (settings.CENTRALITY_CONTINUE_SYNC.get()) {
                GNATUtils.startSyncService(getMyApplication());
            }

            if (restartLogin) {

                //Programa el reinicio de la app 2 segundos después
                PendingIntent mPendingIntent;
                // On Android 12 and later a PendingIntent must declare mutability, so
                // FLAG_IMMUTABLE is used there; older versions pass the intent's own flags.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE);
                } else {
                    mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags());
                }
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // RTC alarm two seconds from now that relaunches this activity with a copy of the
                // current intent.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);

            }

            // ir al login
            Intent intent = new Intent(LoginActivity.this, OsmandIntents.getLoginActivity());
            // The new login instance gets APP_EXIT_KEY, so its onCreate closes the application
            // unless the restart-login setting is on.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(APP_EXIT_KEY, APP_EXIT_CODE);
            startActivity(intent);

        }
    }

    /**
     * Publishes the server values to the application object and marks that connection data exists;
     * settings are updated only later, by the login response.
     */
    private void setServerHostData(String serverHostname, String serverPort, String serverDatabase) {
        getMyApplication().setServerHost(serverHostname);
        getMyApplication().setServerPort(serverPort);
        getMyApplication().setServerDatabase(serverDatabase);
        connectionDataIn = true;
    }

    /**
     * The wait flag lives on the application object, not on this activity instance.
     */
    private void setWaitQRCode(boolean waitQRCode) {
        getMyApplication().setWaitQRCode(waitQRCode);
    }

    private boolean isWaitQRCode() {
        return getMyApplication().isWaitQRCode();
    }

    /**
     * The first view is hidden, the second is animated out and the third is shown once the
     * animation ends.
     */
    private void animationView(final View viewLoginUser, final View back_view, final View new_view) {
        try {
            // Over 300 ms the outgoing view slides down by its own height and fades out. At the
            // end, the new view's translation and alpha are reset; the outgoing view is only reset
            // when it is later passed as the new view.
            back_view.animate().translationY(back_view.getHeight()).alpha(0.0f)
                    .setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    viewLoginUser.setVisibility(View.GONE);
                    back_view.setVisibility(View.GONE);
                    new_view.setVisibility(View.VISIBLE);
                    new_view.setTranslationY(0);
                    new_view.setAlpha(1.0f);
                }
            });
        } catch (NullPointerException e) {
            Log.e("GNAT Mobile", "NullPointerException e: " + e);
        }
    }

    /**
     * Clears every pending callback on the application's visual notification handler and dismisses
     * any open progress dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Handler h = ((OsmandApplication) this.getApplication()).getHandlerVisualNotification();
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs each time the screen returns. It may re-login in restart mode, picks the panel, shows
     * the terminal id, and may skip to the main menu when a session is stored. It also shows
     * pending dialogs and handles a file opened from outside.
     */
    @Override
    protected void onResume() {
        super.onResume();

        OsmandSettings settings = getMyApplication().getSettings();

        // The dialog, handler and runnable passed here are null unless verifyCredentials ran
        // earlier in this instance.
        if (settings.CENTRALITY_USE_RESTART_LOGIN.get()) {
            obtainDataFromBackend(settings, etUser, etPass, progressDialog, handler, runShowValidationError);
        }

        // The first call after onCreate shows a server-data panel because retryBtn is still true;
        // the call clears it.
        viewSetter();

        // The same "ID Terminal: " text goes to all three labels; a null label is logged and the
        // rest are skipped.
        String terminalId = "ID Terminal: " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try{
            terminalIdA.setText(terminalId);
            terminalIdB.setText(terminalId);
            terminalIdC.setText(terminalId);
        }catch(NullPointerException e){
            Log.e("GNAT Mobile", "NullPointerException: " + e );
        }

        // finishAndRemoveTask does not stop this method, so the rest of onResume still runs.
        if (askIfExitFromLogin()) {
            finishAndRemoveTask();
        }
        // Stored server data, stored credentials, no pending logout and no pending message
        // together send the user straight to the main menu.
        if (hasCentralityServerData() && !askIfExitFromLogin()) {

            String usr_name = settings.CENTRALITY_USER_NAME.get();

            String pwd = settings.CENTRALITY_PASSWORD.get();

            if (!usr_name.equals("") && !pwd.equals("") && !forceLogout &&
                    (showMessage == null || showMessage.equals("")))
                goToMainMenu();
        }

        // The invalid-file dialog is shown once and its flag cleared, so the next onResume does
        // not show it again.
        if (showInvalidFileDialog) {
            invalidFileDialog();
            showInvalidFileDialog = false;
        } else if (hasCentralityServerData()) {
            // With server data but no stored session: after a valid setup file the login fields
            // are filled, and when the exit flag is set the process ends with System.exit(2).
            if (!checkIfSessionOn()) {
                if (!askIfExitFromLogin()) {
                    if (fullyApprovedJSON) {
                        checkCentralityUserAndPassword();
                    }
                } else
                    System.exit(2);

            }
        }

        // Handles a setup file opened from another app through ACTION_VIEW with a MIME type.
        Intent fileIntent = getIntent();
        String action = fileIntent.getAction();
        String type = fileIntent.getType();

        String dataFromOutside = "";
        if(fileIntent != null)
            dataFromOutside = fileIntent.getStringExtra("dataFromOutside");

        if(dataFromOutside == null || dataFromOutside.equals("") ) {
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                try {
                    // The marker extra stops a later onResume from handling the same intent's file
                    // again.
                    fileIntent.putExtra("dataFromOutside", "on"); //Para evitar procesar el archivo dos veces
                    fileCheckerAndReader(fileIntent);
                } catch (ActivityNotFoundException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // retryBtn is false by now, so this call shows the login panel only if connection data
            // exists or test mode is on.
            viewSetter();
        }

        // When the restart flag is still set here, it is cleared and the session-closing path
        // runs.
        if (settings.CENTRALITY_USE_RESTART_LOGIN.get()) { //se baja el flag de reinicio de login
            settings.CENTRALITY_USE_RESTART_LOGIN.set(false);
            positiveExitClic();
        }
    }

    /**
     * Any row in pending_message means unsent data, so the user gets an OK-only notice and the
     * session stays open; an empty table lets the session close. Either way the close-dialog flag
     * is cleared and the app's network sync check runs.
     */
    private void positiveExitClic(){
        try {
            SQLiteDatabase db = GNATDbHelper.getInstance().getReadableDatabase();
            // SELECT 1 only tests whether a row exists; moveToFirst is true when at least one row
            // does.
            Cursor cursor = db.rawQuery("SELECT 1 FROM pending_message", null);
            if (cursor.moveToFirst()) {
                //Si no esta vacia significa que tengo algo que enviar
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.title_pending_message_to_transfer);
                builder.setMessage(R.string.msg_pending_message_to_transfer);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.default_buttons_ok, null); // ok
                builder.show();
            } else{
                //cierro la sesión del servidor
                Handler handler = new Handler();
                handler.post(stopSyncAndCloseSession(handler, LoginActivity.this));
            }
            cursor.close();
            db.releaseReference();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }

        // Runs after both branches, and also after a database helper failure.
        getMyApplication().setCloseDialogActive(false);
        GNATUtils.networkCanSync(getApplicationContext());

    }

    /**
     * Opens the main menu only when no forced logout is stored and the go-to-main-screen setting
     * is on; otherwise the login screen stays open.
     */
    private void goToMainMenu() {
        //lanzo el main menu, si no me lo impiden force_logout y el go_to_main_screen
        if (!settings.CENTRALITY_FORCE_LOGOUT.get() && settings.CENTRALITY_GO_TO_MAIN_SCREEN.get()) {
            Intent intent = new Intent(LoginActivity.this, NewMainMenuActivity.class);
            intent.putExtra("showBiometricLoginInfo", showBiometricLoginInfo);
            intent.putExtra("hasTranslations", hasTranslations);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Decides which panel is visible. retryBtn gives a server-data panel (file or manual,
     * depending on fileLogin); otherwise connection data or test mode gives the login panel, and
     * with neither, nothing changes.
     */
    private void viewSetter() {

        String appPackageName = getApplicationContext().getPackageName();
        // While the old package from the update block is installed and differs from this app's
        // package, only the uninstall dialog is shown.
        if(isAppInstalled(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE.get()) && !appPackageName.equals(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE.get()))
            uninstallFormerVersionDialog();
        else {
            // With fileLogin the manual and login panels are hidden and the file panel is shown;
            // without it, the login and file panels are hidden and the manual panel is shown.
            if (retryBtn) {
                if (fileLogin)
                    animationView(viewServerDataManual, viewLoginUser, viewServerDataFile);
                else
                    animationView(viewLoginUser, viewServerDataFile, viewServerDataManual);
            } else if (connectionDataIn || testMode) {
                addTitleURLInLoginView();
                animationView(viewServerDataManual, viewServerDataFile, viewLoginUser);
            }
        }
        // Cleared on every call, the uninstall-dialog path included, so only the back button can
        // bring back a server-data panel.
        retryBtn = false;
    }

    /**
     * In test mode the title is hidden. Otherwise it shows host and database from stored settings,
     * or from the application object when stored data is incomplete; for example host "hostA" with
     * database "ops" shows "hostA/ops".
     */
    private void addTitleURLInLoginView() {
        if(testMode)
            etTitlelogin.setVisibility(View.GONE);
        else {
            etTitlelogin.setVisibility(View.VISIBLE);

            if (hasCentralityServerData()) {

                OsmandSettings settings = getMyApplication().getSettings();

                etTitlelogin.setText(settings.CENTRALITY_URL_SERVICE.get() + "/" +
                        settings.CENTRALITY_DB_SERVICE.get());
            } else
                etTitlelogin.setText(getMyApplication().getServerHost() + "/"
                        + getMyApplication().getServerDatabase());
        }
    }

    /**
     * Reads the chosen file, checks and strips the "akey" marker, Base64-decodes and decrypts the
     * rest, and validates the resulting JSON. Success fills the login panel; any failure sets the
     * invalid-file dialog for onResume.
     */
    private void fileCheckerAndReader(Intent fileIntent) {

        Uri uri = fileIntent.getData();

        StringBuffer sb = new StringBuffer();
        boolean firstLineValid = false;
        try {
            // The file is read through the content resolver, so any URI the chooser or a VIEW
            // intent returns can be opened.
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String line;

            int linePosition = 0;
            while ((line = reader.readLine()) != null) {

                // The first line decides validity; a bad marker stops reading, leaving
                // firstLineValid false.
                if (linePosition == 0) {
                    if (isFileFirstLineValid(line))
                        firstLineValid = true;
                    else {
                        firstLineValid = false;
                        break;
                    }
                    line = removeKeyWordFromFirstLine(line);
                    firstLineValid = true;
                }
                // Lines are joined with no separators; for example "akeyXYZ" followed by "123"
                // gives "XYZ123".
                sb.append(line);
                linePosition++;

            }

            reader.close();
            inputStream.close();

        } catch (Exception e) {
            // A read error is only logged; a marker that was already accepted stays accepted, and
            // decryption then works on whatever was read before the error.
            e.printStackTrace();
        }

        if (firstLineValid) {

            try {
                publicKey = stringToPublicKey("" +
                        "" +
                        "" +
                        "");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }

            boolean decrypted = false;

            try {
                // The joined text is Base64-decoded and decrypted with the public key's encoded
                // bytes; any exception leaves decrypted false, which leads to the invalid-file
                // dialog.
                byte[] decodedBytes = Base64.decode(sb.toString(), 0);
                byte[] decryptedByte = CryptoUtil.decryptByPublicKey(decodedBytes, publicKey.getEncoded());
                sb = new StringBuffer();
                sb.append(new String(decryptedByte));
                decrypted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Three outcomes: valid and complete JSON approves the file, JSON without all three
            // values or undecryptable content rejects it, and a bad marker rejects it as well.
            if (decrypted && isJSONServerSetupFileValid(sb.toString())) {
                this.fullyApprovedJSON = readJSONServerSetupFile(sb.toString());
                if (fullyApprovedJSON)
                    showInvalidFileDialog = false;
                else
                    showInvalidFileDialog = true;
            } else {
                this.fullyApprovedJSON = false;
                showInvalidFileDialog = true;
            }
        } else {
            this.fullyApprovedJSON = false;
            showInvalidFileDialog = true;
        }

        // An approved file fills the login title and stored credentials right away, without
        // waiting for onResume.
        if (this.fullyApprovedJSON)
            checkCentralityUserAndPassword();

    }

    /**
     * The runnable stops the sync service, then sends pending news if the parser is idle. While a
     * sync is running it posts itself again 2000 ms later on the same handler, repeating until the
     * parser is free.
     */
    private Runnable stopSyncAndCloseSession(final Handler handler, final Activity activity) {
        return new Runnable() {
            public void run() {
                GNATUtils.stopSyncService(getMyApplication());

                //Si se está sincronizando se reintenta en 2 segundos
                TaskJSONParser taskJSONParser;
                taskJSONParser = getMyApplication().getTaskJSONParser();
                // The sync service is stopped on every run, including retries.
                if (!taskJSONParser.itsSynchronizing()) {
                    try {
                        taskJSONParser.sync("send_news", activity, true, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else handler.postDelayed(this, 2000);
            }
        };
    }

    /**
     * Informational dialog with one button that only dismisses it; the screen stays on the current
     * panel.
     */
    private void invalidFileDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomRoundAlertDialog);
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.activity_dialog_one_button, null);
        builder.setView(viewDialog);
        builder.setTitle(R.string.dialog_alert_head);
        builder.setMessage(R.string.invalid_file_server);
        Button acceptButton = viewDialog.findViewById(R.id.btn_accept);
        AlertDialog dialog = builder.show();
        acceptButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View arg0) {
                                                dialog.dismiss();

                                            }
                                        }
        );
    }

    //Si esta logueado de ante mano no hace falta autentificar el usuario de centrality.
    public boolean checkIfSessionOn(){

        // True only when server data is complete and both the stored user and password are
        // non-empty; the hasCentralityServerData call also refreshes the server fields.
        OsmandSettings settings = ((OsmandApplication) this.getApplicationContext()).getSettings();
        String usr_name = settings.CENTRALITY_USER_NAME.get();
        String pwd = settings.CENTRALITY_PASSWORD.get();
        return hasCentralityServerData() && !usr_name.equals("") && !pwd.equals("");

    }

    /**
     * Reads the exit-at-login flag from the application object; onResume calls it more than once
     * and gets the current value each time.
     */
    private boolean askIfExitFromLogin(){
        return ((OsmandApplication) getApplication()).getExitAtLogin();
    }

    /**
     * Copies the text as plain clip data, vibrates for 100 ms and shows a toast.
     */
    private void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        // From API 26, a one-shot VibrationEffect at default amplitude is used; older versions
        // fall back to the plain duration call.
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
        Toast.makeText(this, getString(R.string.id_terminal_copied), Toast.LENGTH_SHORT).show();
        Log.d("GNAT Mobile", getString(R.string.id_terminal_copied));
    }

    /**
     * A NameNotFoundException counts as not installed; any successful lookup counts as installed.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean appInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * The dialog cannot be cancelled, and its only button closes the application. viewSetter shows
     * it again whenever the old package is still installed.
     */
    private void uninstallFormerVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.CustomRoundAlertDialog);
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.activity_dialog_one_button, null);
        builder.setView(viewDialog);
        builder.setTitle(R.string.dialog_alert_head);
        builder.setMessage(R.string.uninstall_former_version_of_gnat_mobile);
        Button acceptButton = viewDialog.findViewById(R.id.btn_accept);
        AlertDialog dialog = builder.show();
        // Set after show(), so the Back key and outside taps cannot dismiss the dialog.
        dialog.setCancelable(false);
        acceptButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View arg0) {
                                                dialog.dismiss();
                                                LoginActivity.this.getMyApplication().closeApplication(LoginActivity.this);
                                            }
                                        }
        );
    }

}
