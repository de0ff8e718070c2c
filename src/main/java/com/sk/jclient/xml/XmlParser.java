/*
 * Builds a tree of script objects from markup by acting as the callback target of an XmlParser2
 * scanner. parse resets the shared state, registers itself as handler and runs the scanner, which
 * calls startElement, addText and endElement in document order. The stack mirrors the open
 * elements, current is its top, and root is filled in only when the outermost element closes. A
 * parse error is an unchecked exception that leaves parse, while a read failure is printed and
 * whatever root was set by then is returned.
 */
package com.sk.jclient.xml;

import com.sk.jclient.js.EmptyElement;
import com.sk.jclient.js.JsObject;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.js.TextNode;
import com.sk.jclient.ui.components.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Performs parsing of markup streams (XML) to convert
 * to JS objects.
 */
public final class XmlParser {

    private XmlParser2 scanner = new XmlParser2();
    
    /**
     * Holds one entry per open element, either a JsObject or the placeholder, so every pop in
     * endElement matches a push in startElement.
     */
    Stack stack = new Stack();
    JsObject current;
    JsObject root;
    String namespace;
    boolean nonComponentRoot;
    
    /**
     * One shared object pushed for elements that yield no JsObject; their children are appended to
     * it, and it becomes root if the outermost element is such a case.
     */
    static final EmptyElement placeholder = new EmptyElement();

    /**
     * Parse an input stream. 
     * @param stream
     * @return the root object.
     */
    public final JsObject parse(InputStream stream) {

        InputStreamReader reader = new InputStreamReader(stream);
        
        scanner.setHandler(this);
        stack.removeAllElements();       
        current = null;
        root = null;
        nonComponentRoot = false;
        namespace = "system.skml";

        try {
            scanner.parse(reader);        
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return root;
    }

    public final void addText(String text) {
        TextNode txt = new TextNode(text.trim());

        if (current != null) {
            current.appendChild(txt);
        }
    }
    
    public final void endElement() {
        stack.pop();
        
        if (stack.size() > 0) {
            current = (JsObject) stack.peek();
        }
        else {
            // Before the pop, current was the element now closing; with the stack empty that is
            // the outermost element, so it becomes the result.
            root = current;
            current = null;
        }
    }


    public final void startElement(String name, String localName, Hashtable attributes) {

        ScriptObject obj = XmlParserFactory.createElement(namespace, name, nonComponentRoot);
    
        // A top-level element that is not a Component sets nonComponentRoot. Every later element in this
        // parse is then created as an EmptyElement, with no component lookup.
        if (stack.size() == 0) {
            if (!(obj instanceof Component)) {
                nonComponentRoot = true;
            }
        }

        obj.setProperty("nodeName", new JsValue(localName));
        
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            obj.setProperty(key, new JsValue(attributes.get(key).toString()));            
        }
        
        // The object returned by getComponent decides what is appended and pushed; when it is null
        // nothing is appended and the placeholder takes its place on the stack.
        obj = obj.getComponent();
        if (obj != null) {
            if (current != null) {
                current.appendChild(obj);        
            }
            if (obj instanceof JsObject) {
                current = (JsObject) obj;
                stack.push(obj);
            }
            else {
                current = placeholder;
                stack.push(placeholder);
            }
        }
        else {
            current = placeholder;
            stack.push(placeholder);
        }
    }
}
