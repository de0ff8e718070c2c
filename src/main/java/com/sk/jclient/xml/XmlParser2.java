/*
 * Scans markup one character at a time with an integer state machine and reports start tags, end
 * tags and text to an XmlParser, which must be set with setHandler before parse. parse walks the
 * states, collecting names, attribute values and text in one shared buffer. path records the open
 * element names as '/a/b' and depth counts elements opened with a separate end tag, so end tags
 * are checked against path and the loop stops once depth returns to zero. Entities and the 'CDATA'
 * keyword are read straight from the reader, outside the main loop. Errors surface as
 * XmlParseException carrying the current line.
 */
package com.sk.jclient.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlParser2 {

    private Reader reader;
    /**
     * Shared by tag names, attribute names and values, text, and CDATA content; each state that
     * begins a new token clears it first.
     */
    private StringBuffer buffer = new StringBuffer();
    private XmlParser handler;
    
    /**
     * Open element names, each preceded by '/', for example '/root/item' while inside item; empty
     * when no element is open.
     */
    private String path;

    /**
     * Current scanner state; 7 means the outermost element has closed and ends the read loop.
     */
    private int state;
    private int line;
    /**
     * Counts open elements that were not self-closing; when an end tag brings it back to zero the
     * document is complete.
     */
    private int depth;

    /**
     * Named entity replacements looked up by readEntity; any name not listed here raises an error.
     */
    private static final Hashtable entities = new Hashtable();
    
    static {
        entities.put("amp", "&");
        entities.put("nbsp", " ");
        entities.put("quot", "\"");
        entities.put("apos", "'");
        entities.put("lt", "<");
        entities.put("gt", ">");
    }


    public final void setHandler(XmlParser handler) {
        this.handler = handler;
    }

    public final void parse(Reader input) throws IOException {
        
        String tag = "";
        String attrName = "";
        Hashtable atts = null;

        state = 0;
        buffer.setLength(0);
        path = "";

        reader = input;
        line = 1;
        depth = 0;

        int next;
        char ch;
            
        // The loop stops at state 7 without reading further, so anything after the outermost
        // element's closing tag is never read.
        while (state != 7 && ((next = reader.read()) != -1)) {
            ch = (char)next;
        
            // The line is advanced before the character is handled, so an error raised on a
            // newline reports the following line.
            if (ch == '\n') {
                line++;
            }
        
            switch (state) {

            // Document level before the root element, and again after a prolog comment, processing
            // instruction or doctype; only whitespace and '<' are accepted.
            case 0:  //root
                if (ch == '<') {
                    state = 10;
                } else if (!isWhitespace(ch)) {
                    throw new XmlParseException(
                        this, "Non-whitespace not allowed outside document");
                }
                break;

            case 1: //tag name
                if (isNameChar(ch)) {
                    buffer.append(ch);
                } else if (isWhitespace(ch)) {
                    // No element is created until the start tag is complete, so attributes are
                    // first collected into this table.
                    tag = buffer.toString();
                    atts = new Hashtable();
                    state = 2;
                } else if (ch == '/') {
                    tag = buffer.toString();
                    atts = new Hashtable();
                    state = 13;
                } else if (ch == '>') {
                    tag = buffer.toString();
                    atts = new Hashtable();
                    startElement(tag, atts);
                    depth++;
                    buffer.setLength(0);
                    state = 5;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            // Entered after the tag name, or after an attribute value followed by whitespace.
            case 2: //attribute name
                if (isNameStartChar(ch)) {
                    buffer.setLength(0);
                    buffer.append(ch);
                    state = 3;
                } else if (ch == '>') {
                    startElement(tag, atts);
                    depth++;
                    buffer.setLength(0);
                    state = 5;
                } else if (ch == '/') {
                    state = 13;
                } else if (!isWhitespace(ch)) {
                    throw new XmlParseException(this);
                }
                break;

            // Whitespace is not accepted around '=': 'a = "1"' fails here on the space.
            case 3: //attribute name->value
                if (isNameChar(ch)) {
                    buffer.append(ch);
                } else if (ch == '=') {
                    attrName = buffer.toString();
                    state = 11;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 4: //attribute value
            
                if (ch == '"') {
                    atts.put(attrName, buffer.toString());
                    state = 12;
                } else if (ch == '&') {
                    // readEntity appends the replacement to buffer, so the value keeps
                    // accumulating after it.
                    readEntity(reader);
                } else {
                    buffer.append(ch);
                }
                break;

            case 5: //text content
            
                // Text is flushed only when a tag begins; buffer is not cleared here but by the
                // state that follows.
                if (ch == '<') {
                    String text = buffer.toString();
                    if (text.length() > 0) {
                        handleText(text);
                    }
                    
                    state = 14;
                } 
                else if (ch == '&') {
                    readEntity(reader);
                }
                else {
                    buffer.append(ch);
                }
                break;

            // Processing instructions are only recognised at document level, since state 10 is
            // reached only from state 0; their content is never passed to the handler.
            case 8: //processing instruction
            
                if (ch == '?') {
                    state = 9;
                } else {
                    buffer.append(ch);
                }
                break;

            case 9: //processing instruction 
                if (ch == '>') {
                    state = 0;
                } else {
                    // A '?' not followed by '>' belongs to the instruction, so it is put back
                    // together with the current character.
                    buffer.append('?');
                    buffer.append(ch);
                    state = 8;
                }
                break;

            // A '<' seen at document level: '<?' and '<!' open prolog constructs, and a name start
            // opens the root tag.
            case 10: //seen  <
            
                if (ch == '?') {
                    buffer.setLength(0);
                    state = 8;
                } else if (ch == '!') {
                    buffer.setLength(0);
                    state = 17;
                } else if (isNameStartChar(ch)) {
                    buffer.setLength(0);
                    buffer.append(ch);
                    state = 1;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 11: //seen  = in att list
            
                if (ch == '"') {
                    buffer.setLength(0);
                    state = 4;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 12: //seen attname = attvalue
            
                if (isWhitespace(ch)) {
                    state = 2;
                } else if (ch == '>') {
                    startElement(tag, atts);
                    depth++;
                    buffer.setLength(0);
                    state = 5;
                } else if (ch == '/') {
                    state = 13;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            // A self-closing tag opens and closes the element at once without changing depth, so a
            // document that is only '<a/>' ends the scan here.
            case 13: //seen / in start tag
                if (ch == '>') {
                    startElement(tag, atts);
                    // path was just extended with tag by startElement, so this check always
                    // passes.
                    endElement(tag); 
                    buffer.setLength(0);
                    
                    if (depth == 0) {
                        state = 7;
                    }
                    else {
                        state = 5;
                    }
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 14: //seen <
                if (ch == '/') {
                    buffer.setLength(0);
                    state = 16;
                } else if (isNameStartChar(ch)) {
                    buffer.setLength(0);
                    buffer.append(ch);
                    state = 1;
                }
                else if (ch == '!') {
                    // Inside content, '<!' may open a comment or a CDATA section, which document
                    // level does not accept.
                    buffer.setLength(0);
                    state = 22;
                }
                else {
                    throw new XmlParseException(this);
                }
                break;

            case 15: //end tag
                // Whitespace inside the end tag is skipped, so '</a >' closes '<a>'.
                if (isNameChar(ch)) {
                    buffer.append(ch);
                } 
                else if (isWhitespace(ch)) {
                } else if (ch == '>') {
                    tag = buffer.toString();
                    endElement(tag); 
                    // depth drops only after the name has been checked against path; reaching zero
                    // means the outermost element is closed.
                    depth--;
                    buffer.setLength(0);

                    if (depth == 0) {
                        state = 7;
                    }
                    else {
                        state = 5;
                    }
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 16: //seen </
                // The first name character goes into the buffer that state 14 has just cleared.
                if (isNameStartChar(ch)) {
                    buffer.append(ch);
                    state = 15;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            // At document level '<!-' starts a comment and '<!D' is taken as a doctype, the rest
            // of which is skipped by state 27.
            case 17: //seen <!
                if (ch == '-') {
                    state = 18;
                } else if (ch == 'D') {
                    state = 27;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 18: //seen <!-
                if (ch == '-') {
                    state = 19;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            // Comment text is not kept; any character other than '-' leaves the state unchanged.
            case 19: //inside comment
                if (ch == '-') {
                    state = 20;
                }
                break;

            case 20: //seen -
                if (ch == '-') {
                    state = 21;
                } else {
                    // A single '-' inside the comment is ordinary comment text.
                    state = 19;
                }
                break;

            case 21: //seen --
                if (ch == '>') {
                    state = 0;
                } else {
                    // A '--' inside a comment must be followed by '>'.
                    throw new XmlParseException(this);
                }
                break;

            case 22: //seen <!
                if (ch == '-') {
                    buffer.setLength(0);
                    state = 23;
                } else if (ch == '[') {
                    state = 30;
                } else {
                    throw new XmlParseException(this);
                }
                break;

             // States 23 to 26 repeat the comment handling of 18 to 21 but return to text content
             // (state 5) instead of document level.
             case 23: //seen <!-
                if (ch == '-') {
                    state = 24;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            case 24: //inside comment
                if (ch == '-') {
                    state = 25;
                }
                break;

            case 25: //seen -
                if (ch == '-') {
                    state = 26;
                } else {
                    state = 24;
                }
                break;

            case 26: //seen --
                if (ch == '>') {
                    state = 5;
                } else {
                    throw new XmlParseException(this);
                }
                break;

            // Skips the doctype declaration up to '>', or enters the internal subset at '['.
            case 27: //seen <!D
                if (ch == '>') {
                    state = 0;
                }
                else if (ch == '[') {
                    state = 29;
                }
                break;

            case 28: //internal dtd - seen <
                if (ch == '>') {
                    state = 29;
                }
                break;

            // Inside the internal subset each '<...>' declaration is skipped via state 28, and ']'
            // returns to state 27 to find the closing '>'.
            case 29: //internal dtd
                if (ch == ']') {
                    state = 27;
                }
                else if (ch == '<') {
                    state = 28;
                }
                break;

            case 30://seen <![
                if (ch == 'C') {
                    // The four characters after 'C' are read directly and bypass line counting; if
                    // the input ends first, the unfilled slots stay zero and the keyword cannot
                    // match.
                    char[] buf = new char[4];
                    // read may return fewer characters than asked, so the loop repeats until four
                    // are in buf or the stream ends.
                    for (int n = 0, r; n < 4 && (r = reader.read(buf, n, 4 - n)) > 0; n += r);
                    String keyword = new String(buf);
                    if ("DATA".equals(keyword)) {
                        state = 31;
                    }
                    else {
                        throw new XmlParseException(this);
                    }
                }
                else {
                    throw new XmlParseException(this);
                }
                break;

                case 31://seen <![CDATA
                    if (ch == '[') {
                        // Text before '<![' was already reported but is still in buffer, so it is
                        // cleared here; otherwise it would be repeated in the section's text.
                        buffer.setLength(0);
                        state = 32;
                    }
                    else {
                        throw new XmlParseException(this);
                    }
                    break;

                case 32://inside CDATA section
                    if (ch == ']') {
                        state = 33;
                    }
                    else {
                        buffer.append(ch);
                    }
                    break;

                case 33://seen ]
                    if (ch == ']') {
                        state = 34;
                    }
                    else {
                        // A single ']' is content, so it is restored ahead of the current
                        // character.
                        buffer.append(']');
                        buffer.append(ch);
                        state = 32;
                    }
                    break;

                // A "]" or "]]" that is not followed by the closing characters belongs to the
                // CDATA text and is put back; in "]]]>" the first "]" is text.
                case 34://seen ]]
                    if (ch == '>') {
                        // The section goes through handleText, so whitespace-only CDATA content is
                        // dropped like ordinary text.
                        handleText(buffer.toString());
                        buffer.setLength(0);
                        state = 5;
                    }
                    else if (ch == ']') {
                        buffer.append(']');
                    }
                    else {
                        buffer.append(']');
                        buffer.append(']');
                        buffer.append(ch);
                        state = 32;
                    }
                    break;
            }
            
        }
        // Input ended before the outermost element closed; this includes empty or whitespace-only
        // input.
        if(state != 7) {        
            throw new XmlParseException(this, "Premature end of file");
        }
        // Confirms that each name added to path was removed again by a matching end tag.
        checkClosed();
    }


    /**
     * Reads up to ';' and appends the result to the shared buffer, so it serves attribute values
     * and text alike. Numeric references are decimal only: "&#65;" gives "A", while "&#x41;" fails
     * to parse and is reported as unknown. The cast keeps only the low 16 bits of larger numbers.
     */
    private void readEntity(Reader input) throws IOException {
        String entity = "";
        int next;
        
        while((next = input.read()) != -1 && next != ';') {
            entity += (char) next;    
        }

        if (next == -1) {
            throw new XmlParseException(this, "Entity is never closed");
        }

        String code = null;
        
        // A '#' followed by text that is not a decimal number leaves code null and reaches the
        // unknown-entity error below.
        if (entity.length() > 0 && entity.charAt(0) == '#') {
            try {
                code = String.valueOf((char) Integer.parseInt(entity.substring(1)));        
            }
            catch (NumberFormatException e) {
            }
        }
        else {
            code = (String) entities.get(entity);
        }
        
        if (code == null) {
            throw new XmlParseException(this, 
                                        "Unknown Entity: &"+entity+";");
        }
        
        buffer.append(code);
    }

    private static boolean isWhitespace(int i) {
        switch (i) {
        case ' ':
        case '\n':
        case '\r':
        case '\t':
            return true;
        default:
            return false;
        }
    }


    /**
     * Only ASCII letters and digits plus '.', '-', '_' and ':' are accepted, so a name with any
     * other character raises an error.
     */
    private static boolean isNameChar(int i) {
        if ((i >= 'A' && i <= 'Z') ||
            (i >= 'a' && i <= 'z') ||
            (i >= '0' && i <= '9') ||
            i == '.' || i == '-' || i == '_' || i == ':') {

            return true;
        } 
        
        return false;
    }


    /**
     * Unlike isNameChar, digits, '.' and '-' are excluded, so '<1a>' is rejected in state 10.
     */
    private static boolean isNameStartChar(int i) {
        if ((i >= 'A' && i <= 'Z') ||
             (i >= 'a' && i <= 'z') ||
                i == '_' || i == ':') {

            return true;
        } 
        
        return false;
    }

    private void startElement(String name, Hashtable attributes) {
        // Extended before the handler call; endElement later removes exactly this '/name' suffix.
        path += "/" + name;
        // The handler gets both forms: 'ns:item' gives localName 'item'.
        String localName = stripPrefix(name);

        handler.startElement(name, localName, attributes);
    }

    private static String stripPrefix(String elementName) {
        
        // Only the first colon splits, so 'a:b:c' yields 'b:c'.
        int i = elementName.indexOf(':');
        return (i > -1 ? elementName.substring(i+1) : elementName);
    }

    private void endElement(String name) {
        // The end tag must match the innermost open name: with path '/a/b', '</b>' leaves '/a',
        // while '</a>' fails.
        if (path.endsWith("/" + name)) {
            handler.endElement();
            path  = path.substring(0, path.length() - name.length() - 1);
        }
        else {
            throw new XmlParseException(this, "Unexpected end tag - got </"+name+">");
        }
    }

    private void checkClosed() {
        if (path.length() > 0) {
            throw new XmlParseException(this, "Unexpected end of document");
        }        
    }

    private void handleText(String text) {
        // Whitespace-only runs between tags are dropped here; other text reaches the handler
        // untrimmed.
        if (text.trim().length() > 0) {
            handler.addText(text);
        }
    }


    /**
     * Used by XmlParseException to append the line to its message.
     */
    int getLine() {
        return line;
    }

}
