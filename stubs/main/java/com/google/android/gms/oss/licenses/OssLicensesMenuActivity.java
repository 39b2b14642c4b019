/*
 * Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity (play-services-oss-
 * licenses), which is not served here. Like the library, it reads the licence list from the app's
 * raw resources third_party_license_metadata (one "offset:length Library name" line per library)
 * and third_party_licenses (the licence texts, addressed by those byte ranges). It lists the
 * libraries by name and shows a library's licence text when it is tapped.
 */
package com.google.android.gms.oss.licenses;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mLicenses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is fixed here, while the library also lets the app change it through a static
        // setActivityTitle, which this stub lacks.
        setTitle("Open source licenses");
        loadLicenses();

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames));
        // A tap shows the licence in a dialog here, whereas the library opens its separate
        // OssLicensesActivity for the chosen entry.
        listView.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this)
                .setTitle(mNames.get(position))
                .setMessage(mLicenses.get(position))
                .setPositiveButton(android.R.string.ok, null)
                .show());
        setContentView(listView);
    }

    /**
     * Missing resources leave the list empty.
     */
    private void loadLicenses() {
        Resources resources = getResources();
        int metadataId = resources.getIdentifier("third_party_license_metadata", "raw", getPackageName());
        int licensesId = resources.getIdentifier("third_party_licenses", "raw", getPackageName());
        if (metadataId == 0 || licensesId == 0) {
            return;
        }

        try {
            byte[] licenses = readAll(resources.openRawResource(licensesId));
            String metadata = new String(readAll(resources.openRawResource(metadataId)), StandardCharsets.UTF_8);
            for (String line : metadata.split("\n")) {
                int space = line.indexOf(' ');
                int colon = line.indexOf(':');
                if (space < 0 || colon < 0 || colon > space) {
                    continue;
                }
                int offset = Integer.parseInt(line.substring(0, colon));
                int length = Integer.parseInt(line.substring(colon + 1, space));
                mNames.add(line.substring(space + 1).trim());
                mLicenses.add(new String(licenses, offset, length, StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Unreadable licence resources", e);
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
