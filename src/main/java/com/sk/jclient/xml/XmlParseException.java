/*
 * Unchecked error for malformed markup; each message ends with the scanner's current line number.
 */
package com.sk.jclient.xml;

public final class XmlParseException extends RuntimeException {

    public XmlParseException(XmlParser2 parser, String message) {
        super(message+" at line "+parser.getLine());
    }

    public XmlParseException(XmlParser2 parser) {
        this(parser, "Invalid character");
    }
}
