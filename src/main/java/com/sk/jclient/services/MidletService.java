/*
 * Answers requests about other applications, and most of them report failure. Launching, closing
 * and installing depend on checks that return false, the MIDlet list is empty, and document or
 * MIME-type launches return FALSE. Only two commands act: "openpage" hands a URL to the platform
 * and may exit the application afterwards, and "registerpush" starts a thread that schedules a
 * wake-up alarm and then exits. The last AppController is kept in a field so that the background
 * thread can reach it.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.util.Localizer;

import javax.microedition.io.PushRegistry;

/**
 * Provides operations to interact with other MIDlets and applications.
 * 
 * Those operations are:
 * 
 * <ul>
 * <li>launchmidlet</li>
 * <li>closemidlet</li>
 * <li>listmidlets</li>
 * <li>installmidlet</li>
 * <li>opendocument</li>
 * <li>launchappbymimetype</li>
 * <li>registerpush</li>
 * <li>openpage</li>
 * </ul>
 * */
public final class MidletService
    implements ServiceHandler, Runnable {

    /**
     * Overwritten on every handle call; run reads it to exit the application.
     */
    private AppController context;
    /**
     * Milliseconds from now until the push alarm, set by "registerpush" before its thread starts.
     */
    private long delay;

    public final void handle(
        ActionRequest request,
        AppController appController) {

        this.context = appController;

        String cmd = request.command;

        if ("launchmidlet".equals(cmd)
            || "closemidlet".equals(cmd)) {
            String name = null;
            String version = null;
            String vendor = null;

            if (request.args.length > 2) {
                vendor = request.args[2].toString();
            }
            if (request.args.length > 1) {
                version = request.args[1].toString();
            }
            // The check's result is stored only when a name is given; with no arguments the result
            // is left unchanged.
            if (request.args.length > 0) {
                name = request.args[0].toString();
                // launching and closing share the same check
                request.result = canClose() ? JsValue.TRUE : JsValue.FALSE;
            }
        } else if ("listmidlets".equals(cmd)) {
            request.result = listMidlets();
        } else if ("installmidlet".equals(cmd)) {
            String vendor = null;
            String version = null;

            if (request.args.length > 3) {
                vendor = request.args[3].toString();
            }

            if (request.args.length > 2) {
                version = request.args[2].toString();
            }

            String name = request.args[0].toString();
            String url = request.args[1].toString();

            JsValue result = JsValue.FALSE;
            if (canInstall()) {
                result = JsValue.TRUE;
            }
            request.result = result;

        } else if ("opendocument".equals(cmd)) {
            request.result = JsValue.FALSE;
        } else if ("launchappbymimetype".equals(cmd)) {
            request.result = JsValue.FALSE;
        } else if ("registerpush".equals(cmd)) {
            // The delay must be a decimal number of milliseconds; anything else throws
            // NumberFormatException before the thread starts.
            delay = Long.parseLong(request.args[0].toString());
            new Thread(this).start();
        } else if ("openpage".equals(cmd)) {
            JsValue result = JsValue.FALSE;

            if (request.args.length > 0) {
                String url = request.args[0].toString();
                try {
                    // A busy indicator covers the platform request and is cleared on both success
                    // and failure.
                    context.setBusy(true, Localizer.get("loading"));
                    // platformRequest returns true when the platform needs the MIDlet to exit
                    // before it can handle the URL. In that case the application exits and the
                    // MIDlet is destroyed, after the success callback has run.
                    boolean requestedExit = Main.instance.platformRequest(url);
                    context.setBusy(false, null);
                    if (request.args.length > 1) {
                        String callback = request.args[1].toString();
                        context.scriptEngine.execute(callback);
                    }
                    if (requestedExit) {
                        context.exit(false);
                        Main.instance.destroyApp(true);
                    }
                    result = JsValue.TRUE;
                } catch (Exception e) {
                    // Any exception in the try, including one from the success callback, lands
                    // here. The failure callback is the third argument and runs only when exactly
                    // three arguments were given.
                    context.setBusy(false, null);
                    if (request.args.length == 3) {
                        String callback = request.args[2].toString();
                        context.scriptEngine.execute(callback);
                    }
                }

            } else {
                throw new RuntimeException("No URL specified for openpage");
            }

            request.result = result;
        } else {
            request.result = null;
        }
    }

    private static boolean canInstall() {
        return false;
    }

    private static JsValue listMidlets() {
        return JsValue.newArray(0);
    }

    private static boolean canClose() {
        return false;
    }

    public final void shutdown() {
    }

    public final void run() {
        String midletName = Main.instance.getClass().getName();
        try {
            // The alarm is registered for this MIDlet's own class at the current time plus the
            // delay, and the application then exits so the alarm can relaunch it. If registration
            // throws, the exit is skipped and the application keeps running.
            PushRegistry.registerAlarm(
                midletName,
                System.currentTimeMillis() + delay);
            context.exit(false);
            return;
        } catch (Exception e) {
            // Ignored.
        }

    }

}
