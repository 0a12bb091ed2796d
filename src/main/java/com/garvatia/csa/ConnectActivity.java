/*
 * Collects a username and password, signs in on a background task and, on success, stores the
 * session JSON in the app's private preferences before closing. Each click clears the error and
 * starts a fresh sign-in with the current field values.
 */
package com.garvatia.csa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatia.csa.service.AuthService;
import com.garvatia.csa.service.AuthService.AuthResult;

/**
 * Sign-in screen. MainActivity opens it with the username and the reason in the extras USER and
 * ERROR. A good sign-in saves the session where MainActivity.loadUser reads it and finishes, so
 * MainActivity's onStart loads it.
 */
public class ConnectActivity extends AppCompatActivity {

    private EditText usernameView;
    private EditText passwordView;
    private TextView errorView;

    private class SignInTask extends AsyncTask<String, Void, AuthResult> {

        @Override
        protected AuthResult doInBackground(String... params) {
            // params[0] is the username and params[1] the password, in the order onClick passes
            // them.
            return AuthService.signIn(ConnectActivity.this, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            // A failed sign-in keeps the screen open with the generic error, and the typed values
            // stay in their fields.
            if (!result.loggedIn) {
                errorView.setText(R.string.signin_error);
                return;
            }
            // The text is Session.toJson output, which Session.fromJson accepts only while it
            // holds username, token and refreshToken; apply writes to disk asynchronously, but the
            // in-memory preferences already hold the value when finish runs.
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                    .putString(getString(R.string.csa_user), result.user.toJson().toString())
                    .apply();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        usernameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);
        errorView = findViewById(R.id.error);
        usernameView.setText(getIntent().getStringExtra("USER"));
        // Without these extras getStringExtra gives null and both fields start empty.
        errorView.setText(getIntent().getStringExtra("ERROR"));

        Button connect = findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                errorView.setText("");
                new SignInTask().execute(usernameView.getText().toString(), passwordView.getText().toString());
            }
        });
    }
}
