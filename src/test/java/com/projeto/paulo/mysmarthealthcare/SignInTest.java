package com.projeto.paulo.mysmarthealthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        startServer("consulta|username=paulo|nome=Dentista|dataEvento="
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void signIn(String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("paulo");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        finishTasks();
    }

    @Test
    public void signInKeepsTheUserAndOpensTheMainScreen() {
        signIn("saude123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("paulo", new Session(context).getUsername());
        assertEquals("saude123", new Session(context).getPassword());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        finishTasks();
        ListView events = (ListView) main.findViewById(R.id.listEventos);
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("Dentista", ((Map<?, ?>) events.getAdapter().getItem(0)).get("nome"));
    }

    @Test
    public void wrongPasswordShowsAMessageAndStays() {
        signIn("errada");
        assertEquals("Utilizador ou password incorretos!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", new Session(context).getUsername());
    }
}
