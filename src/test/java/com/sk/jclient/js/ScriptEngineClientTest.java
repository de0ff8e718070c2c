package com.sk.jclient.js;

import static com.sk.jclient.ClientHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.sk.jclient.AppController;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.ui.DialogHandler;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.ui.components.Page;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Scripts on the running client: the home page's click calls startup.js, scripts read and write
 * ui., build and add a Label, call an Input's methods, format a date, ask a dialog (also from a
 * keypad script) and navigate.
 */
public class ScriptEngineClientTest {

    @Test(timeout = 90000)
    public void scriptsDriveTheClient() throws Exception {
        // This class starts its own client, one per JVM.
        final Main main = ClientHarness.start();
        AppController controller = main.getController();
        final JsArgs engine = JsArgs.getInstance();
        final MainCanvas canvas = MainCanvas.getInstance();
        Component button = canvas.findComponent("ui.time");
        final Component welcome = canvas.findComponent("ui.welcome");

        // the click as the controller runs it: showTime() of startup.js calls device.gettime
        controller.handleEvent(button, (byte) 118, button.clickCommand);
        waitFor("the click's text", () -> welcome.getProperty("text").toString().startsWith("Seconds since 1970: 1"));

        // 40000000 s is about 463 days after 1970, so the year is 1971; the argument is in
        // seconds.
        engine.execute(JsArgs.compile("var l = new Label(); l.name = 'added'; l.x = 4; l.y = 120;"
                + " l.text = sk.formatDate('yyyy', 40000000); ui.addComponent(l);"
                + " ui.welcome.text = (this == ui.time) + ' ' + ui.getComponentCount() + ' ' + (ui.lookupComponent('added') == l) + ' ' + ui.added.text;"),
                button);
        // "true": this is the component passed to execute. "4": the count after adding the label.
        assertEquals("true 4 true 1971", welcome.getProperty("text").toString());
        final Component added = canvas.findComponent("ui.added");
        // posY is set only once the label has been laid out.
        waitFor("the new label drawn", () -> added.posY >= 120);

        // an input's methods do as its keys: the cursor one left, then the letter before it deleted
        engine.execute("var i = new Input(); i.value = 'abc'; i.cursorleft(); i.backspace(); ui.welcome.text = i.value;");
        assertEquals("ac", welcome.getProperty("text").toString());

        // a dialog blocks its script until it is answered
        new Thread() {
            public void run() {
                engine.execute("ui.welcome.text = 'Name: ' + sk.getService('dialog.enterstring')('Name?', 'Bob');");
            }
        }.start();
        waitFor("the dialog", () -> Display.getDisplay(main).getCurrent() instanceof TextBox);
        // okCommand is a private static field, read with get(null).
        Field ok = DialogHandler.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        DialogHandler.getInstance().commandAction((Command) ok.get(null), Display.getDisplay(main).getCurrent());
        waitFor("the answer", () -> "Name: Bob".equals(welcome.getProperty("text").toString()));

        // a keypad script opens a dialog: the key press returns and the number reaches the script
        engine.execute("ui.keypadhandler = 'onKey'; function onKey(k) { ui.welcome.text = k + ': ' + sk.getService('dialog.enternumber')('Number?', ''); }");
        // keyPressed gets the key code of '5', 53, which the script receives as k; hence "53: 42".
        canvas.keyPressed('5');
        waitFor("the number dialog", () -> Display.getDisplay(main).getCurrent() instanceof TextBox && "Number?".equals(Display.getDisplay(main).getCurrent().getTitle()));
        ((TextBox) Display.getDisplay(main).getCurrent()).setString("42");
        DialogHandler.getInstance().commandAction((Command) ok.get(null), Display.getDisplay(main).getCurrent());
        waitFor("the number", () -> "53: 42".equals(welcome.getProperty("text").toString()));

        Page before = canvas.getPage();
        engine.execute("sk.getService('navigator.next')('/CA/home.xml');");
        // Navigation builds a new Page object, even to a page seen before.
        assertNotSame(before, canvas.getPage());
        // Looked up again: the old welcome component belongs to the replaced page.
        assertEquals("Welcome. Press fire to read the time.", canvas.findComponent("ui.welcome").getProperty("text").toString());
    }
}
