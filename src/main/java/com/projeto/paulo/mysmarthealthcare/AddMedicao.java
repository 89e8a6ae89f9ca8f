/*
 * Collects the form's name, description, instruction, date and time fields and two repeat
 * spinners, and submits them to addmedicao.php. onViewCreated binds the fields and wires the
 * spinners, time picker and add button. A click starts AddMedicaoAsyncTask only when
 * CheckNetworkStatus reports a network. The task reads the fields and stores the server's success
 * value in a field shared with onPostExecute, which then opens ListMedicoes or shows an error
 * toast. onAttach requires the host activity to implement OnFragmentInteractionListener.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMedicao extends Fragment implements MultiSelectionSpinner.OnMultipleItemsSelectedListener {

    private EditText horaPicker,nomeMedicao,
            descricaoMedicao, instrucaoMedicao;

    private EditText dataInicial, dataFim;

    private Button addMedicao,addImage;

    private Session session;

    private String[] repSemanal;

    private Spinner spinnerRepDiaria;

    private MultiSelectionSpinner spinnerRepSemanal;

    private OnFragmentInteractionListener mListener;

    private ProgressDialog pDialog;

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA= "data";

    /**
     * Shared between doInBackground, which writes it from the reply, and onPostExecute, which
     * branches on it; only 1 counts as added.
     */
    private int success;

    public AddMedicao() {
        // Required empty public constructor
    }

    public static AddMedicao newInstance(String param1, String param2) {
        AddMedicao fragment = new AddMedicao();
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
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Session provides the username that every request carries.
        session = new Session(getContext());

        nomeMedicao = view.findViewById(R.id.editTextNome);
        descricaoMedicao = view.findViewById(R.id.textViewDescricao);
        instrucaoMedicao = view.findViewById(R.id.textViewDescricao3);
        repSemanal = new String[7];

        dataInicial = view.findViewById(R.id.textViewDataInicial);
        dataFim = view.findViewById(R.id.textViewDataFinal);

        spinnerRepDiaria = view.findViewById(R.id.spinner2);
        spinnerRepSemanal = view.findViewById(R.id.spinner3);

        // rdiaria always has a selection because index 0 is preselected, as long as
        // repeticao_array has an entry.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.repeticao_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRepDiaria.setAdapter(adapter);
        spinnerRepDiaria.setSelection(0);

        // Index 0 is Sunday; the spinner's getSelectedItemsAsString output is sent as diaSemana.
        String[] items = new String[]{"Domingo", "Segunda", "Terça", "Quarta",
                "Quinta", "Sexta", "Sábado"};

        spinnerRepSemanal.setItems(items);
        spinnerRepSemanal.setSelection(0);

        // The registered callbacks are empty, so only the spinner's state at submit time matters.
        spinnerRepSemanal.setListener(this);

        // The setDate instances are not stored; the dates are taken back from the EditText fields
        // when submitting.
        new setDate(dataInicial, getActivity());
        new setDate(dataFim, getActivity());

        addMedicao = view.findViewById(R.id.buttonAdd);
        addMedicao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the click is silently ignored.
                if(CheckNetworkStatus.isNetworkAvailable(getContext())){

                    new AddMedicao.AddMedicaoAsyncTask().execute();
                }

            }
        });

        horaPicker = view.findViewById(R.id.textViewHora);
        horaPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at the current time; the true argument selects 24-hour display.
                final Calendar timeCalendar = Calendar.getInstance();
                int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = timeCalendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext()
                        , new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // Pads to two digits: 7 and 0 give "07:00", while 18 and 45 give "18:45".
                        String hour = (i<10) ? "0"+i : i+"";
                        String minute = (i1<10) ? "0"+i1 : i1+"";
                        horaPicker.setText(hour+":"+minute);
                    }
                }, hour, minute, true);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_medicao, container, false);

        return view;
    }

    /**
     * Calls the host only between onAttach and onDetach, since onDetach nulls mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface throws at attach time rather than later in
        // onButtonPressed.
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
    public void selectedIndices(List<Integer> indices) {

    }

    @Override
    public void selectedStrings(List<String> strings) {

    }

    /**
     * An AsyncTask can be executed only once, so each click builds a new task.
     */
    private class AddMedicaoAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Adicionando medição...");
            pDialog.setIndeterminate(false);
            // Back can close the dialog but not the task; onPostExecute still calls dismiss.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected String doInBackground(String... args) {
            HttpJsonParser jsonParser = new HttpJsonParser();
            Map<String, String> httpParams = new HashMap<>();

            // username is always present. Each text field is added only when non-empty, so an
            // empty description means no descricao key at all.
            httpParams.put("username", session.getUsername());

            if (!instrucaoMedicao.getText().toString().equals("")) {
                httpParams.put("instrucao", instrucaoMedicao.getText().toString());
            }

            if (!nomeMedicao.getText().toString().equals("")) {
                httpParams.put("nome", nomeMedicao.getText().toString());
            }

            if (!dataInicial.getText().toString().equals("")) {
                httpParams.put("dataInicio", dataInicial.getText().toString());
            }

            if (!dataFim.getText().toString().equals("")) {
                httpParams.put("dataFim", dataFim.getText().toString());
            }

            if (!horaPicker.getText().toString().equals("")) {
                httpParams.put("horaEscolhida", horaPicker.getText().toString());
            }

            if (!descricaoMedicao.getText().toString().equals("")) {
                httpParams.put("descricao", descricaoMedicao.getText().toString());
            }

            // Both spinner values go out unconditionally.
            httpParams.put("rdiaria", spinnerRepDiaria.getSelectedItem().toString());
            httpParams.put("diaSemana", spinnerRepSemanal.getSelectedItemsAsString());

            // Sent as GET; a null result is treated as failure below.
            JSONObject json = jsonParser.makeHttpRequest("addmedicao.php", "GET",
                    httpParams);
            // Each add starts as a failure, so only this reply's success decides.
            success = 0;
            if (json == null) {
                // cancel(true) routes completion to onCancelled, which calls onPostExecute(null).
                // success is still 0, so the dialog closes and the error toast shows.
                cancel(true);
                return null;
            }

            try {
                // The entry counts as added only when success is exactly 1. A JSONException here
                // leaves success at 0.
                success = json.getInt(KEY_SUCCESS);
                if (success == 1) {
                    Log.v("Resultado da operação:", json.getString(KEY_DATA));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return  null;

        }

        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }

        /**
         * Handles both normal and cancelled completion on the UI thread. The argument is always
         * null, so success alone decides.
         */
        protected void onPostExecute(String args) {
            // A form that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            // dismiss the dialog once done
            pDialog.dismiss();
            // On success, ListMedicoes replaces this form with a back-stack entry, so back returns
            // here. commitAllowingStateLoss avoids an IllegalStateException if the activity saved
            // its state during the request, though the change may then be lost.
            if (success == 1) {
                ListMedicoes listMedicoes = new ListMedicoes();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.FragmentContainer, listMedicoes).addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                Toast.makeText(getActivity(), "Erro a adicionar medição!"
                        , Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
