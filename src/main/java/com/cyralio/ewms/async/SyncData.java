/*
 * Uploads one stored bag. doInBackground builds a three-field form (json, email, sst) from the
 * values fixed at construction and posts it through HttpHandler to saveBagWeight.html. It then
 * reduces the reply to a single status code, which onPostExecute passes on. Only a DATA_SUCCESS
 * reply touches shared preferences, so any other status leaves the entry in place for a later
 * upload. As with any AsyncTask, an instance can be executed only once.
 */
package com.cyralio.ewms.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.ArraySet;

import com.cyralio.ewms.util.Constants;
import com.cyralio.ewms.util.HttpHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uploads one stored collection to the server. On success its colid leaves "colids"; the result
 * code goes to the AsyncResponse on the main thread.
 */
public class SyncData extends AsyncTask<Void, Void, Integer> {

    public interface AsyncResponse {
        void processFinish(Integer result);
    }

    private final String json;
    private final String userEmail;
    private final String securityToken;
    private final String colid;
    private final Context context;
    private final AsyncResponse delegate;

    public SyncData(String json, String userEmail, String securityToken, String colid, Context context, AsyncResponse delegate) {
        this.json = json;
        this.userEmail = userEmail;
        this.securityToken = securityToken;
        this.colid = colid;
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Map<String, String> data = new HashMap<>();
        data.put("json", json);
        data.put("email", userEmail);
        data.put("sst", securityToken);
        JSONObject response = new HttpHandler().makeServiceCall(Constants.URL + "/saveBagWeight.html", "POST", data);
        // HttpHandler gives null when the request fails, for example when the server is down (see
        // HttpHandlerTest). That case is reported as a network problem instead of being thrown.
        if (response == null) {
            return Constants.ERROR_NETWORK_PROBLEM;
        }
        // A reply without an integer "status" member also counts as a network problem. equals
        // compares the boxed values, so a code matches whether or not Integer caches its box.
        Integer status = response.optInt("status", Constants.ERROR_NETWORK_PROBLEM);
        if (status.equals(Constants.DATA_SUCCESS)) {
            SharedPreferences sharedPref = context.getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so a copy is edited and
            // written back. apply() queues the write and does not block this worker thread.
            Set<String> set = new ArraySet<>(sharedPref.getStringSet("colids", new ArraySet<String>()));
            set.remove(colid);
            sharedPref.edit().putStringSet("colids", set).apply();
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
        delegate.processFinish(result);
    }
}
