/*
 * Shows and edits the logged-in user's clinical record: name, surname, birth date, gender, height,
 * weight and blood type. After the view is created, FetchClinicaAsyncTask loads the record into
 * string fields and then copies them into the text fields and spinners. A swipe-down gesture runs
 * the same fetch again. The save button runs UpdateClinicaAsyncTask only when the typed current
 * password equals the one held in the session, and it sends every field's current value. Both
 * tasks start only when the network is available, and both share the pDialog progress dialog.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * {@link EcraClinica.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EcraClinica#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EcraClinica extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private EditText etNome, etApelido, etDataNasc;
    private Spinner spinnerGenero, spinnerTipoSangue;
    private EditText etAltura, etPeso, etPass;
    private Session session;
    /**
     * Holds the dialog of whichever task started last. Each onPreExecute replaces it, and each
     * onPostExecute dismisses the dialog currently stored here.
     */
    private ProgressDialog pDialog;
    /**
     * Result code of the last update, written on the background thread and read in onPostExecute.
     */
    private int success;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Values from the last fetch, filled off the main thread and copied into the views in
     * onPostExecute.
     */
    private String nome, apelido, dataNasc, genero, altura, peso, tipoSangue;

    // JSON node keys
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";

    private static final String KEY_EVENT_NOME = "nome";
    private static final String KEY_EVENT_APELIDO = "apelido";
    private static final String KEY_EVENT_DATANASC = "dataNasc";
    private static final String KEY_EVENT_GENERO = "genero";
    private static final String KEY_EVENT_ALTURA = "altura";
    private static final String KEY_EVENT_PESO = "peso";
    private static final String KEY_EVENT_TIPOSANG = "tipoSangue";

    public EcraClinica() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EcraClinica.
     */
    public static EcraClinica newInstance(String param1, String param2) {
        EcraClinica fragment = new EcraClinica();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // retrieving the currently logged in user name
        session = new Session(getContext());

        // Reset to empty so that a failed first fetch leaves the text fields blank, and the
        // spinner mapping falls through to its defaults.
        dataNasc = "";
        nome = "";
        apelido = "";
        altura = "";
        peso = "";
        genero = "";
        tipoSangue = "";

        etNome = view.findViewById(R.id.textViewData);
        etApelido = view.findViewById(R.id.textViewTipo);
        spinnerGenero = view.findViewById(R.id.spinnerGenero);
        etAltura = view.findViewById(R.id.textViewAltura);
        etPeso = view.findViewById(R.id.textViewPeso2);
        spinnerTipoSangue = view.findViewById(R.id.spinnerSangue);
        etDataNasc = view.findViewById(R.id.textViewDescricao);
        new setDate(etDataNasc, getActivity());

        etPass = view.findViewById(R.id.textViewPassword);

        // tipos de sangue
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(getActivity(),
                R.array.sangue_array, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoSangue.setAdapter(adapterType);
        spinnerTipoSangue.setSelection(0);

        // tipos de Genero
        ArrayAdapter<CharSequence> adapterGenero = ArrayAdapter.createFromResource(getActivity(),
                R.array.genero_array, android.R.layout.simple_spinner_item);
        adapterGenero.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGenero.setAdapter(adapterGenero);
        spinnerGenero.setSelection(0);

        swipeLayout = view.findViewById(R.id.swipeContainer);

        Button saveBtn = view.findViewById(R.id.buttonLocal);
        saveBtn.setOnClickListener(this);

        // The initial load runs only when the network is available; otherwise the form stays empty
        // until a refresh succeeds.
        if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
            new FetchClinicaAsyncTask().execute(); // carrega a ficha clínica
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                    new FetchClinicaAsyncTask().execute(); // carrega a ficha clínica
                }

                // The refresh indicator is cleared after a fixed 1000 ms, whether or not the fetch
                // has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        // Schemes here.
        swipeLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ecra_clinica, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching throws RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Compares the typed current password with the session copy. A match while offline does
        // nothing and shows no message.
        if(etPass.getText().toString().equals(session.getPassword())) { // verifica se digitou a password corretamente
            if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                new UpdateClinicaAsyncTask().execute();//updates server
            }
        } else {
            Toast.makeText(getContext(), "Password atual incorreta!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Sends the whole form to update_clinica.php by POST and shows a toast only when the server
     * reports success 1.
     */
    private class UpdateClinicaAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Atualizando utilizador...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpJsonParser jsonParser = new HttpJsonParser();

            // Building Parameters
            Map<String, String> params = new HashMap<>();
            // The typed current password is sent with the username alongside the new values.
            params.put("username", session.getUsername());
            params.put("passwordAtual", etPass.getText().toString());
            params.put("nome", etNome.getText().toString());
            params.put("apelido", etApelido.getText().toString());
            params.put("dataNasc", etDataNasc.getText().toString());
            // Spinner choices are sent as their displayed labels, not as positions.
            params.put("genero", spinnerGenero.getSelectedItem().toString());
            params.put("altura", etAltura.getText().toString());
            params.put("peso", etPeso.getText().toString());
            params.put("tipoSangue", spinnerTipoSangue.getSelectedItem().toString());

            Log.d("asfas",spinnerTipoSangue.getSelectedItem().toString());

            JSONObject json = jsonParser.makeHttpRequest("update_clinica.php", "POST", params);

            // Each save starts as a failure, and no reply leaves it one.
            success = 0;
            if (json == null) {
                return null;
            }
            try {
                success = json.getInt(KEY_SUCCESS);
                if (success == 1) {
                    Log.v("Resultado da operação:", json.getString(KEY_DATA));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A screen that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            pDialog.dismiss(); // dismiss the dialog once done
            // Any result other than 1, including no reply at all, just closes the dialog with no
            // message.
            if (success == 1) {
                Toast.makeText(getContext(), "Ficha Clínica atualizada", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the record for the session username by GET and holds it in the string fields until
     * onPostExecute shows it.
     */
    private class FetchClinicaAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Carregando eventos...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpJsonParser jsonParser = new HttpJsonParser();

            // Building Parameters
            Map<String, String> params = new HashMap<>();
            params.put("username", session.getUsername());

            JSONObject json = jsonParser.makeHttpRequest("fetch_clinica.php", "GET", params);

            // No reply leaves the fields empty.
            if (json == null) {
                return null;
            }
            // checking json success tag
            try {
                // A success other than 1 leaves the fields with their previous values, which are
                // blank on the first load.
                int success = json.getInt(KEY_SUCCESS);
                if (success == 1) {
                    Log.v("Resultado da operação:", json.getString(KEY_DATA));
                    JSONArray data = json.getJSONArray(KEY_DATA);

                    // Every row overwrites the same fields, so if the reply holds several rows,
                    // the last one is shown.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);

                        nome = c.getString(KEY_EVENT_NOME);
                        apelido = c.getString(KEY_EVENT_APELIDO);
                        dataNasc = c.getString(KEY_EVENT_DATANASC);
                        genero = c.getString(KEY_EVENT_GENERO);
                        altura = c.getString(KEY_EVENT_ALTURA);
                        peso = c.getString(KEY_EVENT_PESO);
                        tipoSangue = c.getString(KEY_EVENT_TIPOSANG);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A screen that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            // Closes the dialog stored in pDialog; if an update started after this fetch, that is
            // the update's dialog.
            pDialog.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    etNome.setText(nome);
                    etApelido.setText(apelido);

                    // Spinner positions are fixed: Masculino is 1 and Feminino is 2. Any other
                    // value, including empty, leaves the current selection unchanged.
                    if(genero.equals("Masculino")){
                        spinnerGenero.setSelection(1);
                    }else if(genero.equals("Feminino")){
                        spinnerGenero.setSelection(2);
                    }

                    etAltura.setText(altura);
                    etPeso.setText(peso);

                    // These positions must match the order in the blood type array resource: A is
                    // 1, B is 2, AB is 3 and O is 4. Any other string, including an empty one,
                    // selects position 0.
                    switch (tipoSangue) {
                        case "A":
                            spinnerTipoSangue.setSelection(1);
                            break;
                        case "B":
                            spinnerTipoSangue.setSelection(2);
                            break;
                        case "AB":
                            spinnerTipoSangue.setSelection(3);
                            break;
                        case "O":
                            spinnerTipoSangue.setSelection(4);
                            break;
                        default:
                            spinnerTipoSangue.setSelection(0);
                            break;
                    }

                    etDataNasc.setText(dataNasc);
                }
            });
        }
    }
}
