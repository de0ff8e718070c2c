/*
 * Writes each script message as one line to standard output. The stream is static and starts null,
 * so init must run before handle or shutdown.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;

import java.io.PrintStream;

/**
 * Service "log": writes a script's message to the client's log, which is standard output.
 */
public final class LogService implements ServiceHandler {
    private static PrintStream log;

    public static void init() {
        log = System.out;
    }

    public final void handle(ActionRequest request, AppController appController) {
        StringBuffer line = new StringBuffer("LOG:");
        // Null args prints just the prefix; each argument follows a space, so args a and 2 print
        // "LOG: a 2".
        for (int i = 0; request.args != null && i < request.args.length; i++) {
            line.append(' ').append(request.args[i]);
        }
        log.println(line.toString());
    }

    public final void shutdown() {
        log.flush();
    }
}
