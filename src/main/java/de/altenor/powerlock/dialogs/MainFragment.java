/*
 * Drives the main lock screen: the lock button flips a "secured" flag in the default shared
 * preferences, starting or stopping the motion, screen-monitor and alarm services and the
 * keep-screen wake lock, while refreshUi redraws the button, texts, backgrounds, ongoing
 * notification and widget from those preferences. Unlocking with a password set goes through
 * UnlockDialogFragment, which calls onUnlockConfirmed to perform an instant toggle. A
 * CableReceiver registered in onCreate refreshes the screen on cable broadcasts. The power manager
 * and wake lock are static and reachable through loadGlobals and getWakeLock. onCreateView must
 * run before any method that reads prefs, editor or the views.
 */
package de.altenor.powerlock.dialogs;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.google.ads.AdView;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.PowerLockReceiver;
import de.altenor.powerlock.R;
import de.altenor.powerlock.prefs.GeneralPrefActivity;
import de.altenor.powerlock.services.AlarmService;
import de.altenor.powerlock.services.MotionService;
import de.altenor.powerlock.services.ScreenMonitorService;
import de.altenor.powerlock.widget.WidgetLock;

public final class MainFragment extends SherlockFragment implements DialogInterface.OnClickListener, android.view.View.OnClickListener,
                                                                   android.widget.CompoundButton.OnCheckedChangeListener, UnlockCallback
{

    /**
     * Static so the wake lock outlives any one fragment and can be handed out by getWakeLock; both
     * fields are created lazily in loadGlobals.
     */
    private static PowerManager        powerManager = null;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, on the same activity each time.
     */
    private BroadcastReceiver cableReceiver;
    private CheckBox          noCableBox;

    private SharedPreferences prefs;
    /**
     * One editor reused for every write; each write path ends in commit, which stores the values
     * synchronously before the next step runs.
     */
    private SharedPreferences.Editor editor;
    private Vibrator           vibrator;
    private ImageButton        lockButton      = null;
    private TextView           statusText      = null;

    /**
     * Locks or unlocks depending on the stored "secured" flag. With a password enabled and the
     * device secured, a non-instant call only opens the unlock dialog; the real unlock happens
     * later through onUnlockConfirmed, which passes instant=true to skip this check. Locking never
     * asks for a password.
     */
    private void toggleLock(final boolean instant)
    {
        // SHOW UNLOCK DIALOG
        if (prefs.getBoolean("checkUsePass", false) && prefs.getBoolean("secured", false) && !instant)
        {
            final UnlockDialogFragment unlockDialog = new UnlockDialogFragment();
            unlockDialog.show(getFragmentManager(), "unlock_dlg");
        }
        else
        {
            if (prefs.getBoolean("secured", false))
            {
                // Clearing triggerAlarm and alarm together with secured resets the alarm state
                // that onClick checks before anything else.
                editor.putBoolean("secured", false);
                editor.putBoolean("triggerAlarm", false);
                editor.putBoolean("alarm", false);
                editor.commit();

                // Each service is stopped whether or not it was started; stopping a service that
                // is not running has no effect.
                getSherlockActivity().stopService(new Intent(getSherlockActivity(), AlarmService.class));
                getSherlockActivity().stopService(new Intent(getSherlockActivity(), MotionService.class));
                getSherlockActivity().stopService(new Intent(getSherlockActivity(), ScreenMonitorService.class));

                // The null check covers a call before loadGlobals; isHeld skips the release when
                // lockDevice never acquired the lock, as with checkKeepScreen off.
                if (wakeLock != null && wakeLock.isHeld())
                {
                    wakeLock.release();
                }

                refreshUi();
                vibrator.vibrate(50L);
            }
            else
            {
                lockDevice();
                vibrator.vibrate(50L);
            }
        }
    }

    /**
     * Posts or removes the ongoing "secured" notification. With set true it scales the launcher
     * icon to the platform's large-icon size and builds an ongoing notification that tapping does
     * not clear and that opens PowerLock; it always uses id 0, so repeated calls replace the same
     * notification. With set false it cancels all of the app's notifications, not only id 0.
     */
    public static void updateNotification(boolean set, Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        if (set)
        {
            // Bitmap images
            Bitmap ic = BitmapFactory.decodeResource(context.getResources(),
                                                     R.drawable.ic_launcher);
            ic = Bitmap.createScaledBitmap(ic,
                                           context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                           context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);

            Intent notificationIntent = new Intent(context, PowerLock.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this activity intent
            // each time the notification is rebuilt.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            String contentTitle = context.getString(R.string.appActive);
            String contentText = context.getString(R.string.secured);

            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);
            builder.setTicker(contentTitle);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(ic);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            Notification notification = builder.build();
            notificationManager.notify(0, notification);
        }
        else
        {
            notificationManager.cancelAll();
        }
    }

    /**
     * Returns null until loadGlobals has run.
     */
    public static PowerManager.WakeLock getWakeLock()
    {
        return wakeLock;
    }

    /** Creates the power manager and keep-screen wake lock shared with the widget, unless one side has. */
    public static void loadGlobals(Context context)
    {
        if (powerManager == null)
        {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        // Relies on powerManager, so this block must stay after the one above.
        if (wakeLock == null)
        {
            // SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim; with reference counting
            // off, one release undoes any number of acquire calls, which matters because onResume
            // can call lockDevice again and again.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "dimlock");
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Marks the device secured and starts whichever services the settings enable. onResume also
     * calls it for an already secured device, so it must tolerate repeated runs; startService on a
     * running service only delivers another start command.
     */
    private void lockDevice()
    {
        if (prefs.getBoolean("checkKeepScreen", false))
        {
            try
            {
                // Any exception is printed and swallowed so locking still proceeds, for instance a
                // NullPointerException if loadGlobals has not yet created the wake lock.
                wakeLock.acquire();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Committed before the services start and before refreshUi, which reads the flag back.
        editor.putBoolean("secured", true).commit();
        if (prefs.getBoolean("checkUseMotion", false))
        {
            getSherlockActivity().startService(new Intent(getSherlockActivity(), MotionService.class));
        }

        if (prefs.getBoolean("checkScreenAlarm", false))
        {
            getSherlockActivity().startService(new Intent(getSherlockActivity(), ScreenMonitorService.class));
        }
        refreshUi();
    }

    public final void onUnlockConfirmed()
    {
        toggleLock(true);
    }

    /**
     * Redraws everything from preferences rather than cached fields, so it is correct after any
     * path that changed them, including cable broadcasts. Subtitle and action bar icon pick
     * no-cable mode first, else the charging state; the status text shows the unlock hint when
     * secured, the connect-first hint when neither in no-cable mode nor charging, and the lock
     * hint otherwise. Each call also starts WidgetLock's update service.
     */
    public final void refreshUi()
    {
        boolean secured = prefs.getBoolean("secured", false);
        updateNotification(secured, getSherlockActivity());
        // The no-cable box can only be changed while unlocked.
        noCableBox.setEnabled(!secured);
        // setChecked notifies onCheckedChanged whenever the box actually changes state.
        noCableBox.setChecked(prefs.getBoolean("noCableMode", false));
        getSherlockActivity().getSupportActionBar()
            .setSubtitle(prefs.getBoolean("noCableMode", false) ? R.string.no_cable_mode
                : (PowerLock.isCharging(getSherlockActivity())) ? R.string.cableConnected : R.string.cableDisconnected);
        getSherlockActivity().getSupportActionBar()
            .setIcon(prefs.getBoolean("noCableMode", false) ? R.drawable.ic_launcher
                         : (PowerLock.isCharging(getSherlockActivity())) ? R.drawable.ic_menu_connected : R.drawable.ic_menu_disconnected);

        lockButton.setImageResource(secured ? R.drawable.secure_lock : R.drawable.unsecure_lock);
        statusText
            .setText(secured ? R.string.howtounsecure : (!prefs.getBoolean("noCableMode", false) &&
                                                                     !PowerLock.isCharging(getSherlockActivity())) ? R.string.connectFirst :
                                         R.string.howtosecure);
        DisplayMetrics metrics = new DisplayMetrics();
        getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;
        // Caps the lock button at a quarter of the screen height, e.g. 480 pixels on a
        // 1920-pixel-tall display.
        lockButton.setMaxHeight(screenHeight / 4);
        getView().setBackgroundResource(prefs.getBoolean("secured", false) ? R.drawable.application_bg_locked : R.drawable.application_bg);
        getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources()
                                                                              .getDrawable(prefs.getBoolean("secured", false) ? R.drawable
                                                                                               .actionbar_bg_locked : R
                                                                                                  .drawable.actionbar_bg));
        ((com.slidingmenu.lib.a.c)getSherlockActivity()).a().setBackgroundResource(prefs.getBoolean("secured", false)
            ? R.drawable.menu_bg_locked : R.drawable.menu_bg);
        getSherlockActivity().startService(new Intent(getSherlockActivity(), WidgetLock.WidgetUpdateService.class));
    }

    /**
     * Accepts the new no-cable state only while motion detection is enabled. Otherwise it stores
     * false, unticks the box and asks whether to enable motion detection; the answer arrives in
     * onClick(DialogInterface, int).
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean set)
    {
        // No-cable mode needs motion detection; otherwise offer to turn it on
        if (prefs.getBoolean("checkUseMotion", false))
        {
            editor.putBoolean("noCableMode", set).commit();
            refreshUi();
        }
        else
        {
            editor.putBoolean("noCableMode", false).commit();
            noCableBox.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setTitle(R.string.enable_motionsensor).setMessage(R.string.needMotion).setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this).show();
        }
    }

    /**
     * Yes stores checkUseMotion, opens the general settings screen and turns no-cable mode on; the
     * later setChecked(true) fires onCheckedChanged, which now takes the motion-enabled branch and
     * commits noCableMode true again. No only unticks the box.
     */
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                editor.putBoolean("checkUseMotion", true).commit();
                startActivity(new Intent(getSherlockActivity(), GeneralPrefActivity.class));
                editor.putBoolean("noCableMode", true).commit();
                noCableBox.setChecked(true);
                refreshUi();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                noCableBox.setChecked(false);
        }
    }

    /**
     * While an alarm is running the button always reaches toggleLock, whatever the cable state.
     * Otherwise it acts only while charging or in no-cable mode; if neither holds it vibrates,
     * shakes the button and blinks the status text instead.
     */
    public final void onClick(View v)
    {
        // alarm is running
        if (prefs.getBoolean("alarm", false))
        {
            toggleLock(false);
        }
        else
        {
            // warning
            if (!PowerLock.isCharging(getSherlockActivity()) && !prefs.getBoolean("noCableMode", false))
            {
                vibrator.vibrate(100L);
                // Keyframes 10, 10, -10, 10 over 100 ms, repeated 5 more times, give six passes
                // lasting about 600 ms in all.
                ObjectAnimator result = ObjectAnimator.ofFloat(lockButton, "translationX", 10f, 10f, -10f, 10f).setDuration(100L);
                result.setRepeatCount(5);
                result.setRepeatMode(ObjectAnimator.RESTART);
                result.start();
                // Fades the text in over 50 ms after a 20 ms offset; repeat count 5 with REVERSE
                // gives six runs alternating fade-in and fade-out.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(50L);
                anim.setStartOffset(20L);
                anim.setRepeatMode(AlphaAnimation.REVERSE);
                anim.setRepeatCount(5);
                statusText.startAnimation(anim);
            }
            // lock device
            else
            {
                toggleLock(false);
            }
        }
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Not retained, so the fragment is rebuilt on a configuration change and each new instance
        // registers its own receiver in onCreate.
        setRetainInstance(false);
        cableReceiver = new CableReceiver(this);
        IntentFilter cableFilter = new IntentFilter();
        // Both action names are built from PowerLockReceiver's class name, so they must match the
        // actions that class broadcasts.
        cableFilter.addAction(PowerLockReceiver.class.getName() + ".action_cable_true");
        cableFilter.addAction(PowerLockReceiver.class.getName() + ".action_cable_false");
        getSherlockActivity().registerReceiver(cableReceiver, cableFilter);
    }

    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.quicklock, container, false);
        // Creates the shared wake lock before anything can call lockDevice.
        loadGlobals(getSherlockActivity());

        // prefs and editor are first assigned here, so onResume, which runs after onCreateView,
        // can rely on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
        editor = prefs.edit();

        // AD VIEW
        PowerLock.loadAd((AdView) v.findViewById(R.id.adView));

        vibrator = (Vibrator) getSherlockActivity().getSystemService(Context.VIBRATOR_SERVICE);
        lockButton = (ImageButton) v.findViewById(R.id.BtnLock);
        statusText = (TextView) v.findViewById(R.id.HowtoText);
        noCableBox = (CheckBox) v.findViewById(R.id.noCableMode);
        lockButton.setOnClickListener(this);
        noCableBox.setOnCheckedChangeListener(this);

        return v;
    }

    public final void onDestroy()
    {
        super.onDestroy();
        // Releasing here lets the screen turn off once the fragment is destroyed, even if the
        // device stays secured.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
        getSherlockActivity().unregisterReceiver(cableReceiver);
    }

    public final void onDestroyView()
    {
        super.onDestroyView();

        // The AlarmService started here is stopped again by toggleLock on unlock.
        if (prefs.getBoolean("secured", false) && prefs.getBoolean("alarmScreenOff", false))
        {
            getSherlockActivity().startService(new Intent(getSherlockActivity(), AlarmService.class));
        }
    }

    public final void onPause()
    {
        super.onPause();
    }

    public final void onResume()
    {
        super.onResume();
        refreshUi();
        // Re-running lockDevice re-acquires the wake lock and restarts the enabled services for a
        // secured device, including in a new fragment after onDestroy released the lock.
        if (prefs.getBoolean("secured", false))
        {
            lockDevice();
        }
    }
}
