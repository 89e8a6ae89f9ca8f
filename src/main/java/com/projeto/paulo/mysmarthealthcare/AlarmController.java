/*
 * An IntentService that handles the dismiss and snooze actions of medication alarms, each intent
 * carrying idAlarme, titulo, tipo and idMedicamento extras. Dismiss cancels the pending broadcast
 * and the notification for that alarm id. For "Tomar" alarms it then asks the server to lower the
 * medication's quantity and chains a second request that checks the stock and may post a limit
 * warning. Snooze re-arms the same broadcast one minute ahead. The alarm id serves as both the
 * PendingIntent request code and the notification id, so both calls address the same alarm.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmController extends IntentService {
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    /**
     * Key of the per-row flag in the quantity check reply; a positive value triggers the warning.
     */
    private static final String KEY_EVENT_VER = "verifica";
    private Session session;
    /**
     * Overwritten by every intent; the decrement task copies them when it is created.
     */
    private String idMedicamento, nome;

    /**
     * Action strings matched in onHandleIntent; intents with any other action are ignored.
     */
    public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
    public static final String ACTION_DISMISS = "ACTION_DISMISS";
    public AlarmController() {
        super(AlarmController.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        session = new Session(getApplication());
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 when the extra is absent, so such an intent acts on alarm id 0.
        int id = bundle.getInt("idAlarme");
        nome = bundle.getString("titulo");
        String tipo = bundle.getString("tipo");
        idMedicamento = bundle.getString("idMedicamento");

        if (ACTION_DISMISS.equals(action)) {
            dismiss(id, nome, tipo, idMedicamento);
        } else if (ACTION_SNOOZE.equals(action)) {
            snooze(id, nome, tipo, idMedicamento);
        }
    }

    private void dismiss(int id, String titulo, String tipo, String idMedicamento) {
        Intent displayIntent = new Intent(this, AlarmController.class);
        displayIntent.putExtra("titulo", titulo);
        displayIntent.putExtra("tipo", tipo);
        displayIntent.putExtra("idAlarme", id);
        displayIntent.putExtra("idMedicamento", idMedicamento);
        stopService(displayIntent);

        Intent displayIntents = new Intent(this, BroadcastManager.class);
        displayIntents.putExtra("titulo", titulo);
        displayIntents.putExtra("tipo", tipo);
        displayIntents.putExtra("idAlarme", id);
        displayIntents.putExtra("idMedicamento", idMedicamento);
        // The same target class and request code as the broadcast that snooze schedules, so
        // AlarmManager.cancel matches it; extras play no part in PendingIntent matching.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, id, displayIntents, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        // Pedir ao servidor para descontar medicamento por ID
        if (tipo.equals("Tomar")&&CheckNetworkStatus.isNetworkAvailable(getApplicationContext()))
            new DescontarMedicamentoAsyncTask().execute();
    }

    /**
     * FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this id and refreshes its extras,
     * and set replaces any alarm already scheduled with it.
     */
    public void snooze(int id, String titulo, String tipo, String idMedicamento) {
        Intent displayIntents = new Intent(this, BroadcastManager.class);
        displayIntents.putExtra("titulo", titulo);
        displayIntents.putExtra("tipo", tipo);
        displayIntents.putExtra("idAlarme", id);
        displayIntents.putExtra("idMedicamento", idMedicamento);
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, id,
                displayIntents, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //reschedule the alarm 1 minute from now
        Calendar calendar = Calendar.getInstance();
        // For example, at 10:30:15 the alarm is set for 10:31:15; on newer Android versions set is
        // inexact and may fire later.
        calendar.add(Calendar.MINUTE, 1);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the current notification until the alarm fires again.
        notificationManager.cancel(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class DescontarMedicamentoAsyncTask extends AsyncTask<String, String, String> {

        // This intent's medication, kept apart from the fields that the next intent overwrites.
        private final String idMedicamento = AlarmController.this.idMedicamento;
        private final String nome = AlarmController.this.nome;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Decreasing the medication quantity
         * */
        protected String doInBackground(String... args) {

            // Building Parameters
            HttpJsonParser jsonParser = new HttpJsonParser();
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", session.getUsername());
            params.put("idMedicamento", idMedicamento);

            // Sending request to php file
            JSONObject json = jsonParser.makeHttpRequest("removeQuantMedicamento.php",
                    "GET", params);
            // No reply: nothing was taken, and the check still runs.
            if (json == null) {
                return null;
            }

            try {
                // A value other than 1 only skips the log; onPostExecute still starts the check.
                int success = json.getInt(KEY_SUCCESS);
                if (success == 1) {
                    Log.v("Resultado da operação:", json.getString(KEY_DATA)+idMedicamento);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task check the remaining quantity
         * **/
        protected void onPostExecute(String file_url) {
            // The check starts after the decrement so that it reads the updated quantity; it gets
            // this task's copied id and name.
            if (CheckNetworkStatus.isNetworkAvailable(getApplicationContext())) {
                new VerificaQuantAsyncTask(idMedicamento, nome).execute();
            }
        }
    }

    private class VerificaQuantAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Passed in through the constructor, so later intents cannot change which medication is
         * checked or named.
         */
        private final String idMedicamento, nome;
        private int verifica;

        VerificaQuantAsyncTask(String idMedicamento, String nome) {
            this.idMedicamento = idMedicamento;
            this.nome = nome;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Checking the medication quantity
         * */
        protected String doInBackground(String... args) {

            // Building Parameters
            HttpJsonParser jsonParser = new HttpJsonParser();
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", session.getUsername());
            params.put("idMedicamento", idMedicamento);

            // Sending request to php file
            JSONObject json = jsonParser.makeHttpRequest("checkQuantMedicamento.php",
                    "GET", params);
            // No reply leaves verifica at 0, so no warning.
            if (json == null) {
                return null;
            }

            try {
                int success = json.getInt(KEY_SUCCESS);

                if (success == 1) {
                    Log.v("Resultado da operação:", json.getString(KEY_DATA)+idMedicamento);
                    JSONArray data = json.getJSONArray(KEY_DATA);

                    // Each row overwrites verifica, so only the last row counts: rows with 0 then
                    // 1 give 1, and rows with 1 then 0 give 0.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);
                        // Storing JSON item in a Variable
                        verifica = c.getInt(KEY_EVENT_VER);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task notify if the limit was reached
         * **/
        protected void onPostExecute(String file_url) {
            if (verifica > 0) {
                // notification
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplication(), "SHC_CH_ID_01")
                                .setSmallIcon(R.drawable.cardiogram)
                                .setContentTitle(nome)
                                .setContentText("Chegou à quantidade limite!");

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 999 makes each new warning replace the previous one, whichever
                // medication it names.
                mNotificationManager.notify(999, mBuilder.build());
            }

        }
    }

}
