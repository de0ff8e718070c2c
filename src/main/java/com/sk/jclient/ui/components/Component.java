package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.ui.ActionHandler;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of every element of a page: position and size inside its parent, flags, colours,
 * focus, keys, events to its handler and the properties that every element shares.
 */
public abstract class Component extends ScriptObject {
    /** Directions of a focus move, compared by identity. */
    public static final Byte UP = new Byte((byte) 1);
    /**
     * new Byte gives a distinct instance, so identity tests cannot match another Byte of equal
     * value.
     */
    public static final Byte DOWN = new Byte((byte) 2);
    public static final Byte LEFT = new Byte((byte) 3);
    public static final Byte RIGHT = new Byte((byte) 4);

    /* flag bits */
    public static final int REFRESH = 0x1;
    public static final int AUTOTRAVERSAL = 0x2;
    public static final int PAINTBACKGROUND = 0x4;
    public static final int FOCUSED = 0x8;
    public static final int FOCUSABLE = 0x10;
    public static final int SELECTEDBORDER = 0x20;
    public static final int AUTOSCROLL = 0x40;
    public static final int DRAWSCROLLBAR = 0x80;
    public static final int WRAPFOCUS = 0x100;
    public static final int PRESSBUFFERREQUIRED = 0x200;
    public static final int SELECTREQUIRED = 0x400;
    public static final int REPEATPRESSREQUIRED = 0x800;
    public static final int REARRANGECHILDREN = 0x200000;
    public static final int VISIBLE = 0x400000;
    public static final int WIDTHSET = 0x2000000;
    public static final int HEIGHTSET = 0x4000000;
    public static final int REPAINTCHILDREN = 0x8000000;

    public String name = "";
    /**
     * A new component starts visible, with no other flag set.
     */
    public int flags = VISIBLE;
    /** Position in the parent's content, and size. */
    public int x, y, width, height;
    /** Where the component was last drawn on the screen. */
    public int posX, posY;
    protected int lastWidth, lastHeight;
    protected ScrollContainer parent;
    protected ActionHandler handler;

    /**
     * -1 means no colour: the background and border are then left undrawn.
     */
    public int bgColor = -1;
    public int selectedBgColor = -1;
    public int color = 0;
    public int borderColor = -1;
    public int selectedBorderColor = 0;
    public Font font;
    /** Font size characters for the normal and the selected state; 0 keeps the font's own. */
    public char currentFontSize, selectedFontSize;
    public String text;
    public int speed;

    /** Percent of the parent's size, or -1 when given in pixels. */
    protected int xPercent = -1, yPercent = -1, widthPercent = -1, heightPercent = -1;
    protected int parentWidth, parentHeight;

    public ActionCommand clickCommand, focusInCommand, focusOutCommand;
    public String clickSource, focusInSource, focusOutSource;

    /**
     * The hook for the attributes a kind of component has of its own; false when the name is not
     * one of them.
     */
    protected boolean applyAttribute(String name, JsValue value) {
        return false;
    }

    protected JsValue getAttribute(String name) {
        return null;
    }

    /**
     * The component's own attributes first, then the ones every component shares.
     */
    public boolean setProperty(String p, JsValue value) {
        // The component's own attributes come first, so a kind of component can take over a shared
        // name such as "x".
        if (applyAttribute(p, value)) {
            // the component's own attribute may change its size: measured again
        } else if ("name".equals(p)) {
            name = value.toString();
        } else if ("nodeName".equals(p)) {
            // the element name is known from the class
        } else if ("x".equals(p)) {
            setX(value);
        } else if ("y".equals(p)) {
            setY(value);
        } else if ("w".equals(p)) {
            setWidth(value);
            // Set for a percent width too; it records only that a width was given.
            flags |= WIDTHSET;
        } else if ("h".equals(p)) {
            setHeight(value);
            flags |= HEIGHTSET;
        } else if ("visible".equals(p)) {
            if (value.toBoolean()) {
                flags |= VISIBLE;
                onShow();
            } else {
                flags &= ~VISIBLE;
                onHide();
            }
        } else if ("focused".equals(p)) {
            // Only a change of state acts, so setting focused to its current value fires no
            // events.
            if (value.toBoolean() != ((flags & FOCUSED) != 0)) {
                // the item that has the focus gives it up first (none while a page is parsed)
                Component old = MainCanvas.getInstance().getPage() == null ? this : MainCanvas.getInstance().getFocusedItem();
                if (value.toBoolean() && old != this && (old.flags & FOCUSED) != 0) {
                    old.setFocused(false, null);
                }
                setFocused(value.toBoolean(), value.toBoolean() ? DOWN : null);
            }
        } else if ("focusable".equals(p)) {
            // Making a component unfocusable leaves AUTOTRAVERSAL set.
            flags = value.toBoolean() ? flags | FOCUSABLE | AUTOTRAVERSAL : flags & ~FOCUSABLE;
        } else if ("bgcolor".equals(p)) {
            bgColor = parseColor(value);
        } else if ("selectedbgcolor".equals(p)) {
            selectedBgColor = parseColor(value);
        } else if ("color".equals(p)) {
            color = parseColor(value);
        } else if ("selectedfontsize".equals(p)) {
            // An empty value gives 0; otherwise only the first character counts, so "large" is
            // kept as 'l'.
            selectedFontSize = value.toString().length() > 0 ? value.toString().charAt(0) : 0;
        } else if ("onclick".equals(p)) {
            clickSource = value.toString();
            // The command takes name as it is now, so a name set later does not reach it:
            // attribute order matters.
            clickCommand = new ActionCommand(name, 4, 0, JsArgs.compile(clickSource), clickSource, this);
        } else if ("onfocus".equals(p)) {
            focusInSource = value.toString();
            focusInCommand = new ActionCommand(name, 4, 0, JsArgs.compile(focusInSource), focusInSource, this);
        } else if ("onblur".equals(p)) {
            focusOutSource = value.toString();
            focusOutCommand = new ActionCommand(name, 4, 0, JsArgs.compile(focusOutSource), focusOutSource, this);
        } else {
            return false;
        }
        // Reached for every accepted name, even nodeName; an unknown name returns false above with
        // no layout or event.
        layout();
        notifyEvent((byte) 121, this);
        return true;
    }

    public JsValue getProperty(String p) {
        if ("name".equals(p)) {
            return new JsValue(name);
        } else if ("x".equals(p)) {
            return new JsValue(x);
        } else if ("y".equals(p)) {
            return new JsValue(y);
        } else if ("w".equals(p)) {
            return new JsValue(width);
        } else if ("h".equals(p)) {
            return new JsValue(height);
        } else if ("visible".equals(p)) {
            return (flags & VISIBLE) != 0 ? JsValue.TRUE : JsValue.FALSE;
        } else if ("focused".equals(p)) {
            return (flags & FOCUSED) != 0 ? JsValue.TRUE : JsValue.FALSE;
        } else if ("bgcolor".equals(p)) {
            return new JsValue(bgColor);
        } else if ("selectedbgcolor".equals(p)) {
            return new JsValue(selectedBgColor);
        } else if ("color".equals(p)) {
            return new JsValue(color);
        } else if ("onclick".equals(p)) {
            // An unset onclick reads as null; onfocus and onblur are not read here and go to
            // getAttribute.
            return new JsValue(clickSource);
        } else if ("type".equals(p)) {
            return new JsValue(getTypeName());
        }
        // The default getAttribute gives null, not undefined, for unknown names.
        return getAttribute(p);
    }

    public abstract String getTypeName();

    /* position and size */

    public void setX(JsValue value) {
        xPercent = percent(value);
        // "50%" in a parent 240 wide gives 120; pixel text such as "10px" throws
        // NumberFormatException.
        x = xPercent > -1 ? percentOf(resolveParentSize()[0], xPercent) : value.toInt();
    }

    public void setY(JsValue value) {
        yPercent = percent(value);
        y = yPercent > -1 ? percentOf(resolveParentSize()[1], yPercent) : value.toInt();
    }

    public void setWidth(JsValue value) {
        widthPercent = percent(value);
        width = widthPercent > -1 ? percentOf(resolveParentSize()[0], widthPercent) : value.toInt();
    }

    public void setHeight(JsValue value) {
        heightPercent = percent(value);
        height = heightPercent > -1 ? percentOf(resolveParentSize()[1], heightPercent) : value.toInt();
    }

    /** "50%" gives 50; a value in pixels gives -1. */
    private static int percent(JsValue value) {
        String s = value.toString();
        // "50 %" reads as 50; "abc%" throws NumberFormatException.
        return s.endsWith("%") ? Integer.parseInt(s.substring(0, s.length() - 1).trim()) : -1;
    }

    public static int percentOf(int total, int percent) {
        // Integer division truncates: 33 percent of 241 gives 79.
        return total * percent / 100;
    }

    /**
     * The size of the parent, or of the screen when there is none yet.
     */
    protected int[] resolveParentSize() {
        if (parent != null) {
            // Caches the size in parentWidth and parentHeight as well as returning it.
            parentWidth = parent.width;
            parentHeight = parent.height;
        } else {
            parentWidth = MainCanvas.getInstance().getWidth();
            parentHeight = MainCanvas.getInstance().getHeight();
        }
        return new int[] { parentWidth, parentHeight };
    }

    /**
     * Height comes first, then width; swapping the arguments goes unnoticed when both are equal.
     */
    public void setSize(int height, int width) {
        if (height != this.height || width != this.width) {
            this.height = height;
            this.width = width;
            // Sent only when the size changes.
            notifyEvent((byte) 119, this);
        }
    }

    /** Sizes given in percent follow the parent. */
    protected void arrangeChildren() {
        // Only values given in percent are recomputed; pixel values stay as they were set.
        if (xPercent > -1 || yPercent > -1 || widthPercent > -1 || heightPercent > -1) {
            int[] size = resolveParentSize();
            if (xPercent > -1) x = percentOf(size[0], xPercent);
            if (yPercent > -1) y = percentOf(size[1], yPercent);
            if (widthPercent > -1) width = percentOf(size[0], widthPercent);
            if (heightPercent > -1) height = percentOf(size[1], heightPercent);
        }
    }

    public void initialize() {
        arrangeChildren();
    }

    protected void updateLayout() {
        layout();
    }

    public void layout() {
    }

    /** A single component has no children to find. */
    public Component getDirectChild(String id) {
        return null;
    }

    public void setParent(ScrollContainer parent) {
        this.parent = parent;
    }

    /** The page hands its events to the canvas. */
    void setCanvas(MainCanvas canvas) {
        this.handler = canvas;
    }

    public void setActionHandler(ActionHandler handler) {
        this.handler = handler;
    }

    /* painting */

    /**
     * Draws the component at its position inside a parent drawn at (parentX, parentY), clipped
     * to its own bounds.
     */
    public final void render(Graphics g, int parentX, int parentY) {
        if ((flags & VISIBLE) == 0) {
            return;
        }
        // Stored so findAt can test pointer hits against where the component was last drawn.
        posX = parentX + x;
        posY = parentY + y;
        // The clip is saved and restored so the component's own clip does not reach its siblings.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        paint(g, posX, posY);
        g.setClip(clipX, clipY, clipW, clipH);
        // The focused border wins over borderColor when both apply.
        if ((flags & FOCUSED) != 0 && (flags & SELECTEDBORDER) != 0) {
            g.setColor(selectedBorderColor);
            // drawRect covers width + 1 pixels, so width - 1 keeps the border inside the bounds.
            g.drawRect(posX, posY, width - 1, height - 1);
        } else if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(posX, posY, width - 1, height - 1);
        }
        // Cleared only after drawing; an invisible component returns above with REFRESH still set.
        flags &= ~REFRESH;
    }

    protected void paint(Graphics g, int absX, int absY) {
        paintContent(g, absX, absY);
    }

    protected void paintContent(Graphics g, int absX, int absY) {
    }

    protected void paintBackground(Graphics g, int absX, int absY) {
        // selectedBgColor is used only while focused and when it is set.
        int fill = (flags & FOCUSED) != 0 && selectedBgColor != -1 ? selectedBgColor : bgColor;
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(absX, absY, width, height);
        }
    }

    /**
     * Draws the image stretched over nothing: it is drawn once at (x, y) and clipped to the
     * given size.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int width, int height) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // The image is not scaled: anything past the given size is clipped, and a smaller image
        // leaves the rest undrawn.
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected boolean tick(long time) {
        return false;
    }

    /* focus and keys */

    public void setFocused(boolean focused, Byte direction) {
        if (focused) {
            // REFRESH is set both on gaining and on losing focus, so either change redraws.
            flags |= FOCUSED | REFRESH;
            if (focusInCommand != null) {
                // The focus script's event goes before the focus event itself.
                notifyEvent((byte) 124, focusInCommand);
            }
            notifyEvent((byte) 3, direction);
        } else {
            flags &= ~FOCUSED;
            flags |= REFRESH;
            if (focusOutCommand != null) {
                notifyEvent((byte) 124, focusOutCommand);
            }
            notifyEvent((byte) 4, direction);
        }
        updateLayout();
    }

    /** A single component has nothing inside it to move the focus to. */
    public boolean moveFocus(Byte direction) {
        return false;
    }

    public boolean acceptsFocusMove(Byte direction) {
        return false;
    }

    boolean isBlocked(Byte direction) {
        return false;
    }

    boolean handleKey(int keyCode) {
        return handleDefaultKey(keyCode);
    }

    /** Fire runs the click script; other keys are not used. */
    boolean handleDefaultKey(int keyCode) {
        // Only -5 with a click script is consumed; every other key returns false, which reports it
        // unhandled.
        if (keyCode == -5 && clickCommand != null) {
            notifyEvent((byte) 118, clickCommand);
            return true;
        }
        return false;
    }

    void dispatchKeyPressed(int keyCode) {
        handleKey(keyCode);
    }

    void handleKeyRepeat(int keyCode) {
    }

    void handleKeyReleased(int keyCode) {
    }

    /* pointer */

    public Component findAt(int absX, int absY) {
        // Bounds are half-open: at posX 10 and width 20, x 10 to 29 hits and 30 misses.
        return absX >= posX && absX < posX + width && absY >= posY && absY < posY + height ? this : null;
    }

    public boolean dragScrollbar(int absX, int absY) {
        return false;
    }

    public boolean endDrag() {
        return false;
    }

    /* life cycle */

    void attachChildren() {
        onShow();
    }

    void detachChildren() {
        onHide();
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    /**
     * Passes an event up to the handler: the parent container, or the canvas for the page.
     */
    protected void notifyEvent(byte eventType, Object data) {
        // With no handler the event is dropped.
        if (handler != null) {
            handler.handleEvent(this, eventType, data);
        }
    }

    /* values */

    public static boolean parseBoolean(String s) {
        // "TRUE" and " yes " are true; "1" counts only exactly; null is false.
        return s != null && ("true".equals(s.trim().toLowerCase()) || "1".equals(s.trim()) || "yes".equals(s.trim().toLowerCase()));
    }

    /**
     * "#RRGGBB", "0xRRGGBB" or a number; "" and "none" give -1, no colour.
     */
    public static int parseColor(JsValue value) {
        String s = value.toString().trim();
        // "none" is case-sensitive: "None" goes on to parseInt and throws NumberFormatException.
        if (s.length() == 0 || "none".equals(s)) {
            return -1;
        }
        if (s.startsWith("#")) {
            // "#FF0000" gives 16711680.
            return Integer.parseInt(s.substring(1), 16);
        }
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    public void setBorderColor(String value) {
        borderColor = parseColor(new JsValue(value));
    }
}
