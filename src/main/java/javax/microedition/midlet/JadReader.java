/*
 * Reads the app's JAD descriptor asset, whose name comes from a string resource, into a table of
 * "name: value" entries; the constructor loads it once and MidletStateBase reads the table.
 */
package javax.microedition.midlet;

import com.game.LannetraApp;
import com.game.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class JadReader {

    Hashtable properties = new Hashtable();

    public JadReader() throws IOException {
        InputStream is = null;
        try {
            is = LannetraApp.openAsset(LannetraApp.getInstance().getString(R.string.JadFile));
            load(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }


    private void load(InputStream stream) throws IOException {
        if (stream != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 80);
            while (true) {
                String line = in.readLine();
                // Blank lines are skipped, and lines without a colon are ignored.
                if ((line != null) && (line.trim().length() > 0)) {
                    // Splits at the first colon only, so "a: b:c" gives key "a" and value "b:c"; a
                    // repeated key overwrites the earlier value.
                    int msep = line.indexOf(":");
                    if (msep != -1) {
                        String key = line.substring(0, msep);
                        String val = line.substring(msep + 1);
                        properties.put(key.trim(), val.trim());
                    }
                }

                // The loop ends at end of stream; the null line has already passed the checks
                // above without effect.
                if (line == null) {
                    break;
                }
            }
        }
    }

}
