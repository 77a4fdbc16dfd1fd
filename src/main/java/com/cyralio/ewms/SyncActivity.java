/*
 * Shows and uploads the collections saved by the scan screen. Every method reads the same
 * "ewms_shared_pref" preferences: the "colids" set names the entries, and keys such as "weight"+id
 * hold each entry's values. syncData starts one SyncData task per complete entry and handles each
 * result in its callback. attachItemToList turns the entries into Collection rows for the list, or
 * hides the list and the sync button when there are none. A long press removes an id from the set,
 * and the floating button runs syncData again.
 */
package com.cyralio.ewms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.ArraySet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyralio.ewms.adapter.CollectionListAdapter;
import com.cyralio.ewms.async.SyncData;
import com.cyralio.ewms.model.Collection;
import com.cyralio.ewms.util.Constants;
import com.cyralio.ewms.util.UtilitySystemFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the stored collections that still have to be uploaded and syncs them.
 */
public class SyncActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before syncData or attachItemToList run, since both read from it.
     */
    SharedPreferences sharedPreferences;

    /**
     * Rows shown by the list adapter; attachItemToList appends to it.
     */
    private List<Collection> collectionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        sharedPreferences = this.getSharedPreferences("ewms_shared_pref", Context.MODE_PRIVATE);
        // First check that internet is there or not

        if (new UtilitySystemFunction().haveNetworkConnection(getApplicationContext())) {
            syncData();
            // Read right after the tasks are started, so it reflects the set before any upload
            // result has arrived.
            Set<String> collectionCenterSet = sharedPreferences.getStringSet("colids", new ArraySet<String>());
            // An empty set hides the list and the sync button and shows the no-data text instead.
            if(collectionCenterSet.isEmpty()) {
                ListView listView = (ListView) findViewById(R.id.syncList);
                listView.setVisibility(View.GONE);
                View tv = findViewById(R.id.noDataToSyncText);
                tv.setVisibility(View.VISIBLE);
                View fab = findViewById(R.id.fab);
                fab.setVisibility(View.GONE);
            } else {
                // If the set has entries but all of them fail the checks in attachItemToList, that
                // method shows the no-data view.
                attachItemToList();
            }
        } else {
            Set<String> collectionsToBeUpdated = sharedPreferences.getStringSet("colids", new ArraySet<String>());
            if(collectionsToBeUpdated.isEmpty()) {
                ListView listView = (ListView) findViewById(R.id.syncList);
                listView.setVisibility(View.GONE);
                View tv = findViewById(R.id.noDataToSyncText);
                tv.setVisibility(View.VISIBLE);
                View fab = findViewById(R.id.fab);
                fab.setVisibility(View.GONE);
            } else {
                attachItemToList();
            }
        }


        final ListView listView = (ListView) findViewById(R.id.syncList);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Ask for confirmation before deleting the item
                final Collection obj = (Collection) listView.getItemAtPosition(position);
                final AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                builder.setTitle(SyncActivity.this.getString(R.string.delete_confirm))
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences sharedPref = SyncActivity.this.getSharedPreferences("ewms_shared_pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Only the id leaves the set; the entry's weight, timestamp and
                                // other keys stay stored, but every loop here walks the set, so
                                // the entry is no longer listed or uploaded.
                                Set<String> set = new ArraySet<String>(sharedPref.getStringSet("colids", new ArraySet<String>()));
                                set.remove(obj.getColid()); //removing the collection center id from the set then updating the sharedPreference with deleting collection center id
                                editor.remove("colids");
                                editor.apply();
                                editor.putStringSet("colids", set);
                                editor.commit();
                                editor.apply();
                                Toast.makeText(SyncActivity.this, "Item deleted successfully.", Toast.LENGTH_SHORT).show();

                                // The adapter is emptied before the list is rebuilt from the
                                // updated set.
                                CollectionListAdapter adapter = (CollectionListAdapter) listView.getAdapter();
                                adapter.clear();
                                adapter.notifyDataSetChanged();

                                attachItemToList();
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return false;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Now sync the data -- call for syncData
                syncData();
                // Checked right after the uploads are started, not after they finish; a non-empty
                // set leaves the view unchanged.
                Set<String> collectionCenterSet = sharedPreferences.getStringSet("colids", new ArraySet<String>());
                if(collectionCenterSet.isEmpty()) {
                    ListView listView = (ListView) findViewById(R.id.syncList);
                    listView.setVisibility(View.GONE);
                    View tv = findViewById(R.id.noDataToSyncText);
                    tv.setVisibility(View.VISIBLE);
                    View fab = findViewById(R.id.fab);
                    fab.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Set up the action bar, if the API is available.
     */
    private void setupActionBar() {
        // The Up button is only enabled on HONEYCOMB or later; on older versions the bar is left
        // as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen, and returning true marks the navigation as handled.
        finish();
        return true;
    }

    /**
     * Starts one upload per complete entry; each result comes back later, one at a time, through
     * processFinish.
     */
    public void syncData() {
        // This function will call the service and will sync the data.
        Set<String> collectionCenterSet = sharedPreferences.getStringSet("colids", new ArraySet<String>());
        for(String cc : collectionCenterSet) {
            JSONObject data = new JSONObject();
            // Missing keys give 0, which the check below treats as an incomplete entry.
            Float weight = sharedPreferences.getFloat("weight"+cc, 0.0f);
            Long timeStamp = sharedPreferences.getLong("timestamp"+cc, 0L);
            try {
                // An empty id, a weight of exactly 0 or a timestamp of 0 skips the entry. Example:
                // id C7 with weight 12.5 and timestamp 1000 gives an object holding weight 12.5,
                // colid "C7" and timestamp 1000.
                if (!cc.equals("") && !weight.equals(0.0f) && !timeStamp.equals(0l)) {
                    data.put("weight", weight);
                    data.put("colid", cc);
                    data.put("timestamp", timeStamp);
                    // The email and token come from the same preferences and default to empty
                    // strings when absent; the id is also passed on its own.
                    SyncData syncDataTask = new SyncData(data.toString(),sharedPreferences.getString("userEmail",""), sharedPreferences.getString("sgdm_security_token",""), cc, SyncActivity.this.getApplicationContext(), new SyncData.AsyncResponse() {
                        @Override
                        public void processFinish(Integer result) {
                            // Only DATA_SUCCESS redraws the list; every other code only shows a
                            // message, so the entry stays listed.
                            if(result.equals(Constants.DATA_SUCCESS)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "Data Successfully uploaded", Toast.LENGTH_SHORT).show();
                                ListView listView = (ListView) findViewById(R.id.syncList);
                                CollectionListAdapter adapter = (CollectionListAdapter) listView.getAdapter();
                                adapter.clear();
                                adapter.notifyDataSetChanged();

                                attachItemToList();
                            } else if (result.equals(Constants.ERROR_COLLECTION_CENTER_NOT_SCAN)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "Please scan at collection center first ......", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(Constants.ERROR_WEIGHT_ALREADY_EXISTS)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "QR code already scanned ......", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(Constants.ERROR_OTHER_HCF_QR_CODE)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "You are not authorized to scan this QR Code ......", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(Constants.INVALID_USER)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "Invalid User !!!!!! Either you have been logged out from device or invalid credential. Please re-login to upload the data ......", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(Constants.INVALID_QR_CODE)) {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "QR code not properly scanned. Please retry ......", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SyncActivity.this.getApplicationContext(), "There is some error in uploading. Please try again ......", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    //Call the function to upload the data
                    syncDataTask.execute();
                }
            } catch(JSONException je) {
                // Any exception ends the loop, so entries after the failing one are not sent in
                // this call.
                break;
            } catch(NullPointerException ne) {
                break;
            }
        }
    }

    /**
     * This method will attach the collection details to the list
     */
    private void attachItemToList () {
        // Prepare and attach the data to the list
        Set<String> collectionCenterSet = sharedPreferences.getStringSet("colids", new ArraySet<String>());

        // Uses the same checks as syncData, so the list shows exactly the entries that would be
        // uploaded.
        for(String cc : collectionCenterSet) {
            JSONObject data = new JSONObject();
            Float weight = sharedPreferences.getFloat("weight"+cc, 0.0f);
            Long timeStamp = sharedPreferences.getLong("timestamp"+cc, 0L);
            // A missing sequence number is shown as "0", and a missing color as an empty string.
            Long qrCodeSeq = sharedPreferences.getLong("qrCodeSeq"+cc, 0L);
            String colorDetail = sharedPreferences.getString("bagColor"+cc, "");

            try {
                if (!cc.equals("") && !weight.equals(0.0f) && !timeStamp.equals(0l)) {
                    data.put("weight", weight);
                    data.put("colid", cc);
                    data.put("timestamp", timeStamp);
                    Collection collection = new Collection();
                    collection.setColid(cc);
                    // Going through the float's text keeps its short decimal form: 12.3f becomes
                    // 12.3, while widening it directly would give 12.300000190734863.
                    collection.setWeight(Double.valueOf(weight.toString()));
                    collection.setQrCodeSeq(qrCodeSeq+"");
                    collection.setColorDetail(colorDetail);
                    collectionList.add(collection);
                }
            } catch (JSONException je){
                break;
            } catch (NullPointerException ne) {
                break;
            }
        }

        //Get the Listview and prepare the list items
        if(collectionList.isEmpty()) {
            // runOnUiThread runs the block at once when called on the UI thread and posts it to
            // that thread otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) findViewById(R.id.syncList);
                    listView.setVisibility(View.GONE);
                    View tv = findViewById(R.id.noDataToSyncText);
                    tv.setVisibility(View.VISIBLE);
                    View fab = findViewById(R.id.fab);
                    fab.setVisibility(View.GONE);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) findViewById(R.id.syncList);
                    // A new adapter is built over collectionList on every call.
                    final CollectionListAdapter collectionListAdapter = new CollectionListAdapter(SyncActivity.this, SyncActivity.this.collectionList);
                    listView.setAdapter(collectionListAdapter);
                    collectionListAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
