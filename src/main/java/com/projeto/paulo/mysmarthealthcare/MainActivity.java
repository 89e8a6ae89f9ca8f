/*
 * Hosts every screen as a fragment in FragmentContainer. The options menu is built from the MENU
 * array, and a menu item's id is the index into that array. onOptionsItemSelected maps each id to
 * a new fragment and swaps it into the container on the back stack. It also creates the
 * notification channel at startup. The empty onFragmentInteraction satisfies the listener
 * interfaces of the hosted fragments.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The main screen: hosts every fragment in FragmentContainer, starting with the day's events, and
 * opens each screen from the options menu.
 */
public class MainActivity extends FragmentActivity implements
        AddMedicamento.OnFragmentInteractionListener, AddMedicao.OnFragmentInteractionListener,
        AddMedico.OnFragmentInteractionListener, EcraClinica.OnFragmentInteractionListener,
        ListEvents.OnFragmentInteractionListener {

    // The item id of each menu entry is its index here.
    private static final String[] MENU = {"Eventos", "Ficha clínica", "Medicamentos", "Medições",
            "Médicos", "Novo medicamento", "Nova medição", "Novo médico"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The channel that BroadcastManager and AlarmController post to.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "SHC_CH_ID_01", "My Smart Healthcare", NotificationManager.IMPORTANCE_HIGH));

        // On a recreation the fragment manager restores the fragments it had, so ListEvents is
        // added only on the first creation; adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.FragmentContainer, new ListEvents()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the id and the order of each entry are its index, so MENU's order is the menu's
        // order; for example, index 2 gives an entry with id 2 titled "Medicamentos".
        for (int i = 0; i < MENU.length; i++) {
            menu.add(Menu.NONE, i, i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // Each case must match its MENU index: id 2 ("Medicamentos") opens ListMedicamentos, and
        // id 5 ("Novo medicamento") opens AddMedicamento. Reordering MENU without these cases
        // changes which screen each entry opens.
        switch (item.getItemId()) {
            case 0:
                fragment = new ListEvents();
                break;
            case 1:
                fragment = new EcraClinica();
                break;
            case 2:
                fragment = new ListMedicamentos();
                break;
            case 3:
                fragment = new ListMedicoes();
                break;
            case 4:
                fragment = new ListMedicos();
                break;
            case 5:
                fragment = new AddMedicamento();
                break;
            case 6:
                fragment = new AddMedicao();
                break;
            case 7:
                fragment = new AddMedico();
                break;
            default:
                // Ids outside 0 to 7 go to the default handling.
                return super.onOptionsItemSelected(item);
        }
        // replace drops the current screen from the container, and addToBackStack lets Back bring
        // it back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.FragmentContainer, fragment).addToBackStack(null).commit();
        return true;
    }

    /**
     * Required by the implemented listener interfaces; these callbacks do nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
