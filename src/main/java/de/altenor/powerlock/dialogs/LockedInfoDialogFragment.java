/*
 * Shows a small title-less dialog with the secured message on the unlock background, padded by 20
 * pixels on each side.
 */
package de.altenor.powerlock.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.altenor.powerlock.R;

public final class LockedInfoDialogFragment extends SherlockDialogFragment
{

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v= inflater.inflate(R.layout.locked_info_dlg, container);
        v.setBackgroundResource(R.drawable.widget_unlock_bg);
        v.setPadding(20,20,20,20);
        TextView tv = (TextView) v.findViewById(R.id.lockedInfoText);
        tv.setText(R.string.secured);
        // Lets a tap outside the dialog cancel it; getDialog() must already exist when the view is
        // created.
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

}
