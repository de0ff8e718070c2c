package com.sk.jclient.js;

/**
 * A compiled script: an event handler's or a callback's source, ready to run through
 * {@link JsArgs#execute(Script, ScriptObject)}.
 */
public final class Script {
    final org.mozilla.javascript.Script compiled;
    public final String source;

    /**
     * Package-private: only com.sk.jclient.js makes these.
     */
    Script(org.mozilla.javascript.Script compiled, String source) {
        this.compiled = compiled;
        this.source = source;
    }
}
