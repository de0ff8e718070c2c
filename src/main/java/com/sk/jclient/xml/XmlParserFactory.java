package com.sk.jclient.xml;

import com.sk.jclient.js.EmptyElement;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.ui.PageLoader;

/**
 * Provides XML parser and element instances. Uses
 * com.sk.jclient.xml.JWSParser as the parser if it can be
 * loaded at runtime, and the default parser otherwise.
 */
public final class XmlParserFactory {

    /* Parser */

    private static XmlParser instance = null;

    /**
     * Obtain current xml parser instance.
     * @return the parser.
     */
    public static XmlParser getInstance() {
        // Created on the first call and reused after that. Any failure to find, create or cast
        // JWSParser falls back to the default XmlParser.
        if (instance == null) {
            try {            
                Class c = Class.forName("com.sk.jclient.xml.JWSParser");                
                instance = (XmlParser) c.newInstance();
            }
            catch (Exception e) {
                instance = new XmlParser();
            }
        }
        
        return instance;
    }

    /**
     * Obtain a new instance of the specified element type.
     * @param elementName the name of the element, with optional namespace, that
     * is, a colon may be present.
     * @param namespace the namespace of the model to which the element belongs
     * @param skipLookup <code>true</code> to skip component lookup and return an empty element.
     * @return the element object.
     */
    public static ScriptObject createElement(String namespace, String elementName, boolean skipLookup) {
        ScriptObject obj = null;
        // When skipLookup is true, no lookup happens. The lookup key is the namespace, ':', then the
        // full element name with any prefix kept.
        if (!skipLookup) {
            obj = PageLoader.createSkmlComponent(namespace+":"+elementName);
        }

        // Each miss gets its own new EmptyElement, not XmlParser's shared placeholder.
        if (obj == null) {
            return new EmptyElement();
        }
        return obj;
    }
}
