/*
 * Silences the device and later restores its earlier state, with one strategy chosen at
 * construction. On Android 6.0 (M) and newer it switches the notification interruption filter; on
 * older versions it sets the ringer mode through AudioManager. Each strategy saves the state it
 * replaces and a silenced flag, so restore acts only after a silence and at most once per silence.
 * Callers should pair silence with restore on the same instance.
 */
package app.device;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import app.log.Log2;

/**
* 
* Turns the ringer silent and restores the previous mode afterwards.
*
*/
public class RingerSilencer {

	private static String TAG = "Silencer";
	
	interface SilenceStrategy  {
		void restore();
		void silence();
	}
	
	private class NotificationPolicySilencer implements SilenceStrategy {
		
		private boolean silenced;
		private int previousFilter;
		private NotificationManager notificationManager;

		private NotificationPolicySilencer(Context context){
			this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);;
		}
		
		private void applyFilter() {
			notificationManager.setInterruptionFilter(
					silenced ? NotificationManager.INTERRUPTION_FILTER_NONE : previousFilter);
	
	    }
		
		@Override public void restore() {
			
			// Both silence and restore require notification policy access; without it they do
			// nothing and silenced keeps its value.
			if (this.notificationManager.isNotificationPolicyAccessGranted()) {
			
				if (silenced) {
			        this.silenced = false;
			        applyFilter();
				}
			}
		}

		@Override public void silence() {
			
			if (this.notificationManager.isNotificationPolicyAccessGranted()) {	
			
				// Example: a filter of ALL saved here is written back by restore after NONE was
				// applied.
				this.previousFilter = notificationManager.getCurrentInterruptionFilter();
		        this.silenced = true;
		        applyFilter();
			}
		}
	}
	
	private class AudioManagerSilencer implements SilenceStrategy {
		
		private boolean silenced;
		private int previousRingerMode;
		private int previousVoiceCallVolume;
		private int previousSystemVolume;
		private int previousNotificationVolume;
		private int previousAlarmVolume;
		private AudioManager audioManager;
		
		private AudioManagerSilencer(Context context){
			this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		private void applyRingerState() {

			// Volumes are written back to the levels captured in silence on both paths, so ringer
			// mode is the only setting that differs between the silenced and restored states.
			audioManager.setRingerMode(
					silenced ?
						AudioManager.RINGER_MODE_SILENT : previousRingerMode);
			
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVoiceCallVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, previousSystemVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.previousAlarmVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previousNotificationVolume, 0);
		}

		@Override
		public void restore() {
			
			if (silenced) {
				
				silenced = false;
				applyRingerState();
			}
			
		}

		@Override
		public void silence() {
			
			// The flag is set before the calls, so restore still runs even when applying the
			// silent state threw SecurityException.
			this.silenced = true;
			this.previousRingerMode = audioManager.getRingerMode();
			
			this.previousVoiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			this.previousSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			this.previousAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			this.previousNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			
			try {
				applyRingerState();
			} catch (SecurityException se) {
				Log2.warn(TAG, "Cannot update silence settings");
			}
			
		}
		
	}
	
	private SilenceStrategy strategy;
	
	public RingerSilencer(Context context) {
		// Android 6.0 (M) and newer use the interruption filter; older versions fall back to
		// ringer mode and stream volumes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.strategy = new NotificationPolicySilencer(context);
		} else {
			this.strategy = new AudioManagerSilencer(context);
		}
	}	
	
	public void silence() {
		strategy.silence();
	}
	
	public void restore() {
		strategy.restore();
	}
}
