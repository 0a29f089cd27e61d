/*
 * Reads the bundled licence text from a raw resource as UTF-8 when the screen is created, and
 * shows all of it in the license_text view.
 */
package com.quatenix.office;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Scanner;

/**
 * Shows the licences of the libraries the app ships, read from res/raw/licenses.txt.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setTitle(R.string.program_info_license);

        // The \\A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.licenses), "UTF-8");
        ((TextView) findViewById(R.id.license_text)).setText(scanner.useDelimiter("\\A").next());
        scanner.close();
    }
}
