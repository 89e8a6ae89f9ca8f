/*
 * Signs the user in on the server and then opens the main screen. A click on the login button
 * starts a LoginAsyncTask with the two typed fields, but only when a network is connected. The
 * task sends them as a POST to login.php off the main thread. On success onPostExecute stores the
 * login in Session before MainActivity starts, so the screens that read the username find it.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.projeto.paulo.mysmarthealthcare.helper.CheckNetworkStatus;
import com.projeto.paulo.mysmarthealthcare.helper.HttpJsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher: signs the user in on the server, keeps the user in the Session and opens the main
 * screen.
 */
public class LoginActivity extends Activity {

    /**
     * Field of the login.php reply whose value 1 marks a correct username and password.
     */
    private static final String KEY_SUCCESS = "success";

    private EditText etUsername, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.editTextUsername);
        etPassword = findViewById(R.id.editTextPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connected network the click does nothing and shows no message.
                if (CheckNetworkStatus.isNetworkAvailable(LoginActivity.this)) {
                    new LoginAsyncTask().execute(etUsername.getText().toString(),
                            etPassword.getText().toString());
                }
            }
        });
    }

    /**
     * Keeps the credentials in fields so that onPostExecute, back on the main thread, can store
     * the pair that the server accepted.
     */
    private class LoginAsyncTask extends AsyncTask<String, String, Boolean> {

        private String username, password;

        @Override
        protected Boolean doInBackground(String... args) {
            username = args[0];
            password = args[1];
            Map<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", password);
            JSONObject json = new HttpJsonParser().makeHttpRequest("login.php", "POST", params);
            // optInt gives 0 when the field is missing or not a number, so a malformed reply
            // counts as a refusal instead of throwing; a null reply means the request or its
            // parsing failed.
            return json != null && json.optInt(KEY_SUCCESS) == 1;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Stored before startActivity, so MainActivity's first fragment already sees the
                // username in Session.
                new Session(LoginActivity.this).setLogin(username, password);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish takes the login screen off the back stack, so Back from the main screen
                // does not return to it.
                finish();
            } else {
                Toast.makeText(LoginActivity.this, "Utilizador ou password incorretos!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
