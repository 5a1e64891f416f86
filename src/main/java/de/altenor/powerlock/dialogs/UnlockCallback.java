/*
 * Implemented by the fragment the unlock dialog notifies after a correct password.
 */
package de.altenor.powerlock.dialogs;

public interface UnlockCallback {
    void onUnlockConfirmed();
}
