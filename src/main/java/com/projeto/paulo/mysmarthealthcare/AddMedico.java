/*
 * A fragment form that gathers a doctor's name, type, contact, email and an optional map location,
 * sends them to the server's addmedico.php as a GET request on a background task, and on success
 * swaps itself for a ListMedicos fragment. The place picker's result is stored in lat and lng, and
 * the add task reads them later. The task writes success on its background thread and reads it in
 * onPostExecute, which a cancelled task also reaches through onCancelled. The host activity must
 * implement OnFragmentInteractionListener, or attaching the fragment throws.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMedico extends Fragment {

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    private EditText nomeMedico, tipoMedico, contactoMedico, emailMedico;
    private Button addLocal, addMedico;
    private ProgressDialog pDialog;
    private Session session;
    /**
     * success holds the last server reply's flag: doInBackground writes it and onPostExecute reads
     * it to choose between going to the list and showing the error toast.
     */
    private int success, status;
    /**
     * Decimal strings from the picked place; both stay null until a place is picked, and in that
     * case the task sends "0" for each.
     */
    private String lat, lng;
    /**
     * Request code that onActivityResult matches to recognise the place picker's result among
     * other activity results.
     */
    private static final int PLACE_PICKER_REQUEST = 999;

    private OnFragmentInteractionListener mListener;

    public AddMedico() {
        // Required empty public constructor
    }

    /**
     * The two parameters are not stored; the fragment gets an empty argument bundle.
     */
    public static AddMedico newInstance(String param1, String param2) {
        AddMedico fragment = new AddMedico();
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
        //user session
        session = new Session(getContext());

        //doctor edittexts
        nomeMedico = view.findViewById(R.id.editTextNome);
        // The type, contact and email inputs use ids named textView..., but they are read as
        // EditText.
        tipoMedico = view.findViewById(R.id.textViewTipo);
        contactoMedico = view.findViewById(R.id.textViewData5);
        emailMedico = view.findViewById(R.id.textViewData6);
        //location button
        addLocal = view.findViewById(R.id.buttonLocal);
        addLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPointOnMap();
            }
        });
        //add button
        addMedico = view.findViewById(R.id.buttonAdd);
        addMedico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the click does nothing: no task runs and no message
                // is shown.
                if (CheckNetworkStatus.isNetworkAvailable(getContext())) {
                    new AddMedicoAsyncTask().execute();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_medico, container, false);
    }

    /**
     * Forwards the uri to the host activity; after onDetach clears mListener, the call is ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment works only in hosts that implement the listener, and the exception message
        // names the offending context.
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
        // Cleared so the detached fragment keeps no reference to its former activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground builds and sends the
     * request, and onPostExecute dismisses the dialog and acts on success.
     */
    private class AddMedicoAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());

            pDialog.setMessage("Adicionando médico...");
            pDialog.setIndeterminate(false);
            // The user can close the dialog with back, but the request keeps running and
            // onPostExecute still fires.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Adding doctor
         * */
        protected String doInBackground(String... args) {

            // Building Parameters
            HttpJsonParser jsonParser = new HttpJsonParser();
            Map<String, String> params = new HashMap<>();
            params.put("username", session.getUsername());
            // Empty fields are left out of the request rather than sent as empty strings; username
            // is always sent. If only the name is filled, the request carries username, nome, lat
            // and lng.
            if (!nomeMedico.getText().toString().equals("")) {
                params.put("nome", nomeMedico.getText().toString());
            }
            if (!tipoMedico.getText().toString().equals("")) {
                params.put("tipo", tipoMedico.getText().toString());
            }
            if (!contactoMedico.getText().toString().equals("")) {
                params.put("contacto", contactoMedico.getText().toString());
            }
            if (!emailMedico.getText().toString().equals("")) {
                params.put("email", emailMedico.getText().toString());
            }
            // onActivityResult always sets lat and lng together, so testing lat alone is enough.
            if (lat != null) {
                params.put("lat", lat);
                params.put("lng", lng);
            }
            else {
                params.put("lat", "0");
                params.put("lng", "0");
            }

            // Sending doctor data to php file
            JSONObject json = jsonParser.makeHttpRequest("addmedico.php",
                    "GET", params);

            // Each add starts as a failure, so only this reply's success decides.
            success = 0;
            // if invalid response from server cancels task
            if (json == null) {
                // A cancelled task runs onCancelled instead of onPostExecute, and it ends as a
                // failed add.
                cancel(true);
                return null;
            }

            try {
                // If parsing throws, success stays 0, which shows the error toast.
                success = json.getInt(KEY_SUCCESS);
                // Any value other than 1 skips the log and leads to the error toast.
                if (success == 1) 
                    Log.v("Resultado da operação:", json.getString(KEY_DATA));
                
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Sends the cancelled case through the normal ending, where success is 0, so the
            // dialog closes and the error toast appears.
            onPostExecute(null);
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // A form that has left its activity has nothing to show.
            if (getActivity() == null) {
                return;
            }
            // dismiss the dialog once done
            pDialog.dismiss();
            if (success == 1) {
                ListMedicos fragment = new ListMedicos();
                FragmentManager fragmentManager  = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding to the back stack lets the back button return to this form after the list
                // is shown.
                transaction.replace(R.id.FragmentContainer, fragment).addToBackStack(null);
                // This commits even if the activity has already saved its state, where a plain
                // commit would throw.
                transaction.commitAllowingStateLoss();
            }
            else 
                Toast.makeText(getActivity(), "Erro a adicionar médico!",
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the place picker for a result. If Play services are missing or need repair, the stack
     * trace is printed and nothing opens.
     */
    private void pickPointOnMap() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks leave lat and lng unchanged, so an earlier pick
        // is still sent.
        if (requestCode == PLACE_PICKER_REQUEST)
            if(resultCode == Activity.RESULT_OK){
                Place place = PlacePicker.getPlace(getActivity(), data);
                // Double.toString gives a plain decimal, for example 38.7223 becomes "38.7223".
                lat = Double.toString(place.getLatLng().latitude);
                lng = Double.toString(place.getLatLng().longitude);
            }
    }
}
