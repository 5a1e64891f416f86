/*
 * Lets the user pick an alarm volume on a seek bar whose maximum is the device's maximum
 * music-stream volume. The bar starts at the stored "maxVolume", or at that maximum when none is
 * stored, and a label tracks it as "progress / max". OK commits the value as "maxVolume" and
 * dismisses; Cancel cancels without writing.
 */
package de.altenor.powerlock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.altenor.powerlock.R;

public final class VolumeDialog extends Dialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener,
                                                          SeekBar.OnSeekBarChangeListener
{
    private SharedPreferences prefs;
    private TextView          volumeText;
    private SeekBar           seekBar;
    private Context           context;

    public VolumeDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    public static int getDialogId()
    {
        return 2;
    }

    public final void onCancel(DialogInterface dialog)
    {
    }

    public final void onClick(View v)
    {
        switch (v.getId())
        {
            default:
                return;

            case R.id.buttonCancel:
                cancel();
                return;

            case R.id.buttonOK:
                // Stored in music-stream volume steps, e.g. a value from 0 to 15 on a stream whose
                // maximum is 15.
                prefs.edit().putInt("maxVolume", seekBar.getProgress()).commit();
                break;
        }

        dismiss();
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Fires for user drags and programmatic changes alike.
        volumeText.setText(progress + " / " + seekBar.getMax());
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_dialog);
        setTitle(R.string.set_alarm_volume);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TextView titleView = (TextView) findViewById(android.R.id.title);
        titleView.setSingleLine(false);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Uses the music stream's own maximum, so the stored value is in that stream's steps.
        seekBar.setMax(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // SeekBar clamps a stored value above the current maximum down to that maximum.
        seekBar.setProgress(prefs.getInt("maxVolume", seekBar.getMax()));
        seekBar.setOnSeekBarChangeListener(this);
        volumeText = (TextView) findViewById(R.id.textView);
        // Set by hand because the listener is attached after setProgress and so did not fire for
        // the initial value.
        volumeText.setText(seekBar.getProgress() + " / " + seekBar.getMax());
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
    }
}
