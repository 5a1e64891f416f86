/*
 * Asks for the unlock password in a title-less dialog and compares the hashSha1 of the entry with
 * the stored "securityCode". On a match it resets the wrong-attempt counter and calls
 * onUnlockConfirmed on the fragment tagged "QuickLock", which must implement UnlockCallback. On a
 * mismatch it shows a red warning and, when checkPhotoWrongCode is on, counts the failure and
 * opens CamShot once the count reaches the "mailTry" limit. The keyboard's Done action goes
 * through the OK button.
 */
package de.altenor.powerlock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;
import de.altenor.powerlock.camera.CamShot;

public final class UnlockDialogFragment extends SherlockDialogFragment implements DialogInterface.OnCancelListener,
                                                                                  android.view.View.OnClickListener,
                                                                                  android.widget.TextView.OnEditorActionListener
{

    private SharedPreferences prefs;

    public final void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        dismissAllowingStateLoss();
    }

    public final void onClick(View v)
    {
        boolean isPasswordCorrect = false;
        switch (v.getId())
        {

            case R.id.dlgCancelBtn:
                getDialog().cancel();
                break;
            case R.id.dlgOkBtn:
                EditText codeText = (EditText) getView().findViewById(R.id.unlockPass);
                // prefs is null only before onCreate has run; in that case no code is accepted.
                if (prefs != null && prefs.getString("securityCode", "").equals(PowerLock.hashSha1(codeText.getText().toString())))
                {
                    prefs.edit().putInt("mailTryCounter", 0).commit();
                    isPasswordCorrect = true;
                }

                if (isPasswordCorrect)
                {
                    // password accepted: unlock
                    ((UnlockCallback)getSherlockActivity().getSupportFragmentManager().findFragmentByTag("QuickLock")).onUnlockConfirmed();
                    dismiss();
                    dismissAllowingStateLoss();
                }
                else
                {
                    if (prefs != null)
                    {
                        getView().findViewById(R.id.wrongCodeWarn).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.wrongCodeWarn)).setTextColor(Color.RED);

                        // take a photo after too many wrong attempts
                        if (prefs.getBoolean("checkPhotoWrongCode", false))
                        {
                            // The counter is incremented and committed before the comparison and
                            // is reset only by a correct code, so with the default limit "3" the
                            // third wrong entry opens CamShot, and so does every wrong entry after
                            // it.
                            prefs.edit().putInt("mailTryCounter", prefs.getInt("mailTryCounter", 0) + 1).commit();

                            // mailTry is stored as a string and parsed here; a value that is not a
                            // whole number makes Integer.valueOf throw NumberFormatException.
                            if (prefs.getInt("mailTryCounter", 0) >= Integer.valueOf(prefs.getString("mailTry", "3")))
                            {
                                startActivity(new Intent(getActivity(), CamShot.class));
                            }
                        }
                    }
                }
        }
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loaded here so onClick can read the stored hash and counters.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return super.onCreateDialog(savedInstanceState);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.unlock_dlg, container);
        view.setBackgroundResource(R.drawable.widget_unlock_bg);
        getDialog().setTitle(R.string.unlockDlg);
        EditText pass = (EditText) view.findViewById(R.id.unlockPass);
        pass.setEllipsize(TextUtils.TruncateAt.END);
        pass.setOnEditorActionListener(this);
        pass.setHintTextColor(Color.LTGRAY);
        pass.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        view.findViewById(R.id.dlgOkBtn).setOnClickListener(this);
        view.findViewById(R.id.dlgCancelBtn).setOnClickListener(this);
        return view;
    }

    public final void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    /**
     * Returning true marks Done as handled and skips the keyboard's default handling; any other
     * action returns false and is left to the default.
     */
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            getView().findViewById(R.id.dlgOkBtn).performClick();
            return true;
        }
        return false;
    }
}
