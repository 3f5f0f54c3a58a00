/*
 * Signs a user in and reports the outcome to the activity that started it. Credentials come either
 * from the two text fields or from the email and password extras returned by RegistrationActivity,
 * and both go through authorize. On success, authorize copies the profile into the result intent,
 * stores the token, id, avatar and name in settings, and finishes with RESULT_OK. Back also
 * finishes with RESULT_OK but sets exit to true, so the caller tells a login from leaving by that
 * extra, not by the result code.
 */
package callavel.ru.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.api.ApiProfile;
import callavel.ru.managers.NetworkManager;

public class LoginActivity extends SherlockActivity {
    /**
     * Request code for registration. onActivityResult checks neither it nor the result code; it
     * acts only on the extras.
     */
    private int REQUEST_REGISTER = 312;
    private EditText tvLogin, tvPassword;
    private Button btnEnter, btnRegister;
    @Override
    public void onBackPressed()
    {
        // Reuses the launching intent as the result carrier, marked as an exit.
        Intent data = getIntent();
        data.putExtra("exit", true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DEBUG", "register result LoginActivity");
        // Both extras must be non-null to log in; otherwise the login screen simply stays open.
        if( data != null && data.getStringExtra("email") != null && data.getStringExtra("password") != null )
        {
            Log.d("DEBUG", "LoginActivity authorize");
            authorize(data.getStringExtra("email"), data.getStringExtra("password"));
        }
    }

    private void authorize(String login, String password)
    {
        App.getCallaVelAPI().requestUserLogin(
                login,
                password,
                "1",
                new NetworkManager.NetworkResponse() {
                    @Override
                    public void onResponse(Object data) {
                        // The success callback treats the response as an ApiProfile.
                        ApiProfile p = (ApiProfile) data;
                        Intent resultIntent = getIntent();
                        resultIntent.putExtra("name", p.name);
                        resultIntent.putExtra("category", p.category);
                        resultIntent.putExtra("status_text", p.status_text);
                        resultIntent.putExtra("category", p.category);
                        resultIntent.putExtra("info", p.info);
                        resultIntent.putExtra("country", p.country);
                        resultIntent.putExtra("town", p.town);
                        resultIntent.putExtra("avatar", p.avatar);
                        resultIntent.putExtra("is_seller", p.is_seller);
                        resultIntent.putExtra("is_master_terra", p.is_master_terra);
                        resultIntent.putExtra("is_master_bio", p.is_master_bio);
                        resultIntent.putExtra("voices", p.voices);
                        resultIntent.putExtra("rating", p.rating);
                        resultIntent.putExtra("following", p.following);
                        resultIntent.putExtra("followers", p.followers);
                        resultIntent.putExtra("creatures", p.creatures);
                        resultIntent.putExtra("equipments", p.equipments);
                        // false marks a real login, as opposed to the exit that back reports.
                        resultIntent.putExtra("exit", false);

                        // The token and id are kept in settings, in addition to the result extras.
                        SettingsActivity.setStringValue("app_token", p.app_token);
                        SettingsActivity.setStringValue("uid", String.valueOf(p.id));
                        // A null avatar or name stores nothing, so it reads back as "".
                        SettingsActivity.setStringValue("user_avatar", p.avatar);
                        SettingsActivity.setStringValue("user_name", p.name);

                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }

                    @Override
                    public void onError(Object error) {
                        // Only a String error and the Integer 11 are shown to the user. A null or
                        // any other error object leaves the screen as it is, with no message.
                        if (error != null) {
                            if (error instanceof String) {
                                Log.d(getClass().getName(), (String) error);
                                Toast.makeText(LoginActivity.this, (String) error, Toast.LENGTH_LONG).show();
                            }
                            if (error instanceof Integer && ((Integer) error).intValue() == 11) {
                                Toast.makeText(LoginActivity.this, getString(R.string.error_login_string),  Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        tvLogin = (EditText)findViewById(R.id.tvLogin);
        tvPassword = (EditText)findViewById(R.id.tvPassword);
        btnEnter = (Button)findViewById(R.id.btnEnter);
        btnRegister = (Button)findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                startActivityForResult(intent, REQUEST_REGISTER);
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field text is sent without any local check, so empty strings go straight to
                // the login request.
                LoginActivity.this.authorize(tvLogin.getText().toString(), tvPassword.getText().toString());

            }
        });
    }
}
