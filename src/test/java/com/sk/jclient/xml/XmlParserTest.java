package com.sk.jclient.xml;

import static org.junit.Assert.assertEquals;

import com.sk.jclient.js.JsObject;
import com.sk.jclient.js.TextNode;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A document that is no SKML page, parsed as the client parses its pages: the text of a CDATA
 * section keeps the brackets it holds.
 */
public class XmlParserTest {

    @Test
    public void cdataKeepsSingleAndDoubleBrackets() throws Exception {
        // Only ]]> ends the section; the last ] before it is part of the text.
        JsObject root = XmlParserFactory.getInstance().parse(new ByteArrayInputStream(
                "<doc><![CDATA[a[0]b [[1]]c x]]]></doc>".getBytes("UTF-8")));
        assertEquals("a[0]b [[1]]c x]", ((TextNode) root.getItem(0)).text);
    }
}
