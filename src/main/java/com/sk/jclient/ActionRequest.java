package com.sk.jclient;

import com.sk.jclient.js.JsValue;

/**
 * A call from a script to a service or to the controller: the service name, the method name,
 * its arguments, and the result the service leaves for the script.
 */
public final class ActionRequest {
    public String service;
    public String command;
    public JsValue[] args;
    /**
     * Left null when the service sets nothing; callService then gives the script undefined.
     */
    public JsValue result;
    public String callback;

    public ActionRequest(String service, String command, JsValue[] args) {
        this.service = service;
        this.command = command;
        this.args = args;
    }
}
