/*
 * Schedules and shows health reminders for the logged-in user. When the device finishes booting,
 * onReceive records the current time and starts ScheduleEventosAsyncTask. That task fetches four
 * event lists from the server (medications, measurements, medical exams, appointments) and
 * registers one AlarmManager alarm per event. Each alarm targets this same receiver and carries
 * the event's title, type, alarm number and medication id as extras. When such an alarm fires,
 * onReceive takes the other branch, and createNotification posts a notification whose two buttons
 * pass the same extras to AlarmController. The task reads the receiver's context, session,
 * formattedDate and alarmId fields, so onReceive must set them before starting it.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastManager extends BroadcastReceiver {

    /**
     * Built from the boot broadcast's context; the background task reads the username from it for
     * every request.
     */
    private Session session;
    /**
     * Current time formatted as dd/MM/yyyy HH:mm:ss and sent as dataEscolhida in each of the four
     * requests.
     */
    private String formattedDate;
    /**
     * Kept from onReceive so the background task can build intents and reach AlarmManager after
     * onReceive has returned.
     */
    private Context context;
    private Intent intent;
    /**
     * Counter used as both the PendingIntent request code and the idAlarme extra. It starts at 0
     * in each new receiver instance and rises by one per scheduled event across all four groups.
     */
    private int alarmId;

    // JSON node keys
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";
    private static final String KEY_EVENT_ID = "id";
    private static final String KEY_EVENT_NOME = "nome";
    private static final String KEY_EVENT_DATA = "dataEvento";
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // Boot completion is the only action that triggers scheduling; any other intent
            // reaching this receiver is handled as a fired alarm.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                this.context = context;
                this.intent = intent;

                Date currentTime = Calendar.getInstance().getTime();
                // Uses the default locale and timezone, so the value sent reflects the device's
                // local clock.
                formattedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(currentTime);

                session = new Session(context);
                new ScheduleEventosAsyncTask().execute(); // carrega todos os eventos

            } else {
                // These extras are the ones written when the alarm was scheduled. A null bundle
                // throws NullPointerException, which the catch below logs, and no notification is
                // shown.
                Bundle extras = intent.getExtras();
                String titulo = extras.getString("titulo");
                String tipo = extras.getString("tipo");
                String idMedicamento = extras.getString("idMedicamento");
                int idAlarme = extras.getInt("idAlarme");
                // The title goes in the notification title and tipo (Tomar, Medir, Exame Médico or
                // Consulta) in the body. idAlarme serves as both the notification id and the
                // request code.
                createNotification(context, intent, "", titulo, tipo, idAlarme, titulo, tipo, idMedicamento);
            }

        } catch (Exception e) {
            // Any failure in either branch is only logged, and the broadcast is otherwise dropped.
            Log.i("date", "error == " + e.getMessage());
        }
    }

    /**
     * Posts one notification for a fired reminder. Because notificationCode is the notification
     * id, a later call with the same code replaces the earlier notification instead of adding a
     * second one. The ticker, title and text values are for display; titulo, tipo and
     * idMedicamento are copied into the button intents so AlarmController can tell which reminder
     * was answered.
     */
    public void createNotification(Context context, Intent intent, CharSequence ticker, CharSequence title, CharSequence text, int notificationCode, String titulo, String tipo, String idMedicamento) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Wraps the received intent under request code notificationCode as the tap action;
        // FLAG_AUTO_CANCEL below removes the notification once it is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationCode, intent, 0);

        Intent dismissIntent = new Intent(context, AlarmController.class);
        dismissIntent.setAction(AlarmController.ACTION_DISMISS);
        dismissIntent.putExtra("idAlarme", notificationCode);
        dismissIntent.putExtra("titulo", titulo);
        dismissIntent.putExtra("tipo", tipo);
        dismissIntent.putExtra("idMedicamento", idMedicamento);

        Intent snoozeIntent = new Intent(context, AlarmController.class);
        snoozeIntent.setAction(AlarmController.ACTION_SNOOZE);
        snoozeIntent.putExtra("idAlarme", notificationCode);
        snoozeIntent.putExtra("titulo", titulo);
        snoozeIntent.putExtra("tipo", tipo);
        snoozeIntent.putExtra("idMedicamento", idMedicamento);

        // The two PendingIntents share a request code but carry different actions, so Android
        // keeps them distinct and neither overwrites the other. FLAG_ONE_SHOT lets each be sent
        // only once.
        PendingIntent pendingDismissIntent = PendingIntent.getService(context, notificationCode, dismissIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pendingSnoozeIntent = PendingIntent.getService(context, notificationCode, snoozeIntent, PendingIntent.FLAG_ONE_SHOT);

        // Notifications are posted to channel SHC_CH_ID_01.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SHC_CH_ID_01");
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.cardiogram);
        builder.setContentIntent(contentIntent);
        // Adiar sends the snooze intent and Efetuado the dismiss intent; icon 0 gives the buttons
        // no icon.
        builder.addAction(0, "Adiar", pendingSnoozeIntent);
        builder.addAction(0, "Efetuado", pendingDismissIntent);

        Notification notification = builder.build();
        // These flags are set on the built Notification object, so they must come after build().
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        // In this legacy pattern the first value is the delay before vibrating, and on and off
        // times then alternate. The result is: wait 150 ms, vibrate 300 ms, pause 150 ms, vibrate
        // 400 ms.
        long[] vibrate = new long[4];
        vibrate[0] = 150;
        vibrate[1] = 300;
        vibrate[2] = 150;
        vibrate[3] = 400;
        notification.vibrate = vibrate;

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;

        try {
            // If the default notification sound cannot be looked up, the notification is still
            // posted, just without a sound.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.sound = notificationSound;


        } catch (Exception e) {
            // Sound not available
        }

        nm.notify(notificationCode, notification);
    }

    /**
     * Runs the fetch and the scheduling on a background thread. As an inner class, it reads and
     * updates the enclosing receiver's fields directly.
     */
    public class ScheduleEventosAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            HttpJsonParser jsonParser = new HttpJsonParser();

            // Building Parameters
            Map<String, String> params = new HashMap<>();
            params.put("username", session.getUsername());
            params.put("dataEscolhida", formattedDate);

            // The four GET requests run one after another with the same username and dataEscolhida
            // parameters.
            JSONObject jsonConsultas = jsonParser.makeHttpRequest("fetch_all_consultasSchedule.php", "GET", params);
            JSONObject jsonExMedico = jsonParser.makeHttpRequest("fetch_all_exmedicosSchedule.php", "GET", params);
            JSONObject jsonMedicoes = jsonParser.makeHttpRequest("fetch_all_medicoesSchedule.php", "GET", params);
            JSONObject jsonMedicamento = jsonParser.makeHttpRequest("fetch_all_medicamentosSchedule.php", "GET", params);

            // If any one of the four replies is missing, no group is scheduled, including the
            // groups whose replies did arrive.
            if (jsonConsultas == null || jsonExMedico == null || jsonMedicoes == null
                    || jsonMedicamento == null) {
                cancel(true);
                return null;
            }

            // verifica medicamentos
            try {
                // Each group has its own try block, so a malformed event or date stops only the
                // rest of that group; the later groups are still scheduled.
                int success = jsonMedicamento.getInt(KEY_SUCCESS);
                if (success == 1) {
                    Log.v("Resultado da operação:", jsonMedicamento.getString(KEY_DATA));
                    JSONArray eventos = jsonMedicamento.getJSONArray(KEY_DATA);

                    for (int i = 0; i < eventos.length(); i++) {

                        JSONObject evento = eventos.getJSONObject(i);

                        String selectedTitle = evento.getString(KEY_EVENT_NOME);
                        String selectedDataTime = evento.getString(KEY_EVENT_DATA);
                        // Every medication event must also carry dataInicio and dataFim; a missing
                        // key throws JSONException and skips the remaining medications.
                        String selectedDataTimeInici = evento.getString("dataInicio");
                        String selectedDataTimeFim = evento.getString("dataFim");
                        String selectedMedicamento = evento.getString(KEY_EVENT_ID);

                        // dataEvento must match yyyy-MM-dd HH:mm:ss and is read in the device
                        // timezone; any other form throws ParseException.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = parser.parse(selectedDataTime);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);

                        Intent intentAlarmManager = new Intent(context, BroadcastManager.class);
                        intentAlarmManager.putExtra("titulo", selectedTitle);
                        intentAlarmManager.putExtra("tipo", "Tomar");
                        // idAlarme equals the request code, so the notification id matches the
                        // alarm that raised it.
                        intentAlarmManager.putExtra("idAlarme", alarmId);
                        intentAlarmManager.putExtra("idMedicamento", selectedMedicamento);
                        // These intents differ only in their extras, so the request code alone
                        // keeps each PendingIntent separate. Reusing a code updates the existing
                        // one through FLAG_UPDATE_CURRENT, and set() then replaces its alarm.
                        // RTC_WAKEUP wakes the device, and a time already past fires at once.
                        PendingIntent manageAlarm = PendingIntent.getBroadcast(context, alarmId, intentAlarmManager, PendingIntent.FLAG_UPDATE_CURRENT);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), manageAlarm);

                        // Example: two medications followed by one measurement receive alarm ids
                        // 0, 1 and 2.
                        alarmId = alarmId + 1;

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // verifica medições
            try {
                int success = jsonMedicoes.getInt(KEY_SUCCESS);
                // In this group data is read before success is checked, so a reply without a data
                // key throws and skips the whole group.
                Log.v("Resultado da operação:", jsonMedicoes.getString(KEY_DATA));
                if (success == 1) {
                    JSONArray eventos = jsonMedicoes.getJSONArray(KEY_DATA);
                    for (int i = 0; i < eventos.length(); i++) {
                        JSONObject evento = eventos.getJSONObject(i);

                        String selectedTitle = evento.getString(KEY_EVENT_NOME);
                        String selectedDataTime = evento.getString(KEY_EVENT_DATA);
                        String selectedDataTimeInici = evento.getString("dataInicio");
                        String selectedDataTimeFim = evento.getString("dataFim");
                        String selectedMedicamento = evento.getString(KEY_EVENT_ID);

                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = parser.parse(selectedDataTime);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);

                        Intent intentAlarmManager = new Intent(context, BroadcastManager.class);
                        intentAlarmManager.putExtra("titulo", selectedTitle);
                        // Measurements, exams and appointments send an empty idMedicamento; only
                        // medications pass the event id.
                        intentAlarmManager.putExtra("tipo", "Medir");
                        intentAlarmManager.putExtra("idAlarme", alarmId);
                        intentAlarmManager.putExtra("idMedicamento", "");
                        PendingIntent manageAlarm = PendingIntent.getBroadcast(context, alarmId, intentAlarmManager, PendingIntent.FLAG_UPDATE_CURRENT);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), manageAlarm);

                        alarmId = alarmId + 1;

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // verifica ex medicos
            try {
                int success = jsonExMedico.getInt(KEY_SUCCESS);
                Log.v("Resultado da operação:", jsonExMedico.getString(KEY_DATA));
                if (success == 1) {

                    JSONArray eventos = jsonExMedico.getJSONArray(KEY_DATA);
                    for (int i = 0; i < eventos.length(); i++) {
                        JSONObject evento = eventos.getJSONObject(i);

                        String selectedTitle = evento.getString(KEY_EVENT_NOME);
                        String selectedDataTime = evento.getString(KEY_EVENT_DATA);

                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = parser.parse(selectedDataTime);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);

                        Intent intentAlarmManager = new Intent(context, BroadcastManager.class);
                        intentAlarmManager.putExtra("titulo", selectedTitle);
                        intentAlarmManager.putExtra("tipo", "Exame Médico");
                        intentAlarmManager.putExtra("idAlarme", alarmId);
                        intentAlarmManager.putExtra("idMedicamento", "");
                        PendingIntent manageAlarm = PendingIntent.getBroadcast(context, alarmId, intentAlarmManager, PendingIntent.FLAG_UPDATE_CURRENT);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), manageAlarm);


                        alarmId = alarmId + 1;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // verifica consultas
            try {
                int success = jsonConsultas.getInt(KEY_SUCCESS);
                Log.v("Resultado da operação:", jsonConsultas.getString(KEY_DATA));
                if (success == 1) {
                    JSONArray eventos = jsonConsultas.getJSONArray(KEY_DATA);
                    for (int i = 0; i < eventos.length(); i++) {
                        JSONObject evento = eventos.getJSONObject(i);

                        String selectedTitle = evento.getString(KEY_EVENT_NOME);
                        String selectedDataTime = evento.getString(KEY_EVENT_DATA);

                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = parser.parse(selectedDataTime);

                        Calendar c = Calendar.getInstance();
                        c.setTime(date);

                        Intent intentAlarmManager = new Intent(context, BroadcastManager.class);
                        intentAlarmManager.putExtra("titulo", selectedTitle);
                        intentAlarmManager.putExtra("tipo", "Consulta");
                        intentAlarmManager.putExtra("idAlarme", alarmId);
                        intentAlarmManager.putExtra("idMedicamento", "");
                        PendingIntent manageAlarm = PendingIntent.getBroadcast(context, alarmId, intentAlarmManager, PendingIntent.FLAG_UPDATE_CURRENT);
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), manageAlarm);

                        alarmId = alarmId + 1;

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The result is not used, and onPostExecute does nothing with it.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

        }
    }

}
