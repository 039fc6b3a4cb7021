package sk.quadevia.taxiapp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class MyAppSoundUtils {
	/**
	 * Created when the class loads, so this class must first be used on a thread that has a
	 * Looper, normally the main thread.
	 */
	private static Handler handler = new Handler();

	/**
	 * Prehra zvuk hlasom
	 * 
	 * @param sound
	 */
	public static void playSoundViaTTS(ISound sound) {
		playSoundViaTTS(sound, 0, 0, null);
	}

	/**
	 * s oneskorenim
	 * 
	 * @param sound
	 * @param delay
	 */
	public static void playSoundViaTTS(ISound sound, long delay) {
		playSoundViaTTS(sound, delay, 0, null);
	}

	public static void playSoundViaTTS(ISound sound, String utteranceID) {
		playSoundViaTTS(sound, 0, 0, utteranceID);
	}

	/**
	 * s oneskorenim a opakovanim
	 * 
	 * @param sound
	 * @param delay
	 *            s oneskorenim
	 * @param loop
	 *            pocet opakovani
	 */
	public static void playSoundViaTTS(ISound sound, long delay, int loop,
			String utteranceID) {
		if (MyApp.mTTS != null && sound.getEarcon() != null) {
			// Plays loop+1 times. With loop<=0 the silence comes before the single play; otherwise
			// it comes only between repeats, e.g. loop=2 gives sound, pause, sound, pause, sound.
			for (int i = 0; i <= loop; i++) {
				if ((loop <= 0 || i != 0) && delay > 0) {
					MyApp.mTTS.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
				}
				MyApp.mTTS.playEarcon(sound.getEarcon(),
						TextToSpeech.QUEUE_ADD, null);
				if (utteranceID != null) {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							utteranceID);
					// The empty utterance queued after each earcon carries the id, so completion
					// is reported through it; with loops the same id is reported more than once.
					MyApp.mTTS.speak("", TextToSpeech.QUEUE_ADD, param);
				}
			}
		}
	}

	/**
	 * Pridava zvuk do fronty prehravania
	 * 
	 * @param earcon
	 * @param file
	 * @param delay
	 * @param loop
	 */
	public static void playSoundViaTTS(String earcon, String file, long delay,
			int loop, String utteranceID) {
		if (MyApp.mTTS != null) {
			MyApp.mTTS.addEarcon(earcon, file);
			playSoundViaTTS(earcon, delay, loop, utteranceID);
		}
	}

	/**
	 * PUSTI Z TTS
	 * 
	 * @param earcon
	 * @param delay
	 *            s oneskorenim
	 * @param loop
	 *            pocet opakovani
	 */
	private static void playSoundViaTTS(String earcon, long delay, int loop,
			String utteranceID) {
		if (earcon != null) {
			for (int i = 0; i <= loop; i++) {
				if ((loop <= 0 || i != 0) && delay > 0) {
					MyApp.mTTS.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
				}
				MyApp.mTTS
						.playEarcon(earcon, TextToSpeech.QUEUE_ADD, null);
				if (utteranceID != null) {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							utteranceID);
					MyApp.mTTS.speak("", TextToSpeech.QUEUE_ADD, param);
				}
			}
		}
	}

	/**
	 * Pusti zvuk (mp3)
	 * 
	 * @param sound
	 * @param delay
	 */
	public static void playSound(final ISound sound, long delay) {
		playSound(sound, delay, 0, 1.0f);
	}

	/**
	 * Pusti zvuk (mp3)
	 * 
	 * @param sound
	 * @param delay
	 * @param loop
	 * @param rate
	 */
	public static void playSound(final ISound sound, long delay,
			final int loop, final float rate) {
		if (sound.getSoundId() != -1) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AudioManager mgr = (AudioManager) MyApp.mContext
							.getSystemService(Context.AUDIO_SERVICE);
					// vypocita hlasitost (percenta)
					float actualVolume = (float) mgr
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = (float) mgr
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Playback follows the current music volume as a fraction, e.g. 6 of 15 gives
					// 0.4.
					float volume = actualVolume / maxVolume;
					MyApp.mSoundPool.play(sound.getSoundId(), volume, volume,
							1, loop, rate);
				}
			}, delay);
		}
	}

	public static void stopSpeak() {
		if (MyApp.mTTS != null) {
			MyApp.mTTS.stop();
		}
	}

	/**
	 * Hlasova konzola
	 * 
	 * @param s
	 */
	public static void speak(String s) {
		speak(s, 0, null);
	}

	/**
	 * Hlasova konzola
	 * 
	 * @param s
	 * @param delay
	 */
	public static void speak(String s, long delay) {
		speak(s, delay, null);
	}

	/**
	 * Hlasova konzola
	 * 
	 * @param s
	 * @param utteranceID
	 */
	public static void speak(String s, String utteranceID) {
		speak(s, 0, utteranceID);
	}

	/**
	 * Hlasova konzola
	 * 
	 * @param s
	 * @param delay
	 * @param utteranceID
	 */
	private static void speak(String s, long delay, String utteranceID) {
		// ak je samostatny request, tak kontroluje prava servera
		if (utteranceID != null
				|| MyApp.mEncryption
						.hasPermission(256L)) {
			// Empty or whitespace-only text is skipped, so no delay is queued for it.
			if (MyApp.mTTS != null && s != null && s.trim().length() > 0) {
				if (delay > 0) {
					MyApp.mTTS.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
				}
				HashMap<String, String> param = new HashMap<String, String>();
				if (utteranceID != null) {
					param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);

				}
				MyApp.mTTS.speak(s, TextToSpeech.QUEUE_ADD, param);
			}
		}
	}

}
