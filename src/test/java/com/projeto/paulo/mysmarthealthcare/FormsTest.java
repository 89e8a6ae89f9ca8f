/*
 * Drives MainActivity's forms and clinical record through the UI against the test server. Each
 * test opens a screen by menu id, fills fields and presses the screen's button, and finishTasks
 * runs the queued requests. The test then checks the fragment shown in FragmentContainer, the rows
 * of the list on screen, and the record stored on the server, read through HttpJsonParser. Other
 * tests check that a stopped server or a screen left before its request ends leaves the app on a
 * sane screen without a crash.
 */
package com.projeto.paulo.mysmarthealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FormsTest extends AppTest {

    /**
     * Kept so the tests can pause, stop, restart or destroy the activity while a request is still
     * queued.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // No extra records, so the server holds only the shipped seed.
        startServer();
        signIn();
        // setup runs the activity's creation up to resume; finishTasks then completes the first
        // events list's fetch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        finishTasks();
    }

    private void open(int menuItem) {
        // Menu ids are MENU indices: 1 is the clinical record, 5 a new medication, 6 a new
        // measurement and 7 a new doctor.
        shadowOf(activity).clickMenuItem(menuItem);
        finishTasks();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** The rows of the list on screen, each its two lines. */
    private List<String> listed() {
        // Only valid while a FetchListFragment is shown; each adapter item is the text1/text2 map
        // built by addRow.
        ListAdapter adapter = ((FetchListFragment) shown()).getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            rows.add(row.get("text1") + " / " + row.get("text2"));
        }
        return rows;
    }

    /** The user's items of a kind as the server keeps them, through the app's own parser. */
    private JSONObject stored(String file, int index) throws Exception {
        // Index 0 is the first of the user's items in the reply; these tests add one item, so it
        // is the item they added.
        return new HttpJsonParser().makeHttpRequest(file, "GET", Map.of("username", "paulo"))
                .getJSONArray("data").getJSONObject(index);
    }

    /** Fills the fields that medications and measurements share: dates, hour, weekdays. */
    private void fillSchedule(String nome) {
        field(R.id.editTextNome).setText(nome);
        // Months count from 1 here, so these calls fill "21/12/2026" and "31/12/2026", the values
        // addedMedicationIsListed expects on the server.
        pickDate(field(R.id.textViewDataInicial), 2026, 12, 21);
        pickDate(field(R.id.textViewDataFinal), 2026, 12, 31);
        field(R.id.textViewHora).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 08:05 is the hour that the tests expect stored and listed.
        time.updateTime(8, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
        // Opens the weekday dialog; the following click ticks its second entry, and
        // addedMedicationIsListed expects the stored days to read "Domingo, Segunda".
        activity.findViewById(R.id.spinner3).performClick();
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
    }

    private void add() {
        activity.findViewById(R.id.buttonAdd).performClick();
        // The click queues the save request; finishTasks runs it and the screen change that
        // follows.
        finishTasks();
    }

    @Test
    public void addedMedicationIsListed() throws Exception {
        open(5);
        field(R.id.textViewData5).setText("500mg");
        field(R.id.textViewQuantAtual).setText("20");
        field(R.id.textViewQuantLimite).setText("5");
        fillSchedule("Ben-u-ron");
        add();

        assertTrue(shown() instanceof ListMedicamentos);
        // A ListMedicamentos row is the name over the dosage, and this form takes the dosage in
        // textViewData5.
        assertEquals(List.of("Ben-u-ron / 500mg"), listed());
        JSONObject medicamento = stored("fetch_medicamentos.php", 0);
        assertEquals("21/12/2026", medicamento.getString("dataInicio"));
        assertEquals("31/12/2026", medicamento.getString("dataFim"));
        assertEquals("08:05", medicamento.getString("horaEscolhida"));
        assertEquals("2 vezes por dia", medicamento.getString("rdiaria"));
        assertEquals("Domingo, Segunda", medicamento.getString("diaSemana"));
    }

    @Test
    public void addedMeasurementIsListed() {
        open(6);
        fillSchedule("Glicemia");
        add();
        assertTrue(shown() instanceof ListMedicoes);
        // A measurement's second line is its hour, horaEscolhida.
        assertEquals(List.of("Glicemia / 08:05"), listed());
    }

    @Test
    public void addWithoutNameShowsTheFormsError() {
        open(5);
        // With an empty name, the form stays on screen and shows its error toast.
        fillSchedule("");
        add();
        assertTrue(shown() instanceof AddMedicamento);
        assertEquals("Erro a adicionar medicamento!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedDoctorIsListedWithThePickedPlace() throws Exception {
        open(7);
        field(R.id.editTextNome).setText("Dr. Sousa");
        field(R.id.textViewTipo).setText("Cardiologista");
        field(R.id.textViewData5).setText("912345678");
        activity.findViewById(R.id.buttonLocal).performClick();
        // buttonLocal starts the place picker for a result; the test answers it directly with
        // fixed coordinates.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, 41.15).putExtra(PlacePicker.EXTRA_LONGITUDE, -8.61));
        add();

        assertTrue(shown() instanceof ListMedicos);
        // A ListMedicos row's second line is the tipo and the contacto joined by a space; on this
        // form the contacto comes from textViewData5.
        assertEquals(List.of("Dr. Sousa / Cardiologista 912345678"), listed());
        JSONObject medico = stored("fetch_medicos.php", 0);
        assertEquals("41.15", medico.getString("lat"));
        assertEquals("-8.61", medico.getString("lng"));
    }

    @Test
    public void clinicalRecordLoadsAndSavesOnlyWithTheCurrentPassword() throws Exception {
        open(1);
        // The record loads from the seed: name, birth date, gender and blood type fill their
        // fields and spinners.
        assertEquals("Paulo", field(R.id.textViewData).getText().toString());
        assertEquals("15/03/1990", field(R.id.textViewDescricao).getText().toString());
        assertEquals("Masculino", ((Spinner) activity.findViewById(R.id.spinnerGenero)).getSelectedItem());
        assertEquals("A", ((Spinner) activity.findViewById(R.id.spinnerSangue)).getSelectedItem());

        field(R.id.textViewPeso2).setText("70");
        field(R.id.textViewPassword).setText("errada");
        // Kept to prove that a wrong password opens no dialog: the latest dialog must be the same
        // one afterwards.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.buttonLocal).performClick();
        assertEquals("Password atual incorreta!", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        finishTasks();
        // The weight is still the seeded 72, so nothing was sent with the wrong password.
        assertEquals("72", stored("fetch_clinica.php", 0).getString("peso"));

        field(R.id.textViewPassword).setText("saude123");
        ((Spinner) activity.findViewById(R.id.spinnerSangue)).setSelection(4);
        // With position 4 in the blood type spinner, the stored tipoSangue must be "O".
        activity.findViewById(R.id.buttonLocal).performClick();
        finishTasks();
        assertEquals("Ficha Clínica atualizada", ShadowToast.getTextOfLatestToast());
        JSONObject clinica = stored("fetch_clinica.php", 0);
        assertEquals("70", clinica.getString("peso"));
        assertEquals("O", clinica.getString("tipoSangue"));
        // The fields left untouched keep their stored values after the save.
        assertEquals("Paulo", clinica.getString("nome"));
    }

    @Test
    public void unreachableServerEndsEachSaveAsAFailure() {
        open(5);
        fillSchedule("Ben-u-ron");
        add();
        // The first save succeeds, and Back returns to the filled medication form before the
        // server is stopped.
        activity.getSupportFragmentManager().popBackStackImmediate();
        server.stop();
        String[] errors = {"Erro a adicionar medicamento!", "Erro a adicionar medição!",
                "Erro a adicionar médico!"};
        for (int i = 0; i < errors.length; i++) {
            // i = 0 reuses the medication form already shown; the next rounds open the measurement
            // and doctor forms.
            if (i > 0) {
                open(5 + i);
            }
            Fragment form = shown();
            add();
            // On failure, the form stays, its progress dialog is dismissed and its own error toast
            // appears.
            assertSame(form, shown());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
        }

        open(1);
        field(R.id.textViewPassword).setText("saude123");
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.buttonLocal).performClick();
        finishTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The clinical record's failed save ends with its dialog closed and with no new toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void addEndingAfterItsFormIsLeftDoesNotCrash() {
        // For each form, a save starts, its dialog is cancelled and the form is left before the
        // request runs; the late result must not crash the activity.
        for (int menuItem = 5; menuItem <= 7; menuItem++) {
            open(menuItem);
            activity.findViewById(R.id.buttonAdd).performClick();
            ShadowDialog.getLatestDialog().cancel();
            activity.getSupportFragmentManager().popBackStackImmediate();
            finishTasks();
            assertTrue(shown() instanceof ListEvents);
        }

        open(7);
        field(R.id.editTextNome).setText("Dr. Sousa");
        activity.findViewById(R.id.buttonAdd).performClick();
        // The activity is stopped with saved state while the doctor save is pending; after the
        // restart, the doctors' list must be showing.
        controller.pause().saveInstanceState(new Bundle()).stop();
        finishTasks();
        controller.start().resume();
        assertTrue(shown() instanceof ListMedicos);
    }

    @Test
    public void screensClosedBeforeTheirRequestsEndDoNotCrash() {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
        // Idling only the main looper leaves the queued requests unrun, so the activity can be
        // destroyed before they finish.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof EcraClinica);
        field(R.id.textViewPassword).setText("saude123");
        activity.findViewById(R.id.buttonLocal).performClick();
        controller.pause().stop().destroy();
        // The requests end after the activity is destroyed; the test passes if nothing throws.
        finishTasks();
    }
}
