/*
 * Reports the client's memory use to scripts. start records the heap in use as a baseline. Each
 * request then builds an object of total, free and used bytes now, plus that baseline, and returns
 * it through the request's result.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;

/**
 * Service "skbufstat": the client's memory figures in bytes, total, free and used now, and used
 * when the client started.
 */
public final class BufferStats implements ServiceHandler {
    /**
     * Stays 0 until start runs, so start must come before handle.
     */
    private long usedAtStart;

    public final void start() {
        Runtime runtime = Runtime.getRuntime();
        usedAtStart = runtime.totalMemory() - runtime.freeMemory();
    }

    public final void handle(ActionRequest request, AppController appController) {
        Runtime runtime = Runtime.getRuntime();
        JsValue stats = JsValue.newObject(4);
        stats.set(new JsValue("total"), new JsValue(runtime.totalMemory()));
        stats.set(new JsValue("free"), new JsValue(runtime.freeMemory()));
        // Reads both figures again, so it may not equal total minus free above.
        stats.set(new JsValue("used"), new JsValue(runtime.totalMemory() - runtime.freeMemory()));
        stats.set(new JsValue("start"), new JsValue(usedAtStart));
        request.result = stats;
    }

    public final void shutdown() {
    }
}
