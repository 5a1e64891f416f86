/*
 * Lets the user set the unlock password: the new code, typed twice, is stored only as its hashSha1
 * value under "securityCode", and checkUsePass is turned on both in preferences and in the owning
 * PreferenceActivity's checkbox. In setup mode no old code is asked for; otherwise the old-code
 * field is shown and its hash must equal the stored one before the new code is saved. Errors
 * appear in a red warning line, and the dialog stays open until a save succeeds or it is
 * cancelled.
 */
package de.altenor.powerlock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;

public final class SetPasswordDialog extends Dialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener
{

    private EditText newPassField;
    private EditText confirmPassField;
    private EditText oldPassField;
    /**
     * Chosen at construction; onCreate and onClick both branch on it, and getMode reports it as 0
     * for setup and 1 for change.
     */
    private boolean setupMode = false;

    private TextView warningText;
    private Context context;

    public SetPasswordDialog(Context context, boolean setupMode)
    {
        super(context);
        this.context = context;
        this.setupMode = setupMode;
    }

    private SharedPreferences prefs;

    /**
     * Rejects an empty code first, then requires the two entries to match exactly; a single
     * character such as "1" passes both checks. Returns true only after storing the hash and
     * dismissing.
     */
    private boolean savePassword()
    {
        if (newPassField.getText().length() == 0)
        {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(R.string.password_to_short_);
            return false;
        }
        if (newPassField.getText().toString().equals(confirmPassField.getText().toString()))
        {
            prefs.edit().putString("securityCode", PowerLock.hashSha1(newPassField.getText().toString())).commit();
            prefs.edit().putBoolean("checkUsePass", true).commit();
            ((CheckBoxPreference) ((PreferenceActivity) getOwnerActivity()).findPreference("checkUsePass")).setChecked(true);
            dismiss();
            return true;
        }
        else
        {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(R.string.noMatchWarn);
            return false;
        }
    }

    public final int getMode()
    {
        return setupMode ? 0 : 1;
    }

    public final void onCancel(DialogInterface dialog)
    {
    }

    public final void onClick(android.view.View v)
    {
        switch (v.getId())
        {
        default:
            return;

        case R.id.setPassCancel:
            cancel();
            return;

        case R.id.setPassSave:
            if (!setupMode)
            {
                String code = PowerLock.hashSha1(oldPassField.getText().toString());
                // Only hashes are compared; the plain old code is never stored.
                if (prefs.getString("securityCode", "").equals(code))
                {
                    savePassword();
                }
                else
                {
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(R.string.old_password_incorrect);
                }
            }
            else
            {
                savePassword();
            }
            break;
        }
    }

    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pass);
        setTitle(R.string.setPass);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TextView titleView = (TextView) findViewById(android.R.id.title);
        // Lets a long title wrap onto several lines; relies on the window title view using the
        // platform id android.R.id.title.
        titleView.setSingleLine(false);

        findViewById(R.id.setPassSave).setOnClickListener(this);
        findViewById(R.id.setPassCancel).setOnClickListener(this);
        oldPassField = (EditText) findViewById(R.id.oldCodeText);
        newPassField = (EditText) findViewById(R.id.codeText1);
        confirmPassField = (EditText) findViewById(R.id.codeText2);
        warningText = (TextView) findViewById(R.id.noMatchWarn);
        warningText.setTextColor(Color.RED);
        // In setup mode the old-code field and the hints stay as the layout defines them.
        if (!setupMode)
        {
            oldPassField.setVisibility(View.VISIBLE);
            oldPassField.setHint(R.string.old_security_code);
            newPassField.setHint(R.string.new_security_code);
            confirmPassField.setHint(R.string.new_security_code);
            oldPassField.requestFocus();
        }
    }
}
