package com.projeto.paulo.mysmarthealthcare;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user's doctors, a row each with its name and its type and contact.
 */
public class ListMedicos extends FetchListFragment {

    public ListMedicos() {
        super("fetch_medicos.php");
    }

    @Override
    protected void addRows(JSONObject item) throws JSONException {
        addRow(item.getString("nome"), item.optString("tipo") + " " + item.optString("contacto"));
    }
}
