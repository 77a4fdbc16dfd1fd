/*
 * Shows the bucket counts and quantities read from a scanned QR code, lets the user pick a health
 * centre and correct the figures, then posts them to the server for verification. onCreate parses
 * the "json" intent extra into the fields and the form, then starts GetHealthCenter, which fills
 * the spinner and preselects the scanned centre. VerifyQrCodeTask runs each time the Verify button
 * is pressed. The scan sets crid and recHnId, the centre task fills hnIds and recHnIndex, and the
 * spinner listener keeps hnId in step with the user's choice.
 */
package com.cyralio.ewms.extra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cyralio.ewms.R;
import com.cyralio.ewms.util.Constants;
import com.cyralio.ewms.util.HttpHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyQrCodeActivity extends AppCompatActivity {
    /**
     * Collection record id from the scan, sent back unchanged with the verify request.
     */
    private Integer crid;
    /**
     * Id of the centre currently chosen. -1 means none, which is also the id paired with the
     * placeholder entry.
     */
    private Integer hnId = -1;
    /**
     * Centre id carried in the scanned code, used to preselect the spinner.
     */
    private Integer recHnId = -1;
    /**
     * Spinner position of recHnId. It is one more than the array index because position 0 is the
     * placeholder, and it stays -1 when no centre matches.
     */
    private Integer recHnIndex = -1;
    /**
     * Ids in the same order as the spinner entries, so a spinner position indexes straight into
     * this list. GetHealthCenter fills it on the UI thread.
     */
    private List<Integer> hnIds = new ArrayList<>();
    Spinner hnIdSpinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_qr_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        hnIdSpinner = (Spinner) findViewById(R.id.hnId);
        // The centre chosen in the spinner is the one Verify sends.
        hnIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with hnIds [-1, 7, 9], choosing position 2 sets hnId to 9, and choosing
                // the placeholder sets it back to -1.
                hnId = position < 0 ? -1 : hnIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Intent intent = getIntent();
        // A missing key or a non-numeric id throws here, so a bad scan never reaches the form or
        // the network.
        try {
            JSONObject json = new JSONObject(intent.getStringExtra("json"));
            recHnId = json.getInt("hnid");
            crid = json.getInt("crid");
            json.getString("hn");
            final String redBc = json.getString("rc");
            final String redBq = json.getString("rq");
            final String bluBc = json.getString("bc");
            final String bluBq = json.getString("bq");
            final String yelBc = json.getString("yc");
            final String yelBq = json.getString("yq");
            final String whiBc = json.getString("wc");
            final String whiBq = json.getString("wq");

            EditText redBucketCount = (EditText) findViewById(R.id.redBucketCount);
            EditText redBucketQty = (EditText) findViewById(R.id.redBucketQty);
            EditText yellowBucketCount = (EditText) findViewById(R.id.yellowBucketCount);
            EditText yellowBucketQty = (EditText) findViewById(R.id.yellowBucketQty);
            EditText blueBucketCount = (EditText) findViewById(R.id.blueBucketCount);
            EditText blueBucketQty = (EditText) findViewById(R.id.blueBucketQty);
            EditText whiteBucketCount = (EditText) findViewById(R.id.whiteBucketCount);
            EditText whiteBucketQty = (EditText) findViewById(R.id.whiteBucketQty);

            // The scanned values only prefill editable fields, and the user may change them before
            // verifying.
            redBucketCount.setText(redBc);
            redBucketQty.setText(redBq);
            yellowBucketCount.setText(yelBc);
            yellowBucketQty.setText(yelBq);
            blueBucketCount.setText(bluBc);
            blueBucketQty.setText(bluBq);
            whiteBucketCount.setText(whiBc);
            whiteBucketQty.setText(whiBq);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "QR Code not scanned properly or Invalid QR code", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The stored security token is what authenticates the centre lookup.
        SharedPreferences sp = getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
        String sgdmSecurityToken = sp.getString("sgdm_security_token","");
        GetHealthCenter getHealthCenter = new GetHealthCenter(sgdmSecurityToken);
        getHealthCenter.execute();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button verifyQRCode =  (Button) findViewById(R.id.verifyQrCode);
        verifyQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText redBucketCount = (EditText) findViewById(R.id.redBucketCount);
                EditText redBucketQty = (EditText) findViewById(R.id.redBucketQty);
                EditText yellowBucketCount = (EditText) findViewById(R.id.yellowBucketCount);
                EditText yellowBucketQty = (EditText) findViewById(R.id.yellowBucketQty);
                EditText blueBucketCount = (EditText) findViewById(R.id.blueBucketCount);
                EditText blueBucketQty = (EditText) findViewById(R.id.blueBucketQty);
                EditText whiteBucketCount = (EditText) findViewById(R.id.whiteBucketCount);
                EditText whiteBucketQty = (EditText) findViewById(R.id.whiteBucketQty);
                // The payload is rebuilt from the fields at click time, so any edits replace the
                // scanned figures. Counts and quantities go as the strings typed, with no
                // checking.
                JSONObject json = new JSONObject();
                try {
                    json.put("hn", "Sample Clinic");
                    json.put("crid", crid);
                    json.put("hnid", hnId);
                    json.put("rc", redBucketCount.getText().toString());
                    json.put("rq", redBucketQty.getText().toString());
                    json.put("yc", yellowBucketCount.getText().toString());
                    json.put("yq", yellowBucketQty.getText().toString());
                    json.put("bc", blueBucketCount.getText().toString());
                    json.put("bq", blueBucketQty.getText().toString());
                    json.put("wc", whiteBucketCount.getText().toString());
                    json.put("wq", whiteBucketQty.getText().toString());
                    // "cd" carries the click time in milliseconds since the epoch.
                    json.put("cd", (new Date()).getTime());
                    VerifyQrCodeTask verifyQrCodeTask = new VerifyQrCodeTask(json.toString());
                    verifyQrCodeTask.execute((Void) null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the verify payload as the form field "json". A true result closes the screen, while
     * false leaves the user on the form with a toast so they can retry.
     */
    public class VerifyQrCodeTask extends AsyncTask<Void, Void, Boolean> {

        private final String jsonString;

        VerifyQrCodeTask(String jsonString) {
            this.jsonString = jsonString;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject jsonObjectResp = new JSONObject();
            HttpHandler sh = new HttpHandler();
            Map<String, String> data = new HashMap<>();
            data.put("json", jsonString);
            try {
                String url = Constants.URL+"/showVerifyRecord.html";
                jsonObjectResp = sh.makeServiceCall(url, "POST", data, jsonObjectResp);
                // Success needs a non-null reply whose "rec_verified" equals "SUCCESS". A reply
                // without that key throws, is caught, and gives false.
                if (jsonObjectResp != null && jsonObjectResp.getString("rec_verified").equals("SUCCESS")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                finish();
            } else {
                Toast.makeText(VerifyQrCodeActivity.this, "Record not verified", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the health-centre list, sending the token in form field "sst", and loads it into the
     * spinner. The reply must hold two arrays, "jsnArrName" and "jsnArrId", paired by index.
     */
    public class GetHealthCenter extends AsyncTask<Void, Void, Boolean> {
        private final String sgdmSecurityToken;
        GetHealthCenter(String sgdmSecurityToken) {
            this.sgdmSecurityToken = sgdmSecurityToken;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject jsonObjectResp = new JSONObject();
            HttpHandler sh = new HttpHandler();
            Map<String, String> data = new HashMap<>();
            data.put("sst", sgdmSecurityToken);
            try {
                String url = Constants.URL+"/showHealthCenter.html";
                jsonObjectResp = sh.makeServiceCall(url, "POST", data, jsonObjectResp);
                if (jsonObjectResp != null) {
                    final JSONArray hcArr = jsonObjectResp.getJSONArray("jsnArrName");
                    final JSONArray hcIdArr = jsonObjectResp.getJSONArray("jsnArrId");
                    // Adapter changes must happen on the UI thread. This runnable is queued on the
                    // main thread before onPostExecute, so the adapter is in place before the
                    // selection is applied.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<String> hnNames = new ArrayList<>();
                                // The placeholder name and its -1 id are added together to keep
                                // names and ids aligned.
                                hnNames.add("--Select Health Center--");
                                hnIds.add(-1);
                                for(int i=0; i<hcArr.length(); i++) {
                                    hnNames.add(hcArr.getString(i));
                                    Integer hnId = hcIdArr.getInt(i);
                                    hnIds.add(hnId);
                                    if(hnId.equals(recHnId)) {
                                        VerifyQrCodeActivity.this.hnId = hnId;
                                        // Example: recHnId 9 with ids [7, 9] matches at i = 1,
                                        // which gives spinner position 2 after the placeholder.
                                        recHnIndex = i+1;
                                    }
                                }
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(VerifyQrCodeActivity.this, android.R.layout.simple_spinner_item, hnNames);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Spinner spinner = (Spinner) findViewById(R.id.hnId);
                                spinner.setAdapter(arrayAdapter);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // True means only that the reply held both arrays. It does not mean the
                    // runnable managed to build the adapter.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                 // Selecting the scanned centre also fires onItemSelected, which sets hnId.
                 hnIdSpinner.setSelection(recHnIndex);
            }
        }


        @Override
        protected void onCancelled() {
        }
    }
}
