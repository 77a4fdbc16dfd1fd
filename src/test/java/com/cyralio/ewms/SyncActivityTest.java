/*
 * Robolectric tests of SyncActivity, which lists the bags stored in ewms_shared_pref and uploads
 * them to the server running on Constants.URL's port. Each test gets a fresh server that knows one
 * centre. The app's AsyncTasks are held, so uploads run only when a test calls
 * TestServer.runTasks. The device counts as online unless a test switches it off. Uploads are
 * judged by server.weights (colid to the json the server accepted) and by the "colids" set left in
 * preferences.
 */
package com.cyralio.ewms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ewms.EwmsServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    /**
     * Robolectric resets application state between tests, so these preferences start empty in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = app.getSharedPreferences("ewms_shared_pref", Context.MODE_PRIVATE);
    private EwmsServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start("1=City Hospital");
        // holdTasks must run before any activity is built; otherwise the uploads SyncActivity
        // starts on opening would run outside the test's control.
        TestServer.holdTasks();
        online(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Names the host's networks as a device does; offline disconnects them. */
    private void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            // The type name is set by reflection because NetworkInfo has no public setter for it.
            // getNetworkTypeName maps the type number to its name, for example TYPE_WIFI to
            // "WIFI".
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
            if (!online) {
                // Going offline changes only the connection state; the type names set above stay
                // in place.
                shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            }
        }
    }

    /** Stores two bags as MainActivity does: colid 17 (2.3, RED) and 18 (1.5, YELLOW). */
    private void storeTwoBags() {
        // commit() writes synchronously, so the activity built next is sure to read both bags.
        stored.edit().putStringSet("colids", new HashSet<>(Arrays.asList("17", "18")))
                .putFloat("weight17", 2.3f).putLong("timestamp17", 1000L).putLong("qrCodeSeq17", 5L).putString("bagColor17", "RED")
                .putFloat("weight18", 1.5f).putLong("timestamp18", 2000L).putLong("qrCodeSeq18", 6L).putString("bagColor18", "YELLOW")
                .commit();
    }

    private SyncActivity open() {
        return Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    private Set<String> colids() {
        return stored.getStringSet("colids", new HashSet<String>());
    }

    private static String row(ListView list, int position) {
        // Calling getView with a null convertView inflates a fresh row, so the text can be read
        // without laying the list out. For colid 17 the row reads "5 RED 17 2.3".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.qrCodeSeq)).getText() + " " + ((TextView) row.findViewById(R.id.bagColor)).getText()
                + " " + ((TextView) row.findViewById(R.id.colid)).getText() + " " + ((TextView) row.findViewById(R.id.weight)).getText();
    }

    /**
     * The empty state means the no-data text is visible while both the list and the fab are gone.
     */
    private static boolean showsNoData(SyncActivity activity) {
        return activity.findViewById(R.id.noDataToSyncText).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.syncList).getVisibility() == View.GONE
                && activity.findViewById(R.id.fab).getVisibility() == View.GONE;
    }

    @Test
    public void offlineListsTheEntriesUntilTheFabUploadsThem() {
        storeTwoBags();
        // While offline, opening the screen only lists the bags; running the held tasks then shows
        // that no upload reached the server.
        online(false);
        SyncActivity activity = open();
        TestServer.runTasks();

        ListView list = activity.findViewById(R.id.syncList);
        // The rows are compared as a set so the test does not depend on the order in which the
        // bags are listed.
        assertEquals(2, list.getAdapter().getCount());
        Set<String> rows = new HashSet<>(Arrays.asList(row(list, 0), row(list, 1)));
        assertEquals(new HashSet<>(Arrays.asList("5 RED 17 2.3", "6 YELLOW 18 1.5")), rows);
        assertTrue(server.weights.isEmpty());

        // The fab uploads even though the device is still marked offline. Once both uploads
        // succeed, the empty state shows and "colids" is empty.
        activity.findViewById(R.id.fab).performClick();
        TestServer.runTasks();
        assertTrue(showsNoData(activity));
        assertEquals(new HashSet<>(Arrays.asList("17", "18")), server.weights.keySet());
        assertTrue(colids().isEmpty());
    }

    @Test
    public void nothingStoredShowsTheNoDataText() {
        assertTrue(showsNoData(open()));
    }

    @Test
    public void upClosesTheScreen() {
        SyncActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingOnlineUploadsEveryEntry() {
        storeTwoBags();
        SyncActivity activity = open();
        TestServer.runTasks();

        assertTrue(showsNoData(activity));
        assertTrue(colids().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("17", "18")), server.weights.keySet());
        // The json sent for a bag carries its stored weight as a bare number.
        assertTrue(server.weights.get("17").contains("\"weight\":2.3"));
        assertEquals("Data Successfully uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEntryTheServerHoldsStays() {
        storeTwoBags();
        // Colid 17 is put on the server beforehand, so the server answers -2 (already exists) for
        // it while 18 is accepted. Only 18 leaves the list and "colids"; 17 stays with its row "5
        // RED 17 2.3".
        server.weights.put("17", "{}");
        SyncActivity activity = open();
        ListView list = activity.findViewById(R.id.syncList);
        TestServer.runTasks();

        assertTrue(server.weights.containsKey("18"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5 RED 17 2.3", row(list, 0));
        assertEquals(new HashSet<>(Arrays.asList("17")), colids());
        assertTrue(ShadowToast.showedToast("QR code already scanned ......"));
    }

    @Test
    public void anUnreachableServerKeepsTheEntries() {
        storeTwoBags();
        // With the server stopped, each request fails and HttpHandler gives null. SyncData then
        // reports a network problem, so both entries stay listed and stored.
        server.stop();
        SyncActivity activity = open();
        TestServer.runTasks();

        assertTrue(ShadowToast.showedToast("There is some error in uploading. Please try again ......"));
        assertEquals(2, ((ListView) activity.findViewById(R.id.syncList)).getAdapter().getCount());
        assertEquals(2, colids().size());
    }

    @Test
    public void longPressAndConfirmDeletesTheEntry() {
        storeTwoBags();
        online(false);
        SyncActivity activity = open();
        ListView list = activity.findViewById(R.id.syncList);
        String kept = row(list, 1);

        // The long-press handler is called directly with no row view, for the first row. The
        // negative button keeps the entry; the positive button below deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the deletion posted finish before the rows and preferences are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(kept, row(list, 0));
        assertEquals(1, colids().size());
        // The remaining colid is padded with spaces so it can only match the colid column of the
        // row that was kept.
        assertTrue(kept.contains(" " + colids().iterator().next() + " "));
    }
}
