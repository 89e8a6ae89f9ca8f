/*
 * Collects the form's text fields, two dates, a time and two repeat spinners, and submits them to
 * addmedicamento.php. onViewCreated binds the fields, fills both spinners and wires the time
 * picker and the add button. A click starts AddMedicamentoAsyncTask only when a network is
 * available. The task reads the fields in doInBackground and stores the server's reply in the
 * shared success field. onPostExecute then reads that field to open ListMedicamentos or show an
 * error toast. The host activity must implement OnFragmentInteractionListener, or onAttach throws.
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

public class AddMedicamento extends Fragment implements MultiSelectionSpinner.OnMultipleItemsSelectedListener {

    /**
     * Bound in onViewCreated and read by doInBackground; the task is started only from the add
     * button's listener set up there, so the fields are bound by then.
     */
    private EditText horaPicker, nomeMedicamento, dosagem,
            descricaoMedicamento, instrucaoMedicamento, quantAtual, quantLimite;

    private EditText dataInicial, dataFim;

    private Button addMedicamento;

    private Session session;

    private Spinner spinnerRepDiaria;

    private MultiSelectionSpinner spinnerRepSemanal;

    private OnFragmentInteractionListener mListener;

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so each submit replaces the previous
     * dialog reference.
     */
    private ProgressDialog pDialog;

    /**
     * Keys read from the server's JSON reply: success decides the outcome, data is only logged.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA= "data";

    /**
     * Written by doInBackground and read by onPostExecute; 1 means the server added the entry, and
     * any other value is treated as an error.
     */
    private int success;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public AddMedicamento() {
        // Required empty public constructor
    }

    public static AddMedicamento newInstance(String param1, String param2) {
        AddMedicamento fragment = new AddMedicamento();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_medicamento, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        session = new Session(getContext());

        nomeMedicamento = view.findViewById(R.id.editTextNome);
        dosagem = view.findViewById(R.id.textViewData5);
        descricaoMedicamento = view.findViewById(R.id.textViewDescricao);
        instrucaoMedicamento = view.findViewById(R.id.textViewDescricao3);
        quantAtual = view.findViewById(R.id.textViewQuantAtual);
        quantLimite = view.findViewById(R.id.textViewQuantLimite);

        dataInicial = view.findViewById(R.id.textViewDataInicial);
        dataFim = view.findViewById(R.id.textViewDataFinal);

        spinnerRepDiaria = view.findViewById(R.id.spinner2);
        spinnerRepSemanal = view.findViewById(R.id.spinner3);

        // The daily-repeat choices come from the repeticao_array resource. Preselecting index 0
        // means rdiaria always has a value to send, as long as the array is not empty.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.repeticao_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRepDiaria.setAdapter(adapter);
        spinnerRepDiaria.setSelection(0);

        // The weekday names start at Sunday; the spinner's getSelectedItemsAsString result is what
        // goes out as diaSemana.
        String[] items = new String[]{"Domingo", "Segunda", "Terça", "Quarta",
                "Quinta", "Sexta", "Sábado"};

        spinnerRepSemanal.setItems(items);
        spinnerRepSemanal.setSelection(0);
        // The listener callbacks below do nothing, so the weekly selection is read only when the
        // form is submitted.
        spinnerRepSemanal.setListener(this);

        // The setDate objects are not kept; the chosen dates are read back from the two EditText
        // fields at submit.
        new setDate(dataInicial, getActivity());
        new setDate(dataFim, getActivity());

        addMedicamento = view.findViewById(R.id.buttonAdd);
        addMedicamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the click does nothing, and no message is shown.
                if(CheckNetworkStatus.isNetworkAvailable(getContext())){
                    new AddMedicamento.AddMedicamentoAsyncTask().execute();
                }
            }
        });

        horaPicker = view.findViewById(R.id.textViewHora);
        horaPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current hour and minute, in 24-hour mode (the final true
                // argument).
                final Calendar timeCalendar = Calendar.getInstance();
                int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = timeCalendar.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext()
                        , new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // Pads each part to two digits, so hour 9 and minute 5 become "09:05",
                        // while 14 and 30 become "14:30".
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



    /**
     * Forwards to the host only while attached; onDetach clears mListener, so calls after
     * detaching are ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast here is what lets onButtonPressed reach the host; a host without the interface
        // fails at once with RuntimeException.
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

    /**
     * Both callbacks are empty; the selection is pulled from the spinner at submit time instead.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {

    }

    @Override
    public void selectedStrings(List<String> strings) {
    }

    /**
     * Runs one add request: onPreExecute shows the dialog, doInBackground builds and sends the
     * parameters, and onPostExecute or onCancelled reports the result on the UI thread.
     */
    private class AddMedicamentoAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Adicionando medicamento...");
            pDialog.setIndeterminate(false);
            // Cancelable means the user can close the dialog with back. That does not stop the
            // task, and onPostExecute still calls dismiss.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpJsonParser jsonParser = new HttpJsonParser();
            Map<String, String> httpParams = new HashMap<>();

            // The username is always sent. The text fields below are added only when non-empty, so
            // a blank field reaches the server as a missing key, not an empty value: leaving
            // dosagem blank sends no dosagem parameter at all.
            httpParams.put("username", session.getUsername());

            if (!dosagem.getText().toString().equals("")) {
                httpParams.put("dosagem", dosagem.getText().toString());
            }

            if (!instrucaoMedicamento.getText().toString().equals("")) {
                httpParams.put("instrucao", instrucaoMedicamento.getText().toString());
            }

            if (!quantAtual.getText().toString().equals("")) {
                httpParams.put("qatual", quantAtual.getText().toString());
            }

            if (!quantLimite.getText().toString().equals("")) {
                httpParams.put("qlimite", quantLimite.getText().toString());
            }

            if (!nomeMedicamento.getText().toString().equals("")) {
                httpParams.put("nome", nomeMedicamento.getText().toString());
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

            if (!descricaoMedicamento.getText().toString().equals("")) {
                httpParams.put("descricao", descricaoMedicamento.getText().toString());
            }

            // The spinner values are always sent, even when the user never changed them.
            httpParams.put("rdiaria", spinnerRepDiaria.getSelectedItem().toString());
            httpParams.put("diaSemana", spinnerRepSemanal.getSelectedItemsAsString());

            // The request goes out as GET with the map as its parameters; a null result is handled
            // as a failure just below.
            JSONObject json = jsonParser.makeHttpRequest("addmedicamento.php", "GET",
                    httpParams);
            // Each add starts as a failure, so only this reply's success decides.
            success = 0;
            if (json == null) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
                // onCancelled then calls onPostExecute(null), so with success still 0 the dialog
                // closes and the error toast appears.
                cancel(true);
                return null;
            }

            try {
                // Only success == 1 counts as added. A missing or non-integer key throws
                // JSONException and leaves success at 0.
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
         * Runs on the UI thread for both a finished and a cancelled task. The String argument is
         * always null, so success alone decides.
         */
        protected void onPostExecute(String args) {
            // A form that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            // dismiss the dialog once done
            pDialog.dismiss();
            // On success the form is replaced by ListMedicamentos in FragmentContainer and pushed
            // on the back stack, so back returns to this form. commitAllowingStateLoss lets the
            // commit happen even if the activity saved its state while the request ran, but the
            // change may then be lost on restore.
            if (success == 1) {
                ListMedicamentos listMedicamentos = new ListMedicamentos();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.FragmentContainer, listMedicamentos).addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                Toast.makeText(getActivity(), "Erro a adicionar medicamento!"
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
