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
import callavel.ru.managers.NetworkManager;

/**
 * Registration form, started by LoginActivity for a result. On success it returns RESULT_OK with
 * the entered email and password as extras, and LoginActivity logs in with them.
 */
public class RegistrationActivity extends SherlockActivity {
    private EditText edEmail, edPassword, edName, edCountry, edCity;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        edEmail = (EditText) findViewById(R.id.regEmail);
        edPassword = (EditText) findViewById(R.id.regPassword);
        edName = (EditText) findViewById(R.id.regName);
        edCountry = (EditText) findViewById(R.id.regCountry);
        edCity = (EditText) findViewById(R.id.regCity);
        btnRegister = (Button) findViewById(R.id.regBtnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(edEmail.getText().toString(),
                        edPassword.getText().toString(),
                        edName.getText().toString(),
                        edCountry.getText().toString(),
                        edCity.getText().toString());
            }
        });
    }

    private void register(final String email, final String password, String name, String country, String city) {
        App.getCallaVelAPI().requestUserRegistration(
                email,
                password,
                name,
                country,
                city,
                new NetworkManager.NetworkResponse() {
                    @Override
                    public void onResponse(Object result) {
                        Intent data = new Intent();
                        data.putExtra("email", email);
                        data.putExtra("password", password);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(Object error) {
                        if (error instanceof String) {
                            Log.d(getClass().getName(), (String) error);
                            Toast.makeText(RegistrationActivity.this, (String) error, Toast.LENGTH_LONG).show();
                        } else if (error instanceof Integer) {
                            Toast.makeText(RegistrationActivity.this,
                                    getString(R.string.registration_error, error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }
}
