package com.rallenex.medicinereminder;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown by MainActivity on launch while the "tutorial" preference is unset. Closing it, with the
 * button or with Back, stores that preference, so it is shown only until the user has closed it
 * once.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTutorialSeen();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        saveTutorialSeen();
        super.onBackPressed();
    }

    /**
     * Same default preferences and key that MainActivity reads. commit writes synchronously, so
     * the flag is stored before MainActivity can be created again.
     */
    private void saveTutorialSeen() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tutorial", true).commit();
    }
}
