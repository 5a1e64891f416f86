/*
 * Runnable that PowerLockReceiver starts on its own thread at shutdown: it plays the raw alarm
 * sound in a loop at full music volume through the speaker and starts a repeating vibration.
 */
package de.altenor.powerlock;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

final class AlarmTask implements Runnable{
	final PowerLockReceiver receiver;

	private final Context context;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private MediaPlayer player;
	
	AlarmTask(PowerLockReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}
		@Override
		public final void run() {
			
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			player = MediaPlayer.create(context, R.raw.alarm);
			player.setLooping(true);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			// In-call mode with Bluetooth routing off and speakerphone on sends the sound to the
			// device speaker rather than a connected headset.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setBluetoothA2dpOn(false);
			audioManager.setBluetoothScoOn(false);
			audioManager.setSpeakerphoneOn(true);
			// vibrate like an sos message
			vibrator.vibrate(new long[] {0, 200, 100, 100, 500, 500}, 4);
			// The vibration pattern alternates pause and buzz times in ms; with repeat index 4,
			// after the first pass it cycles 500 ms pause, 500 ms buzz.
			player.start();
		}

}
