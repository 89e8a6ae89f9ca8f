package com.projeto.paulo.mysmarthealthcare;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user's measurements, a row each with its name and its hour.
 */
public class ListMedicoes extends FetchListFragment {

    public ListMedicoes() {
        super("fetch_medicoes.php");
    }

    @Override
    protected void addRows(JSONObject item) throws JSONException {
        addRow(item.getString("nome"), item.optString("horaEscolhida"));
    }
}
