package de.altenor.powerlock.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;

import de.altenor.powerlock.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the changelog from res/raw/changelog. A line "$ version" starts a version, "# text" is a
 * numbered entry, "* text" a bulleted one and any other line a plain one.
 */
public final class ChangelogDialog {

    public final Context context;
    public final String currentVersion;
    public final String lastVersion;

    public ChangelogDialog(Context context) {
        this.context = context;
        // "" when no version was ever stored. No "$" line then matches, so the short log shows
        // every version.
        this.lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_VERSION_KEY", "");
        String version = "";
        try {
            // On NameNotFoundException currentVersion stays "".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.currentVersion = version;
    }

    /**
     * @param full true for the whole changelog, false for the changes newer than the last stored
     *             version
     */
    public AlertDialog buildDialog(boolean full) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
                .setMessage(Html.fromHtml(getHtml(full)));
        if (full) {
            builder.setPositiveButton(android.R.string.ok, null);
        } else {
            // OK stores the version shown (the tests see "2.1" stored). The negative button opens
            // the full log and stores nothing, so this dialog comes back next start.
            builder.setPositiveButton(android.R.string.ok, new VersionSaveListener(this))
                   .setNegativeButton(R.string.changelog_show_full, new VersionDialogListener(this));
        }
        return builder.create();
    }

    /**
     * Blank lines are skipped, and each kept line ends with "<br/>". A read error returns the HTML
     * built so far.
     */
    private String getHtml(boolean full) {
        StringBuilder html = new StringBuilder();
        SortOrder order = SortOrder.NONE;
        int number = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.changelog)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("$")) {
                    String version = line.substring(1).trim();
                    // Reading stops at the stored version's heading, so only entries above it are
                    // shown. With "$ 2.1 … $ 2.0 …" and "2.0" stored, only the 2.1 entries appear.
                    if (!full && version.equals(lastVersion)) {
                        break;
                    }
                    html.append("<h3>").append(version).append("</h3>");
                    // A heading resets the run, so numbering restarts at 1 in each version.
                    order = SortOrder.NONE;
                    continue;
                }
                SortOrder lineOrder = line.startsWith("#") ? SortOrder.ORDERED
                        : line.startsWith("*") ? SortOrder.UNORDERED : SortOrder.NONE;
                // Numbers count consecutive lines of the same kind. "# a", "# b", "* c", "# d"
                // gives "1. a", "2. b", "• c", "1. d".
                number = lineOrder == order ? number + 1 : 1;
                order = lineOrder;
                if (order == SortOrder.ORDERED) {
                    // substring(1) drops the marker. The text is appended as is, so Html.fromHtml
                    // reads it as HTML.
                    html.append(number).append(". ").append(line.substring(1).trim());
                } else if (order == SortOrder.UNORDERED) {
                    html.append("&#8226; ").append(line.substring(1).trim());
                } else {
                    html.append(line);
                }
                html.append("<br/>");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html.toString();
    }
}
