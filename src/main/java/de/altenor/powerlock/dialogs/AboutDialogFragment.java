/*
 * Shows a title-less dialog whose two text views are filled from raw HTML resources, the info text
 * also getting white, clickable web and email links. onCreate stores the host activity in a static
 * field, and loadRawText opens resources through that field, so onCreate must run before
 * onCreateView.
 */
package de.altenor.powerlock.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.altenor.powerlock.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AboutDialogFragment extends SherlockDialogFragment {

    /**
     * Set in onCreate and read by loadRawText; being static, it is shared by every instance and
     * holds whichever activity created the most recent one.
     */
    private static FragmentActivity activity = null;

    /**
     * Reads a raw resource line by line and joins the lines with no separator, so line breaks
     * vanish: lines "<b>A</b>" and "B" yield "<b>A</b>B". Returns null if reading throws an
     * IOException, because resultString is only assigned after the loop completes.
     */
    private static String loadRawText(int resourceId)
    {
        String resultString = null;
        InputStream inputStream = activity.getResources().openRawResource(resourceId);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String content;
        StringBuilder text = new StringBuilder();
        try
        {
            while ((content = buf.readLine()) != null)
            {
                text.append(content);
            }
            resultString = text.toString();
            buf.close();
        }
        catch (IOException ignored)
        {
        }
        return resultString;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Allowing state loss lets the dismissal go through even after the host activity has saved
        // its instance state.
        dismissAllowingStateLoss();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // A theme of 0 keeps the default dialog theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.about_dialog, container);
        v.setBackgroundResource(R.drawable.application_bg);
        TextView legalText = (TextView) v.findViewById(R.id.legal_text);
        // The resource text is parsed as HTML, so its tags render as formatting rather than
        // literal text.
        legalText.setText(Html.fromHtml(loadRawText(R.raw.legal)));
        TextView infoText = (TextView) v.findViewById(R.id.info_text);
        infoText.setText(Html.fromHtml(loadRawText(R.raw.info)));
        infoText.setLinkTextColor(Color.WHITE);
        // Runs after setText, scanning the rendered text for web and email addresses and turning
        // them into links in the white colour set above.
        Linkify.addLinks(infoText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return v;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

}
