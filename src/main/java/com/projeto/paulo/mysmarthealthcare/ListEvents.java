package com.projeto.paulo.mysmarthealthcare;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ListEvents.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ListEvents#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListEvents extends Fragment {

    private OnFragmentInteractionListener mListener;

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_EVENT_TIPO = "tipo";
    private static final String KEY_EVENT_NOME = "nome";
    private static final String KEY_EVENT_DATA = "dataEvento";
    private static final String KEY_EVENT_DATAEVENTO = "dataEvento2";
    private static final String KEY_EVENT_ID = "id";
    private static final String KEY_EVENT_TIPOEVENTO = "tipoEvento";
    private static final String KEY_DATA = "data";

    private Session session;
    private ListView listEventos;
    private EditText editTextDateEvents;
    private SwipeRefreshLayout swipeLayout;
    private Spinner spinner;
    private boolean firstTime = true; //First time the fragment is started

    private ArrayList<HashMap<String, String>> eventsList;

    private int mItemsCount;
    private int mItemsInitializedCount;

    private int mSpinnerCount;
    private int mSpinnerInitializedCount;

    public ListEvents() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ListEvents.
     */
    public static ListEvents newInstance(String param1, String param2) {
        ListEvents fragment = new ListEvents();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //Images
    int[] images = {
            R.drawable.stethoscope,
            R.drawable.exames,
            R.drawable.pills,
            R.drawable.thermometer,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        session = new Session(getContext());

        //Reset the listener counters
        if(!firstTime){ //Check if it is the first time the fragment is created
            mItemsCount = 0;
            mItemsInitializedCount = 0;
        }
        else {
            // On the first creation the initialized count already equals the final mItemsCount of
            // 1, so no date change is skipped.
            mItemsInitializedCount = 1;
        }

        // The spinner counters are reset on every view creation. The spinner reports its initial
        // selection once after layout, and that first call is skipped.
        mSpinnerCount = 0;
        mSpinnerInitializedCount = 0;


        //View and set the fragment Layout
        return inflater.inflate(R.layout.fragment_list_events, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        listEventos = view.findViewById(R.id.listEventos);
        editTextDateEvents = view.findViewById(R.id.editTextDateEvents);
        spinner = view.findViewById(R.id.spinner);

        //Create a spinner for the filter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.filtros_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // Position 0 shows every event type. Positions 1 to 4 select consultas, exames,
        // medicamentos and medições, and the order of filtros_array must match the checks in
        // doInBackground.
        spinner.setSelection(0); //Select the first option

        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String stringDate = dateFormat.format(date);

        // The text is set before the TextWatcher is attached, so this does not trigger a fetch.
        // The same text is sent to the server as dataEscolhida.
        editTextDateEvents.setText(stringDate);

        //Create the instance of setDate
        new setDate(editTextDateEvents, getActivity());


        //Load the Events
        if (CheckNetworkStatus.isNetworkAvailable(getContext()))
            new FetchEventosAsyncTask().execute();


        //SwipeLayout
        swipeLayout = view.findViewById(R.id.swipeContainer);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                    new FetchEventosAsyncTask().execute();
                }
                // The refresh indicator is hidden after 1000 ms whether or not the fetch has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        //Listener para atualizar os dados quando a data é mudada
        editTextDateEvents.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A date change received while the skip budget is not used up only increments the
                // counter, and no request is made.
                if(mItemsInitializedCount < mItemsCount) {  //Wait for the counters to finish before making the call
                    mItemsInitializedCount++;
                }
                else {
                    //Load the Events when the date is changed
                    if (CheckNetworkStatus.isNetworkAvailable(getContext()))
                        new FetchEventosAsyncTask().execute();
                }
            }
        });



        //Listener para atualizar os dados quando o filtro é mudado
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(mSpinnerInitializedCount < mSpinnerCount) {  //Wait for the counters to finish before making the call
                    mSpinnerInitializedCount++;
                }
                else {
                    //Load the Events when the filter is changed
                    if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                        Log.d("spinner", "Im retarded");
                        new FetchEventosAsyncTask().execute();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both counters become 1 only here, after the listeners are attached. On a recreated view
        // the first text change and the first spinner selection are therefore counted and skipped,
        // because this method has already started a fetch.
        mItemsCount = 1;
        mSpinnerCount = 1;
        // The fragment instance outlives its view when it sits on the back stack, so this flag
        // keeps its value when onCreateView runs again.
        firstTime = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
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

    // Construction of the list
    private void populateList(ArrayList<HashMap<String, String>> eventList, ListView
            listView, int layout){
        // An empty list leaves the adapter null from onPreExecute and sets no click listener.
        if(!eventList.isEmpty()) {
            //Sort the data
            Collections.sort(eventList, new MapComparator(KEY_EVENT_DATA));

            // Keys used in Hashmap
            String[] from = {
                    KEY_EVENT_ID,
                    KEY_EVENT_TIPOEVENTO,
                    KEY_EVENT_DATAEVENTO,
                    KEY_EVENT_TIPO,
                    KEY_EVENT_NOME,
                    KEY_EVENT_DATA
            };

            // Id of the views in "componente_eventos" layout
            int[] to = {
                    R.id.id_textview,
                    R.id.titulo_textview2,
                    R.id.titulo_textview3,
                    R.id.evento_Image,
                    R.id.titulo_textview,
                    R.id.hora_textview,
            };

            ListAdapter adapter = new SimpleAdapter(getContext(), eventList,
                            layout, from,
                            to);

            listView.setAdapter(adapter);

            // When an item is clicked, the fragment for its event type is opened
            // with the details of the item
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long rowId) {

                    // getting values from selected ListItem
                    if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                        // Values are read back from the row's views rather than from eventsList,
                        // so they depend on the bindings in from and to.
                        String name = ((TextView) view.findViewById(R.id.titulo_textview))
                                .getText().toString();

                        String tipo = ((TextView) view.findViewById(R.id.titulo_textview2))
                                .getText().toString();

                        String dataEvento = ((TextView) view.findViewById(R.id.titulo_textview3))
                                .getText().toString();

                        String id = ((TextView) view.findViewById(R.id.id_textview))
                                .getText().toString();

                        // Starting new fragment
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        Fragment newFragment = null;

                        // Each case string must equal a tipoEvento label set in doInBackground,
                        // including accents.
                        switch(tipo){
                            case "Medicamento":
                                 newFragment = EcraMedicamento.newInstance(name, id);
                                 break;
                            case "Consulta":
                                newFragment =  EcraConsulta.newInstance(name, dataEvento);
                                break;
                            case "Exame Médico":
                                newFragment = EcraExMedico.newInstance(name, dataEvento);
                                break;
                            case "Medição":
                                newFragment = EcraMedicao.newInstance(name, id);
                                break;
                            default:
                                newFragment = new ListEvents();
                                break;
                        }

                        // Any exception from replace or commit is only logged, and the click then
                        // has no effect.
                        try {
                            transaction.replace(R.id.FragmentContainer, newFragment).addToBackStack(null);
                            // Commit the transaction
                            transaction.commit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }else {
                        Toast.makeText(getContext(), "Unable to connect to internet", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Compares the string values stored under key. Both maps must contain the key, because a null
     * value makes compareTo throw.
     */
    class MapComparator implements Comparator<Map<String, String>> {
        private final String key;

        public MapComparator(String key) {
            this.key = key;
        }

        public int compare(Map<String, String> first,
                           Map<String, String> second) {
            String firstValue = first.get(key);
            String secondValue = second.get(key);

            return firstValue.compareTo(secondValue);

        }
    }

    /**
     * This task runs four GET requests one after another and merges the results into one list,
     * filtered by the spinner position.
     */
    private class FetchEventosAsyncTask extends AsyncTask<String, String, String> {

        // Each task fills its own list, so a fetch started while another runs never touches the
        // list that one is filling. The fragment's eventsList is the one on screen.
        private ArrayList<HashMap<String, String>> eventsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the list on screen is cleared here. doInBackground fills a new list object.
            if (ListEvents.this.eventsList != null) {
                ListEvents.this.eventsList.clear();
            }

            // Detaching the adapter blanks the list while loading. If the task is cancelled or
            // returns no events, the list stays blank.
            listEventos.setAdapter(null);
        }

        @Override
        protected String doInBackground(String... arg0) {

            // Creating JSON Parser instance
            HttpJsonParser jsonParser = new HttpJsonParser();

            // getting JSON string from URL
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("username", session.getUsername());
            requestParams.put("dataEscolhida", editTextDateEvents.getText().toString());

            JSONObject json_consultas = jsonParser.makeHttpRequest(
                    "fetch_all_consultas.php", "GET", requestParams);

            JSONObject json_exmedicos = jsonParser.makeHttpRequest(
                    "fetch_all_exmedicos.php", "GET", requestParams);

            JSONObject json_medicoes = jsonParser.makeHttpRequest(
                    "fetch_all_medicoes.php", "GET", requestParams);

            JSONObject json_medicamentos = jsonParser.makeHttpRequest(
                    "fetch_all_medicamentos.php", "GET", requestParams);

            // Any one of the four requests returning null aborts the whole load. A cancelled
            // AsyncTask runs onCancelled instead of onPostExecute, so populateList is not called.
            if (json_consultas == null || json_exmedicos == null ||
                    json_medicoes == null || json_medicamentos == null) {
                this.cancel(true);
                return null;
            }


           eventsList = new ArrayList<>();

            // Each source has its own try block, so a JSON error in one source keeps the maps
            // already added from it and still processes the others.
            try {
                int success = json_medicamentos.getInt(KEY_SUCCESS);
                //JSON no resultado da operação
                if (success == 1 && (spinner.getSelectedItemPosition() == 0 || spinner.getSelectedItemPosition() == 3)) {
                    Log.v("Resultado da operação:", json_medicamentos.getString(KEY_DATA));
                    JSONArray event_data = json_medicamentos.getJSONArray(KEY_DATA);

                    for (int i = 0; i < event_data.length(); i++) {

                        JSONObject eventos = event_data.getJSONObject(i);
                        String nome = eventos.getString(KEY_EVENT_NOME);
                        String data = eventos.getString(KEY_EVENT_DATA);
                        String dataInicio = eventos.getString("dataInicio");
                        String dataFim = eventos.getString("dataFim");
                        String id = eventos.getString("id");

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        //Conversão de data para formato menos complicado de visualizar
                        // The value must be at least 13 characters long. For a 19-character value
                        // this keeps characters 10 to 15, dropping the first 10 and the last 3. A
                        // shorter value throws StringIndexOutOfBoundsException, which the
                        // JSONException handler does not catch.
                        String hora = data.substring(10, data.length() - 3);

                        // adding each child node to HashMap key => value
                        map.put(KEY_EVENT_DATAEVENTO, data);
                        map.put(KEY_EVENT_NOME, nome);
                        // The drawable id is stored as a decimal string. SimpleAdapter parses it
                        // back to an int to set the image on evento_Image.
                        map.put(KEY_EVENT_TIPO, Integer.toString(images[2]));
                        map.put(KEY_EVENT_DATA, hora);
                        map.put(KEY_EVENT_ID, id);
                        // The label must match a case in the item click switch exactly, or the
                        // click opens a new ListEvents.
                        map.put(KEY_EVENT_TIPOEVENTO, "Medicamento");


                        eventsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                int success = json_medicoes.getInt(KEY_SUCCESS);
                //JSON no resultado da operação
                Log.v("Resultado da operação:", json_medicoes.getString(KEY_DATA));
                if (success == 1 && (spinner.getSelectedItemPosition() == 0 || spinner.getSelectedItemPosition() == 4)) {
                    JSONArray event_data = json_medicoes.getJSONArray(KEY_DATA);

                    for (int i = 0; i < event_data.length(); i++) {

                        JSONObject eventos = event_data.getJSONObject(i);
                        String nome = eventos.getString(KEY_EVENT_NOME);
                        String data = eventos.getString(KEY_EVENT_DATA);
                        String dataInicio = eventos.getString("dataInicio");
                        String dataFim = eventos.getString("dataFim");
                        String id = eventos.getString("id");

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        //Conversão de data para formato menos complicado de visualizar
                        String hora = data.substring(10, data.length() - 3);

                        // adding each child node to HashMap key => value
                        map.put(KEY_EVENT_DATAEVENTO, data);
                        map.put(KEY_EVENT_NOME, nome);
                        map.put(KEY_EVENT_TIPO, Integer.toString(images[3]));
                        map.put(KEY_EVENT_DATA, hora);
                        // Only medicamentos and medições carry an id. Exame and consulta maps
                        // leave id_textview empty, and their click passes dataEvento instead.
                        map.put(KEY_EVENT_ID, id);
                        map.put(KEY_EVENT_TIPOEVENTO, "Medição");


                        eventsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                int success = json_exmedicos.getInt(KEY_SUCCESS);
                //JSON no resultado da operação
                Log.v("Resultado da operação:", json_exmedicos.getString(KEY_DATA));
                if (success == 1 && (spinner.getSelectedItemPosition() == 0 || spinner.getSelectedItemPosition() == 2)) {
                    JSONArray event_data = json_exmedicos.getJSONArray(KEY_DATA);

                    for (int i = 0; i < event_data.length(); i++) {

                        JSONObject eventos = event_data.getJSONObject(i);
                        String nome = eventos.getString(KEY_EVENT_NOME);
                        String data = eventos.getString(KEY_EVENT_DATA);

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        //Conversão de data para formato menos complicado de visualizar
                        String hora = data.substring(10, data.length() - 3);

                        // adding each child node to HashMap key => value
                        map.put(KEY_EVENT_DATAEVENTO, data);
                        map.put(KEY_EVENT_NOME, nome);
                        map.put(KEY_EVENT_TIPO, Integer.toString(images[1]));
                        map.put(KEY_EVENT_DATA, hora);
                        map.put(KEY_EVENT_TIPOEVENTO, "Exame Médico");

                        eventsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                int success = json_consultas.getInt(KEY_SUCCESS);
                //JSON no resultado da operação
                Log.v("Resultado da operação:", json_consultas.getString(KEY_DATA));
                if (success == 1 && (spinner.getSelectedItemPosition() == 0 || spinner.getSelectedItemPosition() == 1)) {
                    JSONArray event_data = json_consultas.getJSONArray(KEY_DATA);

                    for (int i = 0; i < event_data.length(); i++) {

                        JSONObject eventos = event_data.getJSONObject(i);
                        String nome = eventos.getString(KEY_EVENT_NOME);
                        String data = eventos.getString(KEY_EVENT_DATA);

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        //Conversão de data para formato menos complicado de visualizar
                        String hora = data.substring(10, data.length() - 3);

                        // adding each child node to HashMap key => value
                        map.put(KEY_EVENT_DATAEVENTO, data);
                        map.put(KEY_EVENT_NOME, nome);
                        map.put(KEY_EVENT_TIPO, Integer.toString(images[0]));
                        map.put(KEY_EVENT_DATA, hora);

                        map.put(KEY_EVENT_TIPOEVENTO, "Consulta");

                        eventsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A list that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            ListEvents.this.eventsList = eventsList;

            // onPostExecute already runs on the UI thread, so the Runnable executes directly.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateList(eventsList, listEventos, R.layout.componente_eventos);
                }
            });
        }


    }
}
