package com.sk.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.components.MainCanvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A client started with a waiting SMS (the push stand-in's inbox file) from the allowed sender
 * runs its text as a script; exit(true) pushes the wake-up alarm ten years ahead. Exit destroys
 * the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushSmsTest {

    private static File alarm;

    @BeforeClass
    public static void startWithSms() throws Exception {
        File sms = File.createTempFile("sms", ".txt");
        sms.deleteOnExit();
        Files.write(sms.toPath(), "sk.getService(\"navigator.next\")(\"/CA/other.xml\")".getBytes("UTF-8"));
        // The alarm file exists but is empty until exit writes it.
        alarm = File.createTempFile("alarm", ".txt");
        alarm.deleteOnExit();
        System.setProperty("push.sms.file", sms.getPath());
        // Set before start, so the waiting SMS is there at launch.
        System.setProperty("push.sms.sender", "+15550100"); // the sender that the JAD's MIDlet-Push-1 allows
        System.setProperty("push.alarm.file", alarm.getPath());
        ClientHarness.start();
    }

    @Test
    public void a_smsScriptShowsItsPageInsteadOfHome() throws Exception {
        assertEquals("other", MainCanvas.getInstance().getPage().name);
        assertNotNull(MainCanvas.getInstance().getPage().getChild("note"));
    }

    @Test
    public void b_exitTrueRegistersAlarmTenYearsAhead() throws Exception {
        long before = System.currentTimeMillis();
        JsArgs.getInstance().execute("sk.getService(\"navigator.exit\")(true)");
        // The alarm is read right after execute, so exit must write it before execute returns.
        long time = Long.parseLong(new String(Files.readAllBytes(alarm.toPath()), "US-ASCII"));
        // 315360000000 ms = 3650 × 86400000, ten years of 365 days. 10 s are allowed for the exit
        // to run.
        assertTrue(time - before >= 315360000000L && time - before < 315360000000L + 10000);
        assertEquals(null, Main.instance.getController());
    }
}
