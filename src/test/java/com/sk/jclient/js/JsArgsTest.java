/*
 * Exercises the script engine singleton directly. process strips script elements from page markup
 * while running them, and execute runs compiled code with a given element as this. JsValue
 * converts strings, and stop ends a running script from another thread.
 */
package com.sk.jclient.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The engine as the controller uses it before a page is parsed and for its handlers; needs no
 * running client.
 */
public class JsArgsTest {

    @Test
    public void pageScriptsRunAndLeaveThePage() throws Exception {
        JsArgs engine = JsArgs.getInstance();
        byte[] page = ("<page name=\"p\"><script type=\"text/javascript\"><![CDATA[function greet(n) { return n < 3 ? 'hi ' + n : 'no'; }]]></script>"
                + "<label name=\"l\"/><SCRIPT>var broken = ;</SCRIPT></page>").getBytes("UTF-8");

        byte[] rest = engine.process(page, "/CA/p.xml", true);

        // Both script elements are removed whatever the case of their tags, the one with a syntax
        // error too, and the valid one still defines greet.
        assertEquals("<page name=\"p\"><label name=\"l\"/></page>", new String(rest, "UTF-8"));
        assertTrue(engine.hasFunction("greet"));
        // A script element without its end tag makes process return null.
        assertNull(engine.process("<page><script>var x;".getBytes("UTF-8"), "/CA/bad.xml", true));

        // a handler with an error is printed and ends; the next one runs with this = the element
        ObjectComponent element = new ObjectComponent();
        engine.execute(JsArgs.compile("missing(); this.never = 1;"), element);
        // greet, defined by the page processed above, is still callable here, so functions from
        // processed pages persist in the engine; greet(1) gives 'hi 1', and the object literal
        // adds '!'.
        engine.execute(JsArgs.compile("var o = new Object(); o.a = 2; this.seen = greet(o.a - 1) + ({b: '!'}).b;"), element);
        assertEquals("undefined", element.getProperty("never").toString());
        assertEquals("hi 1!", element.getProperty("seen").toString());
    }

    @Test
    public void valuesThatAreNoNumberRefuseToInt() {
        assertEquals(12, new JsValue(" 12 ").toInt());
        assertFalse(new JsValue("false").toBoolean());
        try {
            new JsValue("12px").intValue();
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test(timeout = 20000)
    public void stopEndsTheScriptAnotherThreadRuns() throws Exception {
        final JsArgs engine = JsArgs.getInstance();
        final ObjectComponent element = new ObjectComponent();
        Thread loop = new Thread() {
            public void run() {
                // The empty catch checks that stop ends even a loop inside a try that catches
                // everything.
                engine.execute(JsArgs.compile("this.started = true; while (true) { try { } catch (e) { } }"), element);
            }
        };
        loop.start();
        // Waits until the script is running, so that stop hits the loop rather than a script not
        // yet started.
        while (!element.getProperty("started").toBoolean()) {
            Thread.sleep(10);
        }

        engine.stop();
        loop.join(10000);

        assertFalse(loop.isAlive());
        // The engine still runs scripts after stop.
        engine.execute(JsArgs.compile("this.after = 2;"), element);
        assertEquals(2, element.getProperty("after").toInt());
    }
}
