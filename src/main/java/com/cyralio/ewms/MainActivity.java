/*
 * Scans a QR code as soon as the screen opens, reads a collection id, a sequence number and a bag
 * color from its JSON, and then asks for the bag's weight in a dialog. On submit, all these values
 * are written to the "ewms_shared_pref" preferences, keyed by the collection id, and the id is
 * added to the "colids" set. SyncActivity then opens and this screen closes. The fields set in
 * onActivityResult are read later by the dialog's submit handler, so a scan must be parsed before
 * showDialog runs. A cancelled or unreadable scan closes the screen.
 */
package com.cyralio.ewms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Activity activity;
    private View popupInputDialogView = null;
    private EditText bagWeightEditText;
    /**
     * Set from the scanned JSON and used as the suffix of every preference key written on submit.
     */
    String colid;
    Long qrCodeSeqNo;
    String colorId;
    private IntentIntegrator qrScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button scanButton = (Button) findViewById(R.id.buttonScan);
        Button welcomeButton = (Button) findViewById(R.id.buttonGenerate);
        activity = this;
        // The scanner starts right away, so the camera opens without a tap; the scan button only
        // starts a new scan.
        qrScan = new IntentIntegrator(activity);
        qrScan.setOrientationLocked(false);
        qrScan.setPrompt("Put the red line betweeen the QR Code");
        qrScan.initiateScan();
        scanButton.setOnClickListener(this);

        welcomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    //Getting the scan results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // parseActivityResult returns null when the result is not from the scanner; in that case
        // the call is passed on to the superclass and the screen closes.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                data);
        if (result != null) {
            // Null contents means the scan was cancelled or read nothing, so the screen closes
            // after the toast.
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                finish();
            } else {
                try {
                    // Expects an object such as {"colid":"C7","qrSeq":42,"bagColor":...}; a
                    // missing key, a non-numeric qrSeq or text that is not JSON throws
                    // JSONException and closes the screen.
                    JSONObject obj = new JSONObject(result.getContents());
                    colid = obj.getString("colid");
                    qrCodeSeqNo = obj.getLong("qrSeq");
                    colorId = obj.getString("bagColor");
                    showDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    //the scanned content is not the expected JSON format
                    Toast.makeText(this, "QR Code not scanned properly or Invalid QR code", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        //initiating the qr code scan
        qrScan.initiateScan();
    }

    /**
     * Builds a new dialog with a newly inflated weight field on each call, so a repeated call
     * after a bad weight shows an empty field again.
     */
    public void showDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Must run before setView, because it creates both the view and the EditText that the
        // submit handler reads.
        initPopupViewControls();
        builder.setView(popupInputDialogView).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sharedPref = MainActivity.this.getSharedPreferences("ewms_shared_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The set from getStringSet must not be changed in place, so a copy is edited;
                // rescanning an id already in the set keeps one entry, and the keys below
                // overwrite that id's earlier values.
                Set<String> set = new ArraySet<String>(sharedPref.getStringSet("colids", new ArraySet<String>()));
                set.add(colid+"");
                editor.remove("colids");
                editor.putStringSet("colids", set);
                // Example: colid C7 gives the keys qrCodeSeqC7, timestampC7, weightC7 and
                // bagColorC7.
                editor.putLong("qrCodeSeq"+ colid, qrCodeSeqNo);
                editor.putLong("timestamp"+ colid , new Date().getTime());
                // An empty or non-numeric weight is refused here, before apply, so nothing from
                // this submit is stored, and the dialog asks again.
                try {
                    // A weight such as "12.5" is stored as 12.5f; "0" also parses and is stored,
                    // but SyncActivity skips entries whose weight is 0.
                    editor.putFloat("weight"+ colid, Float.parseFloat(bagWeightEditText.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Enter the bag's weight", Toast.LENGTH_LONG).show();
                    showDialog();
                    return;
                }
                editor.putString("bagColor" + colid, colorId);
                editor.apply();
                Toast.makeText(MainActivity.this, "QR Code scanned successfully.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainActivity.this, SyncActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        MainActivity.this.finish();
                    }
                });
        // With cancel disabled, back or an outside tap does not dismiss the dialog, so it ends
        // only through Submit or Cancel.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void initPopupViewControls() {
        popupInputDialogView = LayoutInflater.from(this).inflate(R.layout.weight_entry, null);
        bagWeightEditText = (EditText) popupInputDialogView.findViewById(R.id.bag_weight);
    }

}
