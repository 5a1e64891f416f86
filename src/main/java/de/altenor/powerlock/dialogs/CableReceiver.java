/*
 * Relays every broadcast it receives to the owning MainFragment, which redraws its screen; the
 * actions it sees come from the filter MainFragment registers it with.
 */
package de.altenor.powerlock.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CableReceiver extends BroadcastReceiver {

    final MainFragment owner;

        CableReceiver(MainFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void onReceive(
                final Context context,
                final Intent intent) {
            owner.refreshUi();
        }
    }
