package de.altenor.powerlock.changelog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Listens for a click on the dialog to store the current version */
final class VersionSaveListener implements DialogInterface.OnClickListener {
    
    final ChangelogDialog owner;
    
    VersionSaveListener(ChangelogDialog owner) {
        this.owner = owner;
    }
    
    /**
     * Stores the running version, so the changelog is not shown again until the version changes.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Update the preference value
        ChangelogDialog cd = owner;
        // get the default shared preferences object
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(cd.context);
        SharedPreferences.Editor prefsEditor = settings.edit();
        String version = cd.currentVersion;
        // update
        prefsEditor.putString("PREFS_VERSION_KEY", version);
        
        // let the editor commit the changes made
        prefsEditor.commit();
    }
}
