/*
 * Displays text as one or more lines in a named font, left, right or centre aligned, optionally
 * wrapped. Attributes store their values; layout then builds the font, measures the width unless
 * it is fixed, wraps the text to that width and sets the height from the line count. paint draws
 * each line at i times lineHeight, so layout must have run first to set lines and lineHeight.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsValue;
import com.sk.jclient.util.ImageListener;
import javax.microedition.lcdui.Graphics;

public class LabelComponent extends Component implements ImageListener {
    protected char fontSize;
    protected char[] fontStyle;
    protected String fontName;

    protected int wrapWidth;
    protected boolean wrap;

    /**
     * Last values from the w and h attributes; a negative one means the size is measured instead.
     */
    protected int fixedWidth;
    protected int fixedHeight;
    public byte align;
    /**
     * Starts as a single empty line, so painting before layout draws nothing visible.
     */
    protected String[] lines;
    protected int lineHeight;

    public LabelComponent() {
        fontSize = 's';
        fontStyle = new char[]{'p'};
        fontName = null;
        wrapWidth = 0;
        wrap = false;
        fixedWidth = -1;
        fixedHeight = -1;
        align = 0;

        lines = new String[]{""};
        lineHeight = 0;
        text = "";
        flags &= ~FOCUSABLE;
    }

    protected synchronized void paint(Graphics graphics, int offsetX, int offsetY) {
        paintBackground(graphics, offsetX, offsetY);
        int relativeY = 0;
        int contentDrawX;
        int anchor;
        String line;
        for (int i = 0; i < lines.length; ++i) {
            relativeY = i * lineHeight;
            switch (align) {
                case 1: {
                    contentDrawX = width;
                    anchor = 24;
                    line = lines[i];
                    break;
                }
                case 2: {
                    contentDrawX = width >> 1;
                    anchor = 17;
                    line = lines[i];
                    break;
                }
                default: {
                    contentDrawX = 0;
                    anchor = 20;
                    line = lines[i];
                    break;
                }
            }

            contentDrawX += offsetX;
            relativeY += offsetY;
            font.drawString(graphics, line, contentDrawX, relativeY, anchor);
        }
    }

    /**
     * With a fixed width the text wraps to it; otherwise width is the full text width, leaving
     * wrapping room for it. Height is measured after wrapping because it depends on the line
     * count.
     */
    public synchronized void layout() {
        loadFont();
        measureWidth();
        wrapWidth = width;
        wrapText(font);
        measureHeight();
    }

    /**
     * Builds a new Font on each call and takes lineHeight from it.
     */
    protected void loadFont() {
        font = Font.create(fontName, fontSize, fontStyle);
        font.size = currentFontSize;
        font.color = color;
        lineHeight = font.getHeight();
    }

    public boolean applyAttribute(String attribute, JsValue value) {
        if ("text".equals(attribute)) {
            text = value.toString();
            return true;
        } else if ("fontstyle".equals(attribute)) {
            fontStyle = value.toString().toCharArray();
            return true;
        } else if ("fontsize".equals(attribute)) {
            char[] fontSizeChars;
            // Only the first character is kept; an empty value leaves the size unchanged.
            if ((fontSizeChars = value.toString().toCharArray()).length > 0) {
                this.fontSize = fontSizeChars[0];
            }
            return true;
        } else if ("font".equals(attribute)) {
            fontName = value.toString();
            return true;
        } else if ("align".equals(attribute)) {
            align = "center".equals(value.toString()) ? (byte) 2 : "right".equals(value.toString()) ? (byte) 1 : (byte) 0;
            return true;
        } else if ("wrap".equals(attribute)) {
            wrap = value.toBoolean();
            return true;
        } else if ("w".equals(attribute)) {
            // A negative width from setWidth clears WIDTHSET, so the width is measured from the
            // text again.
            setWidth(value);
            fixedWidth = width;
            flags |= WIDTHSET;
            if (fixedWidth < 0) {
                flags &= ~WIDTHSET;
            }
            return true;
        } else if ("h".equals(attribute)) {
            setHeight(value);
            fixedHeight = height;
            flags |= HEIGHTSET;
            if (fixedHeight < 0) {
                flags &= ~HEIGHTSET;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Measures the whole unwrapped text in the current font.
     */
    protected void measureWidth() {
        if ((flags & WIDTHSET) == 0) {
            width = Font.stringWidth(text, font);
        }
    }

    protected void measureHeight() {
        if ((flags & HEIGHTSET) == 0) {
            height = font.getHeight() * lines.length;
        }
    }

    protected final void wrapText(Font font) {
        lines = Font.splitLines(text, wrapWidth, font, wrap);
    }

    public void handleMessage(byte messageType, String source, Object data) {
    }

    public String getTypeName() {
        return "Label";
    }

    protected JsValue getAttribute(String attribute) {
        // Only text and wrap can be read back; other names return null.
        return "text".equals(attribute) ? new JsValue(text) : ("wrap".equals(attribute) ? (wrap ? JsValue.TRUE : JsValue.FALSE) : null);
    }

    boolean handleKey(int keyCode) {
        return false;
    }
}
