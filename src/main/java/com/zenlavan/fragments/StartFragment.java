/*
 * Builds the home screen: a version label, a sync button, a WebView showing an HTML template from
 * the settings, and a work-order indicator with its floating button. The sync button runs a sync
 * through GeneralMenuActions and is disabled for three seconds. The WebView's page can call a
 * JavaScript bridge named GNATMobile to open other screens. The work-order button and label are
 * hidden until refreshWorkOrderIndicator sets them from a fresh TaskFilter and the
 * WorkOrderManager; that runs on resume and on two local broadcasts. The broadcast receivers
 * listen only between onStart and onStop. The refresh uses the app, settings and manager taken in
 * onCreate and the views bound in onCreateView, so it needs both to have run first.
 */
package com.zenlavan.fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.TaskFilter;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.activities.NoticeAndServiceActivity;
import com.zenlavan.activities.RemoteFormActivity;
import com.zenlavan.activities.TaskListGridViewActivity;
import com.zenlavan.activities.TasksActivity;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.CentralityNotifications;
import com.zenlavan.widget.GeneralMenuActions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.search.SearchActivity;

import use.net.osmand.plus.OsmandSettings;

public class StartFragment extends Fragment {

    /**
     * Local broadcast action that asks the visible fragment to recompute the work-order button and
     * label.
     */
    public static final String ACTION_WORK_ORDER_BUTTON_REFRESH = "action_work_order_button_refresh";
    /**
     * Second local broadcast action; it has the same effect as the one above, refreshing the
     * indicator.
     */
    public static final String ACTION_REFRESH_WORK_ORDERS = "com.zenlavan.intent.action.REFRESH_WORK_ORDERS";
    /**
     * Declares the charset for the page, which is passed to the WebView as Base64 of UTF-8 bytes.
     */
    private static final String MIME_TYPE = "text/html; charset=utf-8";
    private FloatingActionButton fButtonWorkOrder;
    private FloatingActionButton fButtonWorkShift;
    /**
     * Captured in onAttach and used for toasts, dialogs, broadcasts and activity launches for the
     * rest of the fragment's life.
     */
    private Context context;
    private View rootView;
    private TextView workOrderIndicator;
    private RelativeLayout workOrderLayout;
    /**
     * Holds the most recent height animation for the indicator; each call to
     * showWorkOrderIndicator replaces it.
     */
    private ValueAnimator slideAnimator;
    private OsmandApplication app;
    private OsmandSettings settings;
    private WorkOrderManager workOrderManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host's Application object to be an OsmandApplication; any other
        // type throws ClassCastException here.
        app = (OsmandApplication) getActivity().getApplication();
        settings = app.getSettings();
        workOrderManager = app.getWorkOrderManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_start, container, false);
        workOrderLayout = (RelativeLayout) rootView.findViewById(R.id.layout_workorder);
        //Init FloatingActionButtons
        fButtonWorkOrder = rootView.findViewById(R.id.floatingActionButtonWorkOrder);
        // Both floating buttons start hidden; the work-order button is shown only when
        // refreshWorkOrderIndicator finds work orders or a work-order filter.
        fButtonWorkOrder.hide();

        fButtonWorkShift = rootView.findViewById(R.id.floatingActionButtonWorkShiftOn);
        fButtonWorkShift.hide();

        TextView textVersion = (TextView) rootView.findViewById(R.id.title_app);

        //Adds Version to Home card
        String version = GNATUtils.getVersionGNATMobile(context).replace(getString(R.string.app_name), "");
        // The version text has every occurrence of the app name removed. For example, with app
        // name "X", the version "X 1.0" is shown as " 1.0".
        textVersion.setText(version);

        workOrderIndicator = (TextView) rootView.findViewById(R.id.workOrderBusinessId);

        workOrderIndicator.setOnClickListener(v -> {
            // A route screen opens only if three things hold: there are work orders to select
            // from, the stored execution id resolves to a work order, and that order allows route
            // mode.
            boolean isWorkOrderValid = workOrderManager.getWorkOrder(settings.WORK_ORDER_EXECUTION.get()) != null;
            if (workOrderManager.getListWorkOrderToSelection().size() > 0 && isWorkOrderValid) {
                if (settings.WORK_ORDER_EXECUTION.get() != null) {
                    if (workOrderManager.getWorkOrder(settings.WORK_ORDER_EXECUTION.get()).allowsRouteMode()) {
                        startGridViewActivity();
                    }
                }
            } else {
                // When there is nothing to select or the stored order is gone, a tap hides the
                // label and resets the button icon instead.
                showRouteIndicatorsAsDisable();
            }
        });

        FloatingActionButton fButtonRefresh = rootView.findViewById(R.id.floatingActionButtonRefresh);
        fButtonRefresh.setOnClickListener(view -> {
            // The button shrinks over 300 ms and is disabled, so repeated taps cannot start
            // overlapping syncs.
            Animation runningAnimation = AnimationUtils.loadAnimation(fButtonRefresh.getContext(), R.anim.pop_down);
            runningAnimation.setDuration(300);
            fButtonRefresh.startAnimation(runningAnimation);
            fButtonRefresh.setEnabled(false);
            GeneralMenuActions generalMenuActions = new GeneralMenuActions(getActivity());
            generalMenuActions.onSyncNow();
            Toast.makeText(context, getString(R.string.synchronizing), Toast.LENGTH_SHORT).show();

            // Only onFinish matters: after 3000 ms the button animates back and is enabled again,
            // and the empty onTick runs about once a second.
            new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Animation ac = AnimationUtils.loadAnimation(fButtonRefresh.getContext(), R.anim.pop_up);
                    ac.setDuration(300);
                    fButtonRefresh.startAnimation(ac);
                    fButtonRefresh.setEnabled(true);
                }
            }.start();
        });

        // A long press only explains the button with a long toast; returning true stops a normal
        // click from also firing.
        fButtonRefresh.setOnLongClickListener(view -> {
            Toast.makeText(context, getString(R.string.update_float_btn), Toast.LENGTH_LONG).show();
            return true;
        });

        WebView webData = (WebView) rootView.findViewById(R.id.webViewCompanyData);
        webData.setWebViewClient(new WebViewClient() {
            // Any page load error is shown in a dialog using the WebView's description. show()
            // must come before getButton, because AlertDialog buttons exist only after the dialog
            // is created.
            public void onReceivedError(WebView wv, int code, String desc, String urlStr) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomRoundAlertDialog);
                builder.setMessage(desc)
                        .setNeutralButton(R.string.btn_accept, null)
                        .setTitle("GNAT Mobile - Error");
                AlertDialog alert = builder.show();

                Button btnAccept = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                // The neutral button is set to full width with no margins, filling the dialog's
                // button row.
                btnAccept.setLayoutParams(layoutParams);

            }
        });

        /* An instance of this class will be registered as a JavaScript interface */
        WebAppInterface webAppInterface = new WebAppInterface(context);
        // Page scripts reach the bridge as GNATMobile.methodName(). Only the methods marked
        // @JavascriptInterface are callable from JavaScript.
        webData.addJavascriptInterface(webAppInterface, "GNATMobile");

        WebSettings webSettings = webData.getSettings();
        // Password and form saving are turned off. JavaScript is turned on because the page
        // depends on the bridge to navigate.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);

        String webString = getHTMLData();
        // The HTML is encoded as UTF-8 bytes and then Base64, with "base64" as the encoding
        // argument. This way loadData gets no raw characters such as '#' or '%' that it would
        // treat specially, and non-ASCII text survives.
        webData.loadData(Base64.encodeToString(webString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), MIME_TYPE, "base64");

        return rootView;
    }

    /**
     * Two passes, in order: the stored home HTML first gets its front-data replacements from the
     * settings and task manager. The result is then filled with the global variables, in their
     * map's order.
     */
    private String getHTMLData() {
        String html = GNATUtils.replaceHTMLStringFrontData(settings.CENTRALITY_HOME_HTML.get(), settings, app.getTaskManager());
        return GNATUtils.parseTemplateStringWithVariables(html,
                app.getGlobalVariablesManager().getLinkedHashMapFromGlobalVariables(), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps broadcasts from touching views
        // while the fragment is stopped. onResume refreshes the indicator anyway, so changes made
        // while stopped are still shown.
        IntentFilter filter = new IntentFilter(ACTION_WORK_ORDER_BUTTON_REFRESH);
        LocalBroadcastManager.getInstance(context).registerReceiver(workOrderButtonRefreshReceiver, filter);
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshWorkOrdersReceiver,
                new IntentFilter(ACTION_REFRESH_WORK_ORDERS));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(workOrderButtonRefreshReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshWorkOrdersReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWorkOrderIndicator();
    }

    private final BroadcastReceiver workOrderButtonRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            String action = intent.getAction();
            // The action is checked again even though the filter matches only this action, so a
            // stray intent delivered here does nothing.
            if (ACTION_WORK_ORDER_BUTTON_REFRESH.equals(action)) {
                refreshWorkOrderIndicator();
            }
        }
    };

    private final BroadcastReceiver refreshWorkOrdersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            String action = intent.getAction();
            // Same pattern as above, for the refresh-work-orders action.
            if (ACTION_REFRESH_WORK_ORDERS.equals(action)) {
                refreshWorkOrderIndicator();
            }
        }
    };

    /**
     * Recomputes the work-order UI from a fresh TaskFilter. Local app and settings variables, read
     * from the application context, shadow the fields for the rest of this method.
     */
    private void refreshWorkOrderIndicator() {
        TaskFilter taskFilter = new TaskFilter(app);
        OsmandApplication app = (OsmandApplication) context.getApplicationContext();
        OsmandSettings settings = app.getSettings();
        boolean isWorkOrderSet = settings.IN_WORK_ORDER_MODE.get();

        // A route counts as set only when the filter is by work order and its value is neither
        // null nor empty. For example, filter on with value "R12" is set; filter on with value ""
        // is not.
        boolean isRouteSet = taskFilter.getWorkOrderValue() != null && !taskFilter.getWorkOrderValue().equals("") && taskFilter.getByWorkOrder();

        // The label reads the route title, a space, then the filter value, for example "<title>
        // R12"; if the value is null, it reads "<title> null".
        String workOrderBusinessId = getActivity().getResources().getString(R.string.grid_view_activity_route_title)
                + " " + taskFilter.getWorkOrderValue();

        // Everything is hidden only when the filter is not by work order and the manager has no
        // work orders; either condition alone keeps the button visible.
        if (!taskFilter.getByWorkOrder() && !workOrderManager.hasWorkOrders()) {
            fButtonWorkOrder.hide();
            workOrderLayout.setVisibility(View.GONE);
            workOrderIndicator.setVisibility(View.GONE);
        } else {
            fButtonWorkOrder.show();

            if (isRouteSet) {
                workOrderIndicator.setVisibility(View.VISIBLE);
                workOrderLayout.setVisibility(View.VISIBLE);
                // With a route set, the label is visible and the button shows the remove-route
                // icon; otherwise the label is hidden and the plain route icon is used.
                fButtonWorkOrder.setImageResource(R.drawable.btn_route_remove);
                workOrderIndicator.setText(workOrderBusinessId);
            } else {
                showRouteIndicatorsAsDisable();
            }

            // Each refresh replaces the previous listener. The cast requires the host to be
            // NewMainMenuActivity; any other host throws ClassCastException on tap.
            fButtonWorkOrder.setOnClickListener(view -> {
                if (workOrderManager.hasWorkOrders()) {
                    ((NewMainMenuActivity) getActivity()).workOrderMode();
                } else {
                    ((NewMainMenuActivity) getActivity()).notFoundWorkOrdersDialog();
                }
            });
            fButtonWorkOrder.setOnLongClickListener(view -> {
                // isWorkOrderSet was read when the listener was set, so the toast reflects the
                // mode at the last refresh, not at the time of the press.
                if (isWorkOrderSet) {
                    Toast.makeText(context, getString(R.string.work_order_float_btn_remove), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.work_order_float_btn), Toast.LENGTH_LONG).show();
                }
                return true;
            });

            // In work-order mode, the label's height is animated open on every refresh.
            if (settings.IN_WORK_ORDER_MODE.get()) {
                showWorkOrderIndicator();
            }
        }
    }

    private void showRouteIndicatorsAsDisable() {
        workOrderIndicator.setVisibility(View.GONE);
        workOrderLayout.setVisibility(View.GONE);
        fButtonWorkOrder.setImageResource(R.drawable.btn_route);
    }

    private void showCurrentShiftData() {
        // Builds a dialog with setCancelable(false), so Back or an outside tap will not close it;
        // only the layout's accept button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomRoundAlertDialog);
        View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_dialog_one_button, null);
        Button okButton = layoutView.findViewById(R.id.btn_accept);
        builder.setCancelable(false);
        builder.setTitle("Información sobre el turno");
        builder.setMessage("");

        builder.setView(layoutView);
        final AlertDialog newShiftDataDialog = builder.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newShiftDataDialog.dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private int measureWorkOrderIndicatorHeight() {
        // Before layout the root width is 0, so the width is then measured as UNSPECIFIED.
        // Otherwise AT_MOST lets the text wrap within the root's width. The height is always
        // UNSPECIFIED to get the text's natural height.
        int width = rootView.getWidth();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        workOrderIndicator.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return workOrderIndicator.getMeasuredHeight();
    }

    private void showWorkOrderIndicator() {
        // The height grows from 0 to the height measured with the current text. For example, with
        // 48 px it rises 0→48 over 1.5 s, easing in and out.
        slideAnimator = ValueAnimator
                .ofInt(0, measureWorkOrderIndicatorHeight())
                .setDuration(1500);
        // Each frame writes the animated value into the layout params and then calls
        // requestLayout; changing the params alone would not re-lay out the view.
        slideAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            workOrderIndicator.getLayoutParams().height = value.intValue();
            workOrderIndicator.requestLayout();
        });

        // The interpolator is set on the set, and the set applies it to the single animator it
        // plays.
        AnimatorSet set = new AnimatorSet();
        set.play(slideAnimator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    public void startGridViewActivity() {
        // Uses the order whose id is stored in WORK_ORDER_EXECUTION. Work-order mode is entered
        // before the grid activity starts, so that activity starts with the new filter already
        // installed.
        WorkOrder workOrder = app.getWorkOrderManager().getWorkOrder(settings.WORK_ORDER_EXECUTION.get());
        if (workOrder.getBusinessId() != null) {
            startWorkOrderMode(workOrder);
            Intent intent = new Intent(context, TaskListGridViewActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Turns on work-order mode and stores the order's business id as the global variable
     * "active_work_order". It then installs a refreshed by-work-order TaskFilter in the task
     * manager and starts the work-order notification.
     */
    public void startWorkOrderMode(WorkOrder workOrder) {
        settings.IN_WORK_ORDER_MODE.set(true);
        app.getGlobalVariablesManager().insert(new GlobalVariable("active_work_order", workOrder.getBusinessId(), false));
        final TaskFilter taskFilter = new TaskFilter(app);
        taskFilter.setByWorkOrder(true);
        taskFilter.setWorkOrderValue(workOrder.getBusinessId());
        taskFilter.refresh();

        app.getTaskManager().setTaskFilter(taskFilter);

        CentralityNotifications.startWorkOrderNotification(context, workOrder);
    }

    /**
     * Bridge object exposed to the home page. Its methods run on the WebView's JavaScript thread,
     * not the UI thread. Most of them only start an activity with an explicit intent.
     */
    public class WebAppInterface {
        /**
         * The context given at construction, which is the fragment's attached context; it is used
         * to start each activity.
         */
        Context context;

        public WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void goToMapActivity() {
            Intent intent = new Intent(context, MapActivity.class);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void goToSearchActivity() {
            Intent intent = new Intent(context, SearchActivity.class);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void goToRemoteFormActivity() {
            Intent intent = new Intent(context, RemoteFormActivity.class);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void goToTasksActivity() {
            Intent intent = new Intent(context, TasksActivity.class);
            context.startActivity(intent);
        }

        /**
         * Unlike the other methods, this one hands off to the host activity. requireNonNull throws
         * if the fragment is no longer attached when the page calls it.
         */
        @JavascriptInterface
        public void goToTaskListGridActivity() {
            ((NewMainMenuActivity) Objects.requireNonNull(getActivity())).onStartWorkOrderMode();
        }

        @JavascriptInterface
        public void goToNoticeAndSurveyActivity() {
            Intent intent = new Intent(context, NoticeAndServiceActivity.class);
            context.startActivity(intent);
        }
    }
}
