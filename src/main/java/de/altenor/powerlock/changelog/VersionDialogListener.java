package de.altenor.powerlock.changelog;

import android.content.DialogInterface;

/** Listens for a click on the button of the version change dialog */
final class VersionDialogListener implements DialogInterface.OnClickListener {
    
    final ChangelogDialog owner;
    
    VersionDialogListener(ChangelogDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Builds the dialog with true and shows it over the current one.
        this.owner.buildDialog(true).show();
    }
}
