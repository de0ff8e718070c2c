package com.sk.jclient.services;

import static com.sk.jclient.ClientHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.AppController;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.components.MainCanvas;

import java.nio.file.Files;

import org.junit.Test;

/**
 * multimedia from scripts on the running client: a one-second WAV (made here) plays twice on
 * the silent sound output, and the callback mm(type, src, position, duration) hears it.
 */
public class MultimediaPlayerTest {

    /**
     * A script value is read back through the welcome label's text, so every result is a string.
     */
    private static String eval(String expression) {
        JsArgs.getInstance().execute("ui.welcome.text = '' + (" + expression + ");");
        return MainCanvas.getInstance().findComponent("ui.welcome").getProperty("text").toString();
    }

    private static void waitForEvent(final String event) throws Exception {
        // Polls the events array kept by the mm callback.
        waitFor("event " + event, () -> eval("events.indexOf('" + event + "') >= 0").equals("true"));
    }

    @Test(timeout = 60000)
    public void wavPlaysWithEventsAndControls() throws Exception {
        // the phone has the file API, as in the README's start; the client's files stay in the store
        ClientHarness.registerFileSystem(Files.createTempDirectory("fs").toFile());
        ClientHarness.start();
        // 8000 frames at 8 kHz = 1000 ms, the duration expected below.
        AppController.resourceStore.writeBytes("/CA/tone.wav", ClientHarness.silentWav(8000));
        // Type 6 carries its message in src; type 0 records position/duration; type 7 starts the
        // queued next sound, once.
        JsArgs.getInstance().execute("var events = [], times = [], next = null; function mm(type, src, position, duration) {"
                + " events.push(type == 6 ? '6 ' + src : '' + type); if (type == 0) times.push(position + '/' + duration);"
                + " if (type == 7 && next) { var play = next; next = null; play(); } }"
                + " function mmedia(m) { return sk.getService('multimedia.' + m); }");

        long started = System.currentTimeMillis();
        // A count of 2 plays the 1 s sound twice, hence at least 2000 ms before event 7.
        eval("mmedia('play')('/CA/tone.wav', 2, 'audio/x-wav', 'mm')");
        waitForEvent("1");
        assertEquals("1000", eval("mmedia('getduration')()"));
        // Volumes above 100 are clamped to 100.
        eval("mmedia('setvolume')(140)");
        assertEquals("100", eval("mmedia('getvolume')()"));
        eval("mmedia('setvolume')(40)");
        assertEquals("40", eval("mmedia('getvolume')()"));
        eval("mmedia('pause')()");
        assertEquals("-1", eval("mmedia('getduration')()")); // known only while it plays
        eval("mmedia('resume')()");
        assertEquals("1000", eval("mmedia('getduration')()"));
        waitForEvent("7");
        assertTrue(System.currentTimeMillis() - started >= 2000); // played twice
        // Two plays still give one 1 and one 7; the loop itself raises no events besides 0.
        assertEquals("1,7", eval("events.filter(function (e) { return e != '0'; }).join()"));
        // Each type-0 entry must end in /1000, the duration in ms.
        assertTrue(eval("times.join()"), eval("times.length > 0 && times.every(function (t) { return /^\\d+\\/1000$/.test(t); })").equals("true"));

        // the next sound is played from event 7, as a playlist does (ten times, so that it still
        // plays when a slow machine gets to its seek)
        JsArgs.getInstance().execute("events = []; next = function () { events = ['next']; mmedia('play')('/CA/tone.wav', 10, 'audio/x-wav', 'mm'); };"
                + " mmedia('play')('/CA/tone.wav', 1, 'audio/x-wav', 'mm')");
        waitForEvent("1");
        long seek = System.currentTimeMillis();
        // 700 of 1000 ms: 300 ms remain, so event 7 comes well before 700 ms.
        eval("mmedia('setposition')(700)");
        waitForEvent("next");
        assertTrue(System.currentTimeMillis() - seek < 700); // 300 ms were left

        // the next sound's seek past the end, even to microseconds that do not fit an int, is refused
        waitForEvent("1");
        // 4294968 ms × 1000 = 4294968000 µs, beyond 32 bits. Cut to 32 bits it would wrap to 704
        // µs, a position that looks valid.
        assertEquals("refused", eval("(function () { try { mmedia('setposition')(4294968); return 'set'; } catch (e) { return 'refused'; } })()"));
        waitForEvent("6 The new position is bigger than the duration.");
        // Stops the ten-times play so it does not run on into the next checks.
        eval("mmedia('stop')()");

        // A file not in the store gives event 6.
        JsArgs.getInstance().execute("events = []; mmedia('play')('/CA/none.wav', 1, 'audio/x-wav', 'mm')");
        waitFor("the error event", () -> eval("events.join()").startsWith("6 "));
        // MicroEmulator has no video player
        JsArgs.getInstance().execute("events = []; mmedia('playvideo')('/CA/clip.3gp', 0, 0, 100, 80, 1, 'video/3gpp', 50, 'mm', 0, true)");
        waitFor("the video error event", () -> eval("events.join()").startsWith("6 "));
    }
}
