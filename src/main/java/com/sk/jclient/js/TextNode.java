package com.sk.jclient.js;

/**
 * The text of an XML element; its property "text" holds it.
 */
public final class TextNode extends ScriptObject {
    public String text;

    public TextNode(String text) {
        this.text = text;
    }

    public boolean setProperty(String name, JsValue value) {
        if ("text".equals(name)) {
            // Any value is kept as its string form, so null becomes "null".
            text = value.toString();
            return true;
        }
        return false;
    }

    public JsValue getProperty(String name) {
        // A name other than "text" gives null, not undefined.
        return "text".equals(name) ? new JsValue(text) : null;
    }
}
