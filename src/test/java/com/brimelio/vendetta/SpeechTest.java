/*
 * Checks the game's text-to-speech and speech-recognition bridges. setUp marks English available
 * and registers one recognition service, then launches the game. Text to speech is driven through
 * VONativeActivity's Speak family and inspected through the SpeechEngine shadow. Recognition is
 * driven through ShadowSpeechRecognizer triggers, and the test checks which callbacks reach the
 * engine's call log.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.brimelio.vendetta.host.GameEngine;
import com.brimelio.vendetta.host.SpeechEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Text to speech and speech to text, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private ActivityController<VONativeActivity> controller;
  private VONativeActivity game;

  @Before
  public void setUp() {
    Launcher.freshProcess();
    // The call log is static and outlives earlier tests in the same JVM.
    GameEngine.calls.clear();
    ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    // A ResolveInfo for the RecognitionService intent makes the package manager list one
    // recognizer, which STTSupported depends on.
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.serviceInfo = new ServiceInfo();
    recognizer.serviceInfo.packageName = "com.example.recognizer";
    recognizer.serviceInfo.name = "Recognizer";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    controller = Launcher.game(false, false);
    game = controller.get();
  }

  /**
   * InitTextToSpeech's work runs on the main looper, so it is idled first. onInit is then called
   * by hand with SUCCESS. Until then every call answers -1.
   */
  private SpeechEngine initTts() {
    game.InitTextToSpeech();
    shadowOf(Looper.getMainLooper()).idle();
    // Shadow.extract returns the SpeechEngine shadow, which exposes the queue mode and the
    // finishOne control.
    SpeechEngine tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  @Test
  public void everyCallAnswersMinusOneBeforeInit() {
    assertEquals(-1, game.Speak("hello", 0, 1f));
    assertEquals(-1, game.PlaySilence(100, 0));
    assertEquals(-1, game.StopSpeaking());
    assertEquals(-1, game.SetSpeechRate(1.5f));
    assertEquals(-1, game.SetSpeechPitch(0.5f));
    assertFalse(game.IsSpeaking());
  }

  @Test
  public void speechIsQueuedForReplayAcrossAPause() {
    SpeechEngine tts = initTts();
    // Queue mode 0 is passed on as QUEUE_FLUSH.
    assertEquals(0, game.Speak("first", 0, 1f));
    assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    assertEquals(0, game.Speak("second", TextToSpeech.QUEUE_ADD, 0.5f));
    assertEquals(0, game.PlaySilence(250, TextToSpeech.QUEUE_ADD));
    assertEquals(0, game.Speak("third", TextToSpeech.QUEUE_ADD, 1f));
    assertEquals(0, game.SetSpeechRate(1.5f));
    assertEquals(0, game.SetSpeechPitch(0.5f));
    // Marks "first" finished. Items are evidently numbered from "MessageId 0", so "second", the
    // silence and "third" are still queued.
    tts.finishOne("MessageId 0");
    assertTrue(game.IsSpeaking());

    // Hidden while speaking: speech stops, and a paused queue counts as speaking.
    controller.pause().stop();
    assertTrue(tts.isStopped());
    assertTrue(game.IsSpeaking());

    // Shown again: the rest of the queue is replayed, the first item flushing and the rest added.
    int before = tts.getSpokenTextList().size();
    controller.start();
    // Only spoken text is listed, so the 250 ms silence between the two does not appear.
    assertEquals(Arrays.asList("second", "third"), tts.getSpokenTextList().subList(before, before + 2));
    assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());

    // Queue mode 0 flushes the replay queue, and a stop empties it: nothing is replayed then.
    assertEquals(0, game.Speak("only", 0, 1f));
    assertEquals(0, game.StopSpeaking());
    assertFalse(game.IsSpeaking());
    // If anything were replayed after the stop, the last spoken text would no longer be "only".
    controller.resume().pause().stop().start();
    assertEquals("only", tts.getLastSpokenText());
  }

  @Test
  public void recognizerCallbacksReachTheEngineTopResultOnly() {
    assertTrue(game.STTSupported());
    assertTrue(game.startSpeechListener());
    // Lets the listener start, which happens on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Intent listening = recognizer.getLastRecognizerIntent();
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

    // Only the calls made after this index are compared, so earlier startup calls do not matter.
    int before = GameEngine.calls.size();
    recognizer.triggerOnReadyForSpeech(new Bundle());
    recognizer.triggerOnRmsChanged(3.5f);
    Bundle results = new Bundle();
    // Two alternatives arrive, but only the first, "fire missiles", is passed to the engine.
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("fire missiles", "fire muscles")));
    recognizer.triggerOnResults(results);
    Bundle none = new Bundle();
    none.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>());
    // An empty result list reaches the engine as no call at all.
    recognizer.triggerOnResults(none);
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    // Stopping and cancelling add nothing to the expected calls.
    game.stopSpeechListener();
    game.cancelSpeechListener();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("STTonReadyForSpeech", "STTonRmsChanged 3.5", "STTonResults fire missiles",
        "STTonError " + SpeechRecognizer.ERROR_NO_MATCH), GameEngine.calls.subList(before, GameEngine.calls.size()));
  }
}
