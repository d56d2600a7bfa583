/*
 * Checks the speech bridge against Robolectric's text-to-speech shadow. It covers the voice list
 * as JSON, queuing pieces with rate, pitch and the saved voice, the start and end messages to the
 * page, and stopping and shutdown. Each test adds its own voices to the shadow.
 */
package com.brarerio.dailyreading

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class SpeakerTest {
    private val app = Page.open()
    private val a = app.get()
    private val bridge = Bridge(a)
    /**
     * This is the engine Speaker created while the activity started, taken before any other
     * instance is made.
     */
    private val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()

    private fun voice(name: String, locale: Locale) = Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())

    @Test fun voicesListTheEngines() {
        // With no voices yet, the list is an empty array and the default name is empty.
        assertEquals("[]", bridge.voices())
        assertEquals("", bridge.defaultVoice())
        ShadowTextToSpeech.addVoice(voice("en-us-a", Locale.US))
        assertEquals("[{\"name\":\"en-us-a\",\"lang\":\"en-US\"}]", bridge.voices())
    }

    @Test fun speakQueuesThePiecesAndTellsThePage() {
        ShadowTextToSpeech.addVoice(voice("en-us-a", Locale.US))
        ShadowTextToSpeech.addVoice(voice("en-gb-b", Locale.UK))
        bridge.save("{\"settings\":{\"voice\":\"en-gb-b\"}}")
        Page.sent.clear()
        bridge.speak("[\"One.\",\"Two.\"]", 1.5f, 0.8f)
        assertEquals(listOf("One.", "Two."), shadowOf(tts).spokenTextList)
        // This is the mode of the last call: the first piece flushed the queue and the second was
        // added.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
        assertEquals("en-gb-b", shadowOf(tts).currentVoice.name)
        val params = ReflectionHelpers.getField<Bundle>(tts, "mParams")
        // The engine stores rate and pitch as percentages, so 1.5 and 0.8 read as 150 and 80.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        // Runs the posted listener calls, after which the page has seen each piece start and one
        // end after the last.
        Page.last()
        assertEquals(listOf("app.onSpeak(0)", "app.onSpeak(1)", "app.onSpeak(-1)"), Page.sent)
    }

    @Test fun stopAndDestroyEndTheEngine() {
        bridge.stopSpeaking()
        assertTrue(shadowOf(tts).isStopped)
        assertEquals("app.onSpeak(-1)", Page.last())
        // Destroying the activity must shut the engine down.
        app.destroy()
        assertTrue(shadowOf(tts).isShutdown)
    }
}
