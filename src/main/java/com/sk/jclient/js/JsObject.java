package com.sk.jclient.js;

/**
 * An object that holds children: containers and XML elements.
 */
public interface JsObject {

    void appendChild(ScriptObject child);

    int getLength();

    ScriptObject getItem(int index);
}
