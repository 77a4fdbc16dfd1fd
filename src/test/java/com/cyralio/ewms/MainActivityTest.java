/*
 * Robolectric tests of MainActivity's scan-then-weigh flow. The activity asks for a
 * CaptureActivity scan as soon as it opens. The tests answer that request with a scan text, then
 * use the weight dialog's buttons and check which keys land in ewms_shared_pref and which screen
 * opens next. Each test builds a fresh activity. After every action that posts work to the main
 * looper, the tests idle the looper before asserting.
 */
package com.cyralio.ewms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume. By then MainActivity has
        // already started a scan request, which scanned() answers and the button tests discard.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers the scan MainActivity started, as the scanner app would. */
    private void scanned(int resultCode, String text) {
        // Takes the pending scan request; the assertion fails if the activity started anything
        // other than CaptureActivity.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanned text travels in the SCAN_RESULT extra of the result Intent. Idling the
        // looper then runs whatever the result handling posted: the dialog, a toast or finish.
        shadowOf(activity).receiveResult(scan.intent, resultCode, new Intent().putExtra("SCAN_RESULT", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog weightDialog(String weight) {
        // Scans a bag with colid 17, sequence 5 and colour RED, so every per-bag key stored later
        // ends in 17.
        scanned(Activity.RESULT_OK, "{\"colid\":\"17\",\"qrSeq\":5,\"bagColor\":\"RED\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bag_weight)).setText(weight);
        return dialog;
    }

    private SharedPreferences stored() {
        return activity.getSharedPreferences("ewms_shared_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void submitStoresTheBagAndOpensSyncScreen() {
        weightDialog("2.5").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A bag is stored as its colid in the "colids" set, plus one key per field suffixed with
        // that colid. The text 2.5 is stored as the float 2.5, the sequence as a long, and a
        // positive timestamp is written.
        assertEquals(Collections.singleton("17"), stored().getStringSet("colids", null));
        assertEquals(2.5f, stored().getFloat("weight17", 0), 0);
        assertEquals(5L, stored().getLong("qrCodeSeq17", 0));
        assertEquals("RED", stored().getString("bagColor17", null));
        assertTrue(stored().getLong("timestamp17", 0) > 0);
        assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful submit opens SyncActivity and finishes MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyWeightIsRefusedAndAskedAgain() {
        // An empty weight stores nothing and keeps the activity open. A new dialog replaces the
        // first one, and a valid weight typed into it is saved as usual.
        AlertDialog first = weightDialog("");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(stored().getStringSet("colids", null));
        assertFalse(activity.isFinishing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());
        ((EditText) again.findViewById(R.id.bag_weight)).setText("2.5");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.5f, stored().getFloat("weight17", 0), 0);
    }

    @Test
    public void cancelStoresNothing() {
        // Cancel ends the flow as submit does, but writes no "colids" set, so the lookup still
        // returns its null default.
        weightDialog("2.5").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(stored().getStringSet("colids", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledScanToastsAndCloses() {
        scanned(Activity.RESULT_CANCELED, null);
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanThatIsNotTheBagJsonToastsAndCloses() {
        // Text that is not the expected bag JSON object produces a toast and closes the activity
        // before any weight dialog is created.
        scanned(Activity.RESULT_OK, "https://example.org/bag");
        assertEquals("QR Code not scanned properly or Invalid QR code", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanButtonOpensTheScannerAgain() {
        // Discards the scan request made on creation, so the next request read is the one the
        // button makes.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.buttonScan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
    }

    @Test
    public void welcomeButtonOpensWelcomeScreen() {
        // Discards the scan request made on creation so that it is not mistaken for the welcome
        // Intent.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.buttonGenerate).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        // Building WelcomeActivity from the Intent that was actually started checks that the
        // Intent is enough for the screen to open without finishing.
        assertFalse(Robolectric.buildActivity(WelcomeActivity.class, started).setup().get().isFinishing());
    }
}
