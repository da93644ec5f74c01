/*
 * Plays audio from a path or URL through a single MediaPlayer held in a static field and shared by
 * the one instance. play resets and reuses that player for each new source; stop halts it while it
 * is playing.
 */
package com.fb.antiloss.util;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.IOException;

public class AudioPlayer {
  private static AudioPlayer instance;
  private static MediaPlayer mediaPlayer;

  private AudioPlayer() {
    // The player is static, so any one left from before is released before a fresh one is created.
    if (mediaPlayer != null) {
      mediaPlayer.reset();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    mediaPlayer = new MediaPlayer();
  }

  public static AudioPlayer getInstance() {
    if (instance == null) {
      instance = new AudioPlayer();
    }
    return instance;
  }

  public void play(String url, OnCompletionListener onCompletionListener) {
    try {
      // Resetting first lets the same player take a new data source after a previous play.
      mediaPlayer.reset();
      mediaPlayer.setDataSource(url);

      // prepare() blocks until the source is ready; a failing source is printed and nothing plays.
      mediaPlayer.prepare();
      mediaPlayer.start();

      mediaPlayer.setLooping(false);
      if (onCompletionListener != null) {
        mediaPlayer.setOnCompletionListener(onCompletionListener);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void stop() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
    }
  }
}
