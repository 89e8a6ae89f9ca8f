package com.projeto.paulo.mysmarthealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends AppTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServer(
                "medicamento|username=paulo|id=100|nome=Ben-u-ron|dataInicio=20/12/2026|dataFim=22/12/2026"
                        + "|horaEscolhida=09:00|rdiaria=1 vez por dia|diaSemana=Segunda, Terça|dosagem=1g",
                "medicao|username=paulo|id=101|nome=Tensão arterial|dataInicio=21/12/2026|dataFim=21/12/2026"
                        + "|horaEscolhida=12:00|rdiaria=2 vezes por dia|diaSemana=Segunda");
        signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    private ListView events() {
        return (ListView) activity.findViewById(R.id.listEventos);
    }

    /** The values under the key in each row of the adapter (none without an adapter). */
    private static List<String> rows(ListAdapter adapter, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            values.add(((Map<?, ?>) adapter.getItem(i)).get(key).toString());
        }
        return values;
    }

    @Test
    public void mainScreenShowsEventsFirstAndItsMenuOpensEachScreen() {
        assertTrue(shown() instanceof ListEvents);
        assertTrue(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("SHC_CH_ID_01") != null);

        Class<?>[] screens = {ListEvents.class, EcraClinica.class, ListMedicamentos.class,
                ListMedicoes.class, ListMedicos.class, AddMedicamento.class, AddMedicao.class,
                AddMedico.class};
        String[] titles = {"Eventos", "Ficha clínica", "Medicamentos", "Medições", "Médicos",
                "Novo medicamento", "Nova medição", "Novo médico"};
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle());
            shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
            finishTasks();
            assertEquals(screens[i], shown().getClass());
        }
    }

    @Test
    public void dayEventsAreMergedSortedAndFiltered() {
        pickDate(activity.findViewById(R.id.editTextDateEvents), 2026, 12, 21);
        assertEquals(List.of("Tensão arterial", "Eletrocardiograma", "Ben-u-ron", "Cardiologia",
                "Tensão arterial"), rows(events().getAdapter(), "nome"));
        assertEquals(List.of(" 00:00", " 08:15", " 09:00", " 10:30", " 12:00"),
                rows(events().getAdapter(), "dataEvento"));
        assertEquals(List.of(R.drawable.thermometer, R.drawable.exames, R.drawable.pills,
                R.drawable.stethoscope, R.drawable.thermometer).toString(),
                rows(events().getAdapter(), "tipo").toString());

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
        finishTasks();
        assertEquals(List.of("Ben-u-ron"), rows(events().getAdapter(), "nome"));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        finishTasks();
        assertEquals(List.of("Cardiologia"), rows(events().getAdapter(), "nome"));

        pickDate(activity.findViewById(R.id.editTextDateEvents), 2026, 1, 1);
        assertNull(events().getAdapter());
    }

    @Test
    public void clickingAnEventOpensItsScreen() {
        pickDate(activity.findViewById(R.id.editTextDateEvents), 2026, 12, 21);
        Class<?>[] screens = {EcraMedicao.class, EcraExMedico.class, EcraMedicamento.class,
                EcraConsulta.class};
        String[] shownField = {"Segunda", "Eletrocardiograma", "1g", "Consulta de rotina"};
        for (int i = 0; i < screens.length; i++) {
            ListView list = events();
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            finishTasks();
            assertEquals(screens[i], shown().getClass());
            List<String> values = rows(((FetchListFragment) shown()).getListAdapter(), "text2");
            assertTrue(values.toString(), values.contains(shownField[i]));
            activity.getSupportFragmentManager().popBackStackImmediate();
            finishTasks();
            assertEquals(5, events().getAdapter().getCount());
        }
    }
}
