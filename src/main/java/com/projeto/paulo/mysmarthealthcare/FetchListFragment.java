package com.projeto.paulo.mysmarthealthcare;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.SimpleAdapter;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows fetched from one of the server's php files: the shared base of the item lists and of the
 * event screens. Each argument of the fragment is sent as a request parameter of the same name.
 */
public abstract class FetchListFragment extends ListFragment {

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    private static final String KEY_TEXT1 = "text1";
    private static final String KEY_TEXT2 = "text2";

    private final String file;
    private ArrayList<HashMap<String, String>> rows;
    private Session session;

    protected FetchListFragment(String file) {
        this.file = file;
    }

    protected static Bundle arguments(String key1, String value1, String key2, String value2) {
        Bundle args = new Bundle();
        args.putString(key1, value1);
        args.putString(key2, value2);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new Session(getContext());
        if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
            new FetchAsyncTask().execute();
        }
    }

    /**
     * Adds the rows that show one item of the reply: by default one row a field, its name over its
     * value.
     */
    protected void addRows(JSONObject item) throws JSONException {
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            addRow(key, item.getString(key));
        }
    }

    protected void addRow(String text1, String text2) {
        HashMap<String, String> row = new HashMap<>();
        row.put(KEY_TEXT1, text1);
        row.put(KEY_TEXT2, text2);
        rows.add(row);
    }

    private class FetchAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            Map<String, String> params = new HashMap<>();
            params.put("username", session.getUsername());
            Bundle arguments = getArguments();
            if (arguments != null) {
                for (String key : arguments.keySet()) {
                    params.put(key, arguments.getString(key));
                }
            }

            JSONObject json = new HttpJsonParser().makeHttpRequest(file, "GET", params);
            // A new list, so that an adapter kept from an earlier view never sees this one change.
            rows = new ArrayList<>();
            try {
                if (json != null && json.getInt(KEY_SUCCESS) == 1) {
                    JSONArray data = json.getJSONArray(KEY_DATA);
                    for (int i = 0; i < data.length(); i++) {
                        addRows(data.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            setListAdapter(new SimpleAdapter(getContext(), rows,
                    android.R.layout.simple_list_item_2, new String[]{KEY_TEXT1, KEY_TEXT2},
                    new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
