package com.projeto.paulo.mysmarthealthcare;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user's medications, a row each with its name and its dosage.
 */
public class ListMedicamentos extends FetchListFragment {

    public ListMedicamentos() {
        super("fetch_medicamentos.php");
    }

    @Override
    protected void addRows(JSONObject item) throws JSONException {
        addRow(item.getString("nome"), item.optString("dosagem"));
    }
}
