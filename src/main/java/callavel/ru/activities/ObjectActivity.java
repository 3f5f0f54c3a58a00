package callavel.ru.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.newapi.ApiObject;
import callavel.ru.newapi.CallaVelAPICached;

/**
 * Shows one object (avatar, name, genus, species), opened after a QR scan with the extra
 * "object_id".
 */
public class ObjectActivity extends SherlockActivity {
    private ImageView imAvatar;
    private TextView tvName, tvGenus, tvSpecies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object);

        imAvatar = (ImageView) findViewById(R.id.objectAvatar);
        tvName = (TextView) findViewById(R.id.objectName);
        tvGenus = (TextView) findViewById(R.id.objectGenus);
        tvSpecies = (TextView) findViewById(R.id.objectSpecies);

        String objectId = getIntent().getStringExtra("object_id");

        // The answer is always taken from the network, so the object is shown as it is now. An
        // empty uid means the stored one.
        CallaVelAPICached.requestObjectGet(App.getSpiceManager(), "", objectId, "", "", "",
                DurationInMillis.ALWAYS_EXPIRED, new RequestListener<ApiObject>() {
                    @Override
                    public void onRequestSuccess(ApiObject object) {
                        if (object == null || !object.success || object.response == null) {
                            String error = object != null ? object.error : null;
                            Log.d(getClass().getName(), "object.get failed: " + error);
                            showError(error);
                            return;
                        }
                        showObject(object.response);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.d(getClass().getName(), "object.get failed: " + spiceException.getMessage());
                        showError(spiceException.getMessage());
                    }
                });
    }

    private void showObject(ApiObject.ObjectResponse object) {
        tvName.setText(object.name);
        tvGenus.setText(getString(R.string.object_activity_genus, object.genus));
        tvSpecies.setText(getString(R.string.object_activity_species, object.species));
        App.getImageLoader().displayImage("http://www.app-host.example" + object.avatar, imAvatar,
                App.getDisplayOptions());
    }

    private void showError(String message) {
        Toast.makeText(ObjectActivity.this,
                message != null ? message : getString(R.string.object_activity_error),
                Toast.LENGTH_SHORT).show();
    }
}
