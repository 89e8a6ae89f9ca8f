/*
 * Tests the reminder path from boot to notification actions against the test server. setUp seeds
 * today's events for one user, signs in and sends BOOT_COMPLETED, and finishTasks makes the app's
 * fetches and alarm scheduling run. scheduled and ring read and fire the alarms through the
 * AlarmManager shadow. tap hands a notification action's Intent to AlarmController, which works on
 * its own thread, so the tests wait with waitFor. qatual then reads the stored quantity back from
 * the server.
 */
package com.projeto.paulo.mysmarthealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

/**
 * Today's events late in the day, so that they are left when the test runs (before 23:59), and a
 * consulta at midnight that has gone by.
 */
public class AlarmsTest extends AppTest {

    /**
     * Shadows of the system services, giving the scheduled alarms and the posted notifications;
     * setUp assigns them before any test uses them.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Medication and measurement dates use dd/MM/yyyy, while consulta and exam events use a
        // yyyy-MM-dd date with a time.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // startServer turns each '|' into a tab, giving one seed line per record. Ben-u-ron goes
        // from qatual 2 to 1 after one dose and so reaches its qlimite of 1; Brufen goes from 5 to
        // 4 and stays above it. The consulta at 00:00:00 has already passed, so it should get no
        // alarm.
        startServer("consulta|username=paulo|nome=Dentista|dataEvento=" + day + " 00:00:00",
                "exmedico|username=paulo|nome=Raio X|dataEvento=" + day + " 23:59:59",
                "medicamento|username=paulo|id=200|nome=Ben-u-ron|dataInicio=" + today + "|dataFim=" + today
                        + "|horaEscolhida=23:59|rdiaria=1 vez por dia|qatual=2|qlimite=1"
                        + "|diaSemana=Domingo, Segunda, Terça, Quarta, Quinta, Sexta, Sábado",
                "medicamento|username=paulo|id=202|nome=Brufen|dataInicio=" + today + "|dataFim=" + today
                        + "|horaEscolhida=23:59|rdiaria=1 vez por dia|qatual=5|qlimite=1"
                        + "|diaSemana=Domingo, Segunda, Terça, Quarta, Quinta, Sexta, Sábado",
                "medicao|username=paulo|id=201|nome=Glicemia|dataInicio=" + today + "|dataFim=" + today
                        + "|horaEscolhida=23:59|rdiaria=1 vez por dia"
                        + "|diaSemana=Domingo, Segunda, Terça, Quarta, Quinta, Sexta, Sábado");
        // The login must be stored before the boot broadcast, because the scheduling reads the
        // username from Session.
        signIn();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued requests that the boot broadcast started, so the alarms exist before
        // each test begins.
        finishTasks();
    }

    private List<String> scheduled() {
        List<String> titles = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Each alarm is named by its Intent's tipo and titulo extras, for example "Tomar
            // Ben-u-ron".
            titles.add(intent.getStringExtra("tipo") + " " + intent.getStringExtra("titulo"));
        }
        return titles;
    }

    /** Rings the medication's alarm and returns its notification. */
    private Notification ring(String titulo) throws Exception {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (titulo.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("titulo"))) {
                // Firing the PendingIntent delivers the alarm as the system would; finishTasks
                // then runs the work that posts the notification.
                alarm.operation.send();
                finishTasks();
                // Looks the notification up by the alarm's request code, so this test relies on
                // the two ids being equal.
                return notifications.getNotification(shadowOf(alarm.operation).getRequestCode());
            }
        }
        throw new AssertionError("no medication alarm");
    }

    /** Taps a notification action: AlarmController takes the Intent on its worker thread. */
    private ServiceController<AlarmController> tap(Notification.Action action) {
        // Creates the service and delivers one start command with start id 1, as a tap on the
        // action would.
        return Robolectric.buildService(AlarmController.class, shadowOf(action.actionIntent).getSavedIntent())
                .create().startCommand(0, 1);
    }

    /** The medication's quantity as the server keeps it. */
    private String qatual(String id) throws Exception {
        // Reads item 0 of the fetch_medicamento.php reply for that id, which is the medication's
        // current stored record.
        return new HttpJsonParser().makeHttpRequest("fetch_medicamento.php", "GET",
                Map.of("username", "paulo", "id", id)).getJSONArray("data").getJSONObject(0).getString("qatual");
    }

    @Test
    public void bootSetsOneAlarmPerEventLeftToday() {
        // Four alarms, in this order; the midnight consulta is absent because its time has already
        // passed.
        assertEquals(List.of("Tomar Ben-u-ron", "Tomar Brufen", "Medir Glicemia", "Exame Médico Raio X"),
                scheduled());
        // Expects the first alarm, Ben-u-ron's, at 23:59:00.000 today, which matches its
        // horaEscolhida of 23:59.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 59);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void efetuadoCancelsAlarmTakesAUnitAndWarnsAtTheLimit() throws Exception {
        Notification notification = ring("Ben-u-ron");
        assertEquals("Ben-u-ron", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Adiar", notification.actions[0].title);
        assertEquals("Efetuado", notification.actions[1].title);

        // actions[1] is Efetuado. It takes one unit, 2 to 1, which equals qlimite 1, so the
        // warning notification 999 appears.
        tap(notification.actions[1]);
        waitFor(() -> notifications.getNotification(999) != null);
        assertEquals("Chegou à quantidade limite!",
                notifications.getNotification(999).extras.getString(Notification.EXTRA_TEXT));
        // Only the warning remains, so the medication's own notification was removed, and its
        // alarm is gone from the list below.
        assertEquals(1, notifications.size());
        assertEquals(List.of("Tomar Brufen", "Medir Glicemia", "Exame Médico Raio X"), scheduled());
        assertEquals("1", qatual("200"));
    }

    @Test
    public void adiarRingsAgainInOneMinute() throws Exception {
        Notification notification = ring("Ben-u-ron");
        long tapped = System.currentTimeMillis();
        // actions[0] is Adiar; once it runs, the medication's notification is cleared.
        tap(notification.actions[0]);
        waitFor(() -> notifications.size() == 0);
        ScheduledAlarm again = alarms.getScheduledAlarms().get(0);
        assertEquals("Ben-u-ron", shadowOf(again.operation).getSavedIntent().getStringExtra("titulo"));
        // The new alarm is expected 60 seconds after the tap, allowing 5 seconds for the service's
        // thread.
        assertTrue(Math.abs(again.triggerAtTime - tapped - 60_000) < 5_000);
        // Adiar leaves the quantity unchanged, so no limit warning appears.
        assertNull(notifications.getNotification(999));
    }

    @Test
    public void efetuadoWithoutTheServerEndsQuietly() throws Exception {
        Notification notification = ring("Ben-u-ron");
        server.stop();
        // The server is down before the tap, so the update request cannot succeed; the test only
        // requires the service to stop itself and post no warning.
        AlarmController service = tap(notification.actions[1]).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        finishTasks();
        assertNull(notifications.getNotification(999));
    }

    @Test
    public void twoEfetuadoInARowTakeAUnitOfEachMedication() throws Exception {
        Notification benuron = ring("Ben-u-ron");
        Notification brufen = ring("Brufen");
        ServiceController<AlarmController> service = tap(benuron.actions[1]);
        // The second start command reaches the same service instance with start id 2.
        service.withIntent(shadowOf(brufen.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Both intents are handled before either task runs.
        for (int i = 0; i < 1000 && shadowOf(service.get()).getStopSelfId() != 2; i++) {
            Thread.sleep(10);
        }
        waitFor(() -> notifications.getNotification(999) != null);
        // Only Ben-u-ron reaches its limit: 2 to 1 meets qlimite 1, while Brufen's 5 to 4 stays
        // above it.
        assertEquals("Ben-u-ron", notifications.getNotification(999).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", qatual("200"));
        assertEquals("4", qatual("202"));
    }
}
