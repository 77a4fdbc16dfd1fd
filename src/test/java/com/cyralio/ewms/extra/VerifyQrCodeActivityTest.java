/*
 * Robolectric tests of VerifyQrCodeActivity, opened with a scanned record in its "json" extra. The
 * server knows centres 3 and 7. The activity fills a spinner from the server's centre list with a
 * prompt entry first, so position 0 is the prompt, 1 is City Hospital (3) and 2 is District Clinic
 * (7). Verifying posts the record with the chosen centre's id, and the server keeps it in records
 * only when it knows that id.
 */
package com.cyralio.ewms.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyralio.ewms.R;
import com.cyralio.ewms.TestServer;

import ewms.EwmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyQrCodeActivityTest {

    private EwmsServer server;
    private VerifyQrCodeActivity activity;
    private Spinner centres;

    @Before
    public void start() throws Exception {
        server = TestServer.start("3=City Hospital", "7=District Clinic");
        TestServer.holdTasks();
    }

    private void open(int hnid) {
        // The eight count and quantity members hold 1 to 8 in field order, some quoted and some
        // bare, so the form has to show both kinds as text. hnid picks which centre is
        // preselected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyQrCodeActivity.class).putExtra("json",
                "{\"hnid\":" + hnid + ",\"crid\":9,\"hn\":\"District Clinic\",\"rc\":\"1\",\"rq\":\"2\",\"bc\":3,\"bq\":4,\"yc\":\"5\",\"yq\":\"6\",\"wc\":\"7\",\"wq\":\"8\"}");
        activity = Robolectric.buildActivity(VerifyQrCodeActivity.class, intent).setup().get();
        centres = activity.findViewById(R.id.hnId);
        // Running the held tasks lets the centre list load and the spinner preselect the scanned
        // hnid before any assertion.
        TestServer.runTasks();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void verifyWith(int position) {
        // Idling delivers the spinner's selection callback before Verify is pressed.
        centres.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.verifyQrCode).performClick();
        TestServer.runTasks();
    }

    @Test
    public void verifySendsTheChosenCentreAndCloses() {
        open(7);
        int[] fields = {R.id.redBucketCount, R.id.redBucketQty, R.id.blueBucketCount, R.id.blueBucketQty,
                R.id.yellowBucketCount, R.id.yellowBucketQty, R.id.whiteBucketCount, R.id.whiteBucketQty};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(String.valueOf(i + 1), ((EditText) activity.findViewById(fields[i])).getText().toString());
        }
        assertEquals("District Clinic", centres.getSelectedItem());

        // Choosing position 1 overrides the scanned centre 7, so hnid 3 is sent, while crid 9 and
        // bq 4 pass through unchanged from the scan.
        verifyWith(1);
        assertEquals("City Hospital", centres.getSelectedItem());
        assertEquals(1, server.records.size());
        assertEquals("3", server.records.get(0).get("hnid"));
        assertEquals("9", server.records.get(0).get("crid"));
        assertEquals("4", server.records.get(0).get("bq"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCentreChosenIsRefusedAndTheScreenStays() {
        open(7);
        // Position 0 is the prompt, so nothing is posted and the screen stays open.
        verifyWith(0);
        assertEquals("--Select Health Center--", centres.getSelectedItem());
        assertTrue(server.records.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScannedCentreTheServerLacksLeavesTheChoiceToTheUser() {
        // hnid 99 is not among the server's centres, so the spinner stays on the prompt; choosing
        // position 2 then sends 7.
        open(99);
        assertEquals("--Select Health Center--", centres.getSelectedItem());
        verifyWith(2);
        assertEquals("7", server.records.get(0).get("hnid"));
    }
}
