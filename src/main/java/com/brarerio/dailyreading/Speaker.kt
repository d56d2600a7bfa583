/*
 * Drives the platform text-to-speech engine for the page. speak queues a JSON array of text
 * pieces, using each piece's index as its utterance id. The progress listener reports each start,
 * and the end of the last piece, back to the page as app.onSpeak calls. The voice is taken from
 * the saved settings on every speak.
 */
package com.brarerio.dailyreading

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import org.json.JSONArray
import org.json.JSONObject

/** Reads pieces of text aloud and tells the page, through `js`, which one is playing. */
class Speaker(private val a: Activity, private val js: (String) -> Unit) {

    /** Pieces in the last speak(); the last one's end tells the page that reading is over. */
    @Volatile private var count = 0

    /**
     * The init callback does nothing, so the engine may not be ready yet; until it is, voices
     * reads as null and voicesJson returns an empty array.
     */
    private val tts = TextToSpeech(a) {}.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = js("app.onSpeak($id)")
            // With three pieces the ids are "0", "1" and "2"; only the end of "2" sends -1, so the
            // page hears one end signal per speak.
            override fun onDone(id: String) { if (id == (count - 1).toString()) js("app.onSpeak(-1)") }
            // Any failing piece ends reading for the page, even partway through the list.
            @Deprecated("still abstract")
            override fun onError(id: String) = js("app.onSpeak(-1)")
        })
    }

    fun voicesJson(): String {
        val list = JSONArray()
        tts.voices?.forEach { list.put(JSONObject().put("name", it.name).put("lang", it.locale.toLanguageTag())) }
        return list.toString()
    }

    fun defaultVoice(): String = tts.defaultVoice?.name ?: ""

    fun speak(pieces: String, rate: Float, pitch: Float) {
        val list = JSONArray(pieces)
        count = list.length()
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        val name = Store.settings(Store.state(a)).optString("voice")
        // If the engine lacks the saved voice name, the current voice stays in place.
        tts.voices?.firstOrNull { it.name == name }?.let { tts.voice = it }
        for (i in 0 until count)
            // QUEUE_FLUSH on the first piece drops whatever was still being read. An empty array
            // queues nothing and sends no end signal.
            tts.speak(list.getString(i), if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "$i")
    }

    /**
     * The end is reported here because an interrupted piece does not report done.
     */
    fun stop() { tts.stop(); js("app.onSpeak(-1)") }

    fun shutdown() = tts.shutdown()
}
