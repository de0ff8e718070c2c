package com.sk.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * Push through the stand-in: an SMS from a sender the push filter refuses runs nothing; wake-up
 * alarms: the heartbeat registers the next update's time, apploader.registerpush registers its
 * own and exits (so it runs last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushAlarmTest {

    private static File alarm;
    private static long started;

    @BeforeClass
    public static void startWithHeartbeat() throws Exception {
        alarm = File.createTempFile("alarm", ".txt");
        // Only a unique path is wanted. The file exists only once an alarm is written, so
        // alarmTime reads 0 until then.
        alarm.delete();
        alarm.deleteOnExit();
        // All push files and the sender are set before the client starts.
        System.setProperty("push.alarm.file", alarm.getPath());
        File sms = File.createTempFile("sms", ".txt");
        sms.deleteOnExit();
        Files.write(sms.toPath(), "sk.getService(\"navigator.next\")(\"/CA/other.xml\")".getBytes("UTF-8"));
        System.setProperty("push.sms.file", sms.getPath());
        // This sender differs from the one the JAD's MIDlet-Push-1 allows (+15550100), so the SMS
        // script must not run.
        System.setProperty("push.sms.sender", "+15559999");
        started = System.currentTimeMillis();
        ClientHarness.start("HeartbeatPushEnabled", "true", "UpdateTime", "60000");
    }

    private static long alarmTime() throws Exception {
        // 0 means no alarm is registered yet.
        return alarm.exists() ? Long.parseLong(new String(Files.readAllBytes(alarm.toPath()), "US-ASCII")) : 0;
    }

    @Test
    public void a_heartbeatRegistersNextUpdate() throws Exception {
        // the waiting SMS's sender is not the one the JAD's push filter allows: its script does not run
        assertEquals("home", MainCanvas.getInstance().getPage().name);
        ClientHarness.waitFor("the heartbeat alarm, also saved as push_alarm_time", new ClientHarness.Condition() {
            public boolean holds() throws Exception {
                // Waits until the alarm file and the saved setting hold the same time.
                return alarmTime() != 0 && Main.instance.getSetting("push_alarm_time").equals(Long.toString(alarmTime()));
            }
        });
        long time = alarmTime();
        // the first update runs 5 s after start (nothing updated yet), the alarm one UpdateTime later
        assertTrue(time >= started + 65000 && time <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void b_registerPushRegistersAndExits() throws Exception {
        final long before = System.currentTimeMillis();
        JsArgs.getInstance().execute("sk.getService(\"apploader.registerpush\")(120000)");
        ClientHarness.waitFor("the registerpush alarm and exit", new ClientHarness.Condition() {
            public boolean holds() throws Exception {
                // A null controller shows that the client has exited after registering.
                return alarmTime() >= before + 120000 && Main.instance.getController() == null;
            }
        });
        assertTrue(alarmTime() <= System.currentTimeMillis() + 120000);
        assertNull(Main.instance.getController());
    }
}
