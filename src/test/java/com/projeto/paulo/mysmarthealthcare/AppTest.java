package com.projeto.paulo.mysmarthealthcare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * Starts the server replacement on a free port for each test, and runs the app's AsyncTasks from a
 * queue when the test says so, so that each runs where a user's next step would find it done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected StubServer server;

    /** Starts the server on the shipped seed plus these records, each a line of fields. */
    protected void startServer(String... records) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("stubs/server/seed.tsv")));
        for (String record : records) {
            lines.add(record.replace('|', '\t'));
        }
        Path seed = Files.createTempFile("seed", ".tsv");
        Files.write(seed, lines);
        server = new StubServer(seed);
        System.setProperty("server.url", "http://127.0.0.1:" + server.start(0) + "/");
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    protected void signIn() {
        new Session(context).setLogin("paulo", "saude123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs every queued task and what the main thread has to do, until nothing is left. */
    protected void finishTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
            // A task's cancel(true) interrupts the thread that runs it, here the test's own.
            Thread.interrupted();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work started on another thread, such as an IntentService's, to reach the condition. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            finishTasks();
        }
    }

    /** Clicks a date field and picks the date in its dialog (month from 1). */
    protected void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
    }
}
