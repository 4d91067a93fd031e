/*
 * Drives the map screen under Robolectric in each way other screens open it: from the drawer, to
 * pick a point, to pick an object, only to show a task, from a web page's extent request, and
 * through its layers menu. seed stores one task at LAT, LON and one map object slightly east of
 * it, then asks the map to show the task's point. open builds the activity and draws the map once,
 * so screen positions map to coordinates. longPress turns a coordinate into a touch and holds it,
 * and menu checks the items of the dialog that results.
 */
package net.norlalix.plus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenlavan.CentralityObject;
import com.zenlavan.TaskPoint;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.db.table.CentralityMapLayer;
import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.activities.NoticeAndServiceActivity;
import com.zenlavan.web.BaseWebAppInterface;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.views.OsmandMapTileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import use.net.osmand.osm.LatLon;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The object is placed 0.004 degrees of longitude east of the task, far enough apart that a
     * long press hits only one of them.
     */
    private static final double LAT = -34.6, LON = -58.38;
    private OsmandApplication app;

    /** A task and a map object as the sync stores them, the map asked to show the task's point. */
    @Before
    public void seed() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        app.getFormManager().createFormDef("inspeccion", "Inspección", null, null, null, "[]");
        TaskPoint task = new TaskPoint(0, null, "T-100", null, "inspeccion", "Inspección", 0, true, true, false, true,
                false, false, false, null, null, 0, "jperez", LAT, LON, "Calle 1", "Calle", 1, null, "normal",
                null, null, "Revisar", null, "accepted", false, null, false, null, null, null);
        app.getTaskManager().insertTask("inspeccion", task, new LinkedHashMap<>(), true);
        app.getCentralityObjectOnMapManager().insert(new CentralityObject("OBJ-7", new LatLon(LAT, LON + 0.004),
                "marker", "Poste", "<b>Poste</b>", true));
        app.getSettings().setMapLocationToShow(LAT, LON, 15);
    }

    private MapActivity open(Intent intent) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Idling lets the posted layout work run, so the view has a non-zero size; creating the
        // bitmap needs a positive width and height.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is drawn before anyone taps it.
        OsmandMapTileView view = map.getMapView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return map;
    }

    private static void longPress(OsmandMapTileView view, double lat, double lon) {
        // The coordinate is converted to screen pixels using the map's current position and zoom,
        // which is why the map has to be drawn first.
        float x = view.getMapXForPoint(lon), y = view.getMapYForPoint(lat);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock is advanced by one second between down and up, longer than the
        // long-press timeout, so the gesture counts as a long press and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog menu(CharSequence... items) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog's items must match the expected titles exactly and in order.
        assertEquals(Arrays.asList(items), Arrays.asList(shadowOf(dialog).getItems()));
        return dialog;
    }

    @Test
    public void mapFromTheDrawerShowsTheSyncedTaskAndObjectWithTheirMenus() {
        MapActivity map = open(new Intent(app, OsmandIntents.getMapActivity()));
        OsmandMapTileView view = map.getMapView();

        longPress(view, LAT, LON + 0.004);
        // Opened from the drawer with no action, the map offers only More information for an
        // object.
        menu("More information");

        longPress(view, LAT, LON);
        // Open task starts the task's form, reached as a task, with the task's record id as ID.
        shadowOf(menu("Open task")).clickOnItem(0);
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(FormDataActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("task", opened.getStringExtra("access_from"));
        assertEquals(app.getTaskManager().getRecordId("T-100"), opened.getLongExtra("ID", 0));
    }

    @Test
    public void pickingAPointReturnsItsCoordinatesToTheFieldThatAsked() {
        // As ClearableEditTextCoordinates asks for a point.
        Intent intent = new Intent(app, OsmandIntents.getMapActivity());
        intent.putExtra("action", "getLatLon");
        intent.putExtra("control_position", 3);
        MapActivity map = open(intent);

        // In getLatLon mode a long press by itself finishes the activity. The pressed coordinate
        // and the caller's control_position are returned, and the check allows for the pixel
        // rounding in 1e-4.
        longPress(map.getMapView(), LAT, LON);

        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(LAT, result.getDoubleExtra("latitude", 0), 1e-4);
        assertEquals(LON, result.getDoubleExtra("longitude", 0), 1e-4);
        assertEquals(3, result.getIntExtra("control_position", 0));
    }

    @Test
    public void selectingAnObjectReturnsItsBusinessId() {
        // As ClearableEditText's map button asks for an object.
        Intent intent = new Intent(app, OsmandIntents.getMapActivity());
        intent.putExtra("action", "selectionObject");
        intent.putExtra("control_position", 4);
        MapActivity map = open(intent);

        longPress(map.getMapView(), LAT, LON + 0.004);
        // In selectionObject mode the object gets three choices, and the first returns it to the
        // caller.
        shadowOf(menu("Select object", "More information", "What is here")).clickOnItem(0);

        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The result carries the object's business id, and control_position is echoed back so the
        // caller knows which field asked.
        assertEquals("OBJ-7", shadowOf(map).getResultIntent().getStringExtra("business_id"));
        assertEquals(4, shadowOf(map).getResultIntent().getIntExtra("control_position", 0));
    }

    @Test
    public void whatIsHereListsTheObjectAtThePressedPoint() {
        Intent intent = new Intent(app, OsmandIntents.getMapActivity());
        intent.putExtra("action", "selectionObject");
        MapActivity map = open(intent);

        longPress(map.getMapView(), LAT, LON + 0.004);
        // Item 2 is What is here, which lists every object at the pressed point as id(type): name.
        shadowOf(menu("Select object", "More information", "What is here")).clickOnItem(2);

        menu("OBJ-7(marker): Poste");
    }

    @Test
    public void onlyShowingATaskOffersNoMenuAndKeepsTheMapOpen() {
        // As the task's "open map" button opens it.
        Intent intent = new Intent(app, OsmandIntents.getMapActivity());
        intent.putExtra("action", "onlyShow");
        MapActivity map = open(intent);

        // In onlyShow mode a long press on the task opens no dialog and does not finish the
        // activity.
        longPress(map.getMapView(), LAT, LON);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(map.isFinishing());
    }

    @Test
    public void aWebPageCentresTheMapOnTheExtentItAsksFor() {
        NoticeAndServiceActivity page = Robolectric.buildActivity(NoticeAndServiceActivity.class).setup().get();
        // The page's web view exposes the bridge to scripts under the name GNATMobile; the test
        // calls it directly, as a script would.
        BaseWebAppInterface bridge = (BaseWebAppInterface) shadowOf(page.webView).getJavascriptInterface("GNATMobile");

        // The map is expected to centre on the middle of the extent: (-34 + -35) / 2 = -34.5 and
        // (-58 + -59) / 2 = -58.5.
        bridge.setExtent(-34.0, -58.0, -35.0, -59.0);

        // The bridge starts the map; that intent is replayed into open to build it.
        MapActivity map = open(shadowOf(page).getNextStartedActivity());
        assertEquals(-34.5, map.getMapView().getLatitude(), 1e-9);
        assertEquals(-58.5, map.getMapView().getLongitude(), 1e-9);
        assertEquals(15, map.getMapView().getZoom());
    }

    @Test
    public void theLayersMenuSwitchesOnASyncedWebLayer() {
        // As the login stores the configured web map layers.
        CentralityMapLayerManager layers = new CentralityMapLayerManager(app);
        layers.insert(new CentralityMapLayer("streets", "Calles", "/tiles/streets/{z}/{x}/{y}.png", ".png", 3, 18, 0, true, false));
        MapActivity map = open(new Intent(app, OsmandIntents.getMapActivity()));

        RoboMenu menu = new RoboMenu(map);
        // A RoboMenu stands in for the real options menu, so the activity's own menu code can fill
        // it and handle its items.
        map.onCreateOptionsMenu(menu);
        assertEquals("Layers", menu.getItem(0).getTitle().toString());
        map.onOptionsItemSelected(menu.getItem(0));
        AlertDialog chooser = menu("Calles");
        // Ticking the only layer and then pressing the positive button applies the choice; idling
        // runs what the apply posts.
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(layers.getLayer("streets").isActive());
    }
}
