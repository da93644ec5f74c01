/*
 * Plays one of eleven bundled alarm sounds through a SoundPool on the music stream, one stream at
 * a time. getInstance creates a single process-wide player whose constructor loads every sample
 * and reads the stream's maximum volume. play stops any sound still running, sets the system music
 * volume from a 0-10 level, and starts the chosen sample once or looping; stop ends it.
 */
package com.fb.antiloss.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.polonordadeste.valuatracker.R;

import java.util.HashMap;
import java.util.Map;

public class AlarmSoundPlayer {
  private static AlarmSoundPlayer instance = null;
  private Context context;
  private SoundPool soundPool;
  private Map<Integer, Integer> soundIds;
  private int maxVolume = 0;
  private float leftVolume;
  private float rightVolume;
  private int soundIndex;
  private int loopMode;
  private int streamId = 0;

  /**
   * SoundPool loading is asynchronous, so a play issued before a sample has finished loading may
   * produce no sound.
   */
  @SuppressLint("UseSparseArrays")
  private AlarmSoundPlayer(Context context) {
    // The application context, so the activity that first asks is not kept for the process's life.
    this.context = context.getApplicationContext();
    // Up to 11 simultaneous streams, one per sample.
    soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 100);
    soundIds = new HashMap<Integer, Integer>();
    // Keys 0-10 are the alarmSound indices play accepts.
    soundIds.put(0, soundPool.load(this.context, R.raw.alarm, 1));
    soundIds.put(1, soundPool.load(this.context, R.raw.alarm_bird, 1));
    soundIds.put(2, soundPool.load(this.context, R.raw.alarm_car, 1));
    soundIds.put(3, soundPool.load(this.context, R.raw.alarm_cat, 1));
    soundIds.put(4, soundPool.load(this.context, R.raw.alarm_chatcall, 1));
    soundIds.put(5, soundPool.load(this.context, R.raw.alarm_dog, 1));
    soundIds.put(6, soundPool.load(this.context, R.raw.alarm_fire, 1));
    soundIds.put(7, soundPool.load(this.context, R.raw.alarm_music, 1));
    soundIds.put(8, soundPool.load(this.context, R.raw.alarm_radar, 1));
    soundIds.put(9, soundPool.load(this.context, R.raw.alarm_trumpet, 1));
    soundIds.put(10, soundPool.load(this.context, R.raw.alarm_whistle, 1));

    audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  public static AlarmSoundPlayer getInstance(Context context) {
    if (instance == null) {
      instance = new AlarmSoundPlayer(context);
    }
    return instance;
  }

  /**
   * Set in the constructor; play changes the system music volume through it.
   */
  AudioManager audioManager;

  public void stop() {
    soundPool.stop(streamId);
    // Zero marks "nothing playing", which play checks before starting a new stream.
    streamId = 0;
  }

  public void play(int alarmSound, int alarmVolume, boolean loop) {
    // alarmVolume is on a 0-10 scale; map it onto the music stream's range
    int volume = Math.round(alarmVolume / 10f * maxVolume);
    if (volume < 0) {
      volume = 0;
    }
    if (volume > this.maxVolume) {
      volume = this.maxVolume;
    }

    if (streamId != 0) {
      stop();
    }
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    // A loop value of -1 repeats until stopped; 0 plays once.
    loopMode = loop ? -1 : 0;

    // SoundPool channel volume is 0.0-1.0, so level 10 maps to 1.0 and 5 to 0.5, on top of the
    // stream volume set above.
    leftVolume = alarmVolume / 10f;
    this.rightVolume = alarmVolume / 10f;
    this.soundIndex = alarmSound;
    // An alarmSound outside 0-10 finds no key, and unboxing the resulting null throws.
    streamId = soundPool.play(soundIds.get(soundIndex), leftVolume, rightVolume, 0, loopMode, 1);
  }
}
