// Stand-in for the device's text-to-speech engine, on top of Robolectric's TextToSpeech host: an
// utterance or a silence it accepts keeps it speaking until it is stopped or the last one is done,
// as a real engine is while it plays them.
package com.brimelio.vendetta.host;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
  private int playing;

  @Implementation
  @Override
  protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
    playing = (queueMode == TextToSpeech.QUEUE_FLUSH ? 0 : playing) + 1;
    return super.speak(text, queueMode, params, utteranceId);
  }

  @Implementation
  protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
    playing = (queueMode == TextToSpeech.QUEUE_FLUSH ? 0 : playing) + 1;
    // Always SUCCESS, even with no engine; the real call can return ERROR.
    return TextToSpeech.SUCCESS;
  }

  @Implementation
  @Override
  protected int stop() {
    playing = 0;
    return super.stop();
  }

  @Implementation
  protected boolean isSpeaking() {
    return playing > 0;
  }

  /** The engine finished the oldest utterance it was playing, and tells the app. */
  public void finishOne(String utteranceId) {
    playing = Math.max(0, playing - 1);
    getUtteranceProgressListener().onDone(utteranceId);
  }
}
