package com.sk.jclient.ui.components;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A face, size and style of lcdui's fonts with the colour text is drawn in. The size can be
 * changed after creation (the selected state of a button uses another size).
 */
public final class Font {
    public static boolean supportArabic;

    /** Size character: 's', 'm' or 'l'; 0 keeps the size the font was created with. */
    public int size;
    public int color;
    private final int face;
    private final int style;
    private final char createdSize;

    private Font(int face, int style, char size) {
        this.face = face;
        this.style = style;
        this.createdSize = size;
    }

    /**
     * @param name "monospace", "proportional" or "system" (the default)
     * @param size 's', 'm' or 'l'
     * @param style any of 'b' bold, 'i' italic, 'u' underlined; 'p' is plain
     */
    public static Font create(String name, char size, char[] style) {
        int face = "monospace".equals(name) ? javax.microedition.lcdui.Font.FACE_MONOSPACE
                : "proportional".equals(name) ? javax.microedition.lcdui.Font.FACE_PROPORTIONAL
                : javax.microedition.lcdui.Font.FACE_SYSTEM;
        int fontStyle = javax.microedition.lcdui.Font.STYLE_PLAIN;
        for (int i = 0; style != null && i < style.length; i++) {
            // Other characters, such as 'p', add no style.
            fontStyle |= style[i] == 'b' ? javax.microedition.lcdui.Font.STYLE_BOLD
                    : style[i] == 'i' ? javax.microedition.lcdui.Font.STYLE_ITALIC
                    : style[i] == 'u' ? javax.microedition.lcdui.Font.STYLE_UNDERLINED : 0;
        }
        return new Font(face, fontStyle, size);
    }

    private javax.microedition.lcdui.Font getFont() {
        // A size of 0 falls back to the size given at creation; any character other than 'l' or
        // 'm' gives the small size.
        char c = size != 0 ? (char) size : createdSize;
        int lcduiSize = c == 'l' ? javax.microedition.lcdui.Font.SIZE_LARGE
                : c == 'm' ? javax.microedition.lcdui.Font.SIZE_MEDIUM
                : javax.microedition.lcdui.Font.SIZE_SMALL;
        return javax.microedition.lcdui.Font.getFont(face, style, lcduiSize);
    }

    public int getHeight() {
        return getFont().getHeight();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(getFont());
        g.setColor(color);
        // An anchor of 0 is taken as top-left.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static int stringWidth(String s, Font font) {
        return s == null ? 0 : font.getFont().stringWidth(s);
    }

    /**
     * Splits the text at its line breaks and, when wrap is set, between words so that each line
     * fits the width.
     */
    public static String[] splitLines(String text, int width, Font font, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            // An empty text gives one empty line, and a trailing '\n' gives a trailing empty line.
            int end = text.indexOf('\n', start);
            String line = end < 0 ? text.substring(start) : text.substring(start, end);
            // A line of one character is never split, even when it is wider than the width, so
            // this loop always ends.
            while (wrap && width > 0 && line.length() > 1 && stringWidth(line, font) > width) {
                int cut = line.length() - 1;
                // The cut never goes below 1, so each pass takes at least one character off the
                // line.
                while (cut > 1 && stringWidth(line.substring(0, cut), font) > width) {
                    cut--;
                }
                // The line breaks at the last space at or before the cut. A space at index 0 is
                // ignored because breaking there would give an empty line.
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(line.substring(0, cut));
                // At a space the space itself is dropped: with "ab c" fitting, "ab cd" gives "ab"
                // and then "cd". A hard cut keeps every character.
                line = line.substring(space > 0 ? cut + 1 : cut);
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
