/*
 * Implements a single-line text field edited from a phone keypad, with multi-tap letter entry, a
 * text, password or number type, and optional background images. Key presses arrive in handleKey,
 * which turns arrows into focus or cursor moves and passes other keys, once per press, to
 * handleKeyInput. That method edits the shared StringBuffer through the insert, replace and delete
 * helpers, each of which calls refresh and then notifyChange. A multi-tap character is inserted
 * without advancing cursorPos and stays pending while multiTapCount is non-zero, so the next tap
 * on the same key replaces it. tick commits the pending character after a pause and also drives
 * cursor blinking through holdTicks.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.util.ImageListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputComponent extends LabelComponent implements ImageListener{
    /**
     * Indexed by inputType: 0 text, 1 password, 2 number. setProperty maps a type name to its
     * index and getProperty maps the index back.
     */
    private final static String TYPES[] = {"text", "password", "number"};

    private StringBuffer text;
    private Image backgroundImage, selectedBackgroundImage;
    /**
     * Monitors for the two image fields, shared by loadBackgroundImage and handleMessage so that
     * an image delivered later is assigned under the same lock as the one stored when the URL is
     * set.
     */
    private Object bgImageLock, selectedBgImageLock;
    private String backgroundImageUrl, selectedBackgroundImageUrl;

    private boolean alphaMode, upperCase;
    private ActionCommand changeCommand;
    /**
     * Upper bound on text length, enforced when typing and by truncation in setText; changing it
     * through setProperty does not trim text already held.
     */
    private int maxChars = 20;
    private int inputType;

    /**
     * cursorPos indexes text (0..length) and cursorX is its pixel offset, recomputed by
     * getDisplayText on each paint. multiTapCount is the 1-based position in the current
     * MULTITAP_CHARS row, or 0 when no character is pending. holdTicks counts ticks since the last
     * refresh, and lastKey is the key of the previous press.
     */
    private int cursorPos, cursorX, multiTapCount, holdTicks, lastKey;
    /**
     * keyHeld blocks further handling while a key stays down; heldActionFired records that tick
     * has already turned a held press into its digit.
     */
    private boolean keyHeld, heldActionFired;

    /**
     * Row n holds the characters cycled by key n and ends with the digit itself; for example,
     * three taps on '3' give 'f'.
     */
    private static final char[][] MULTITAP_CHARS = {
        {'+','0'},
        {'.', ',', '?', '!', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };
    private static String KEY_LABELS[];

    /**
     * Starts in alpha, lower-case, plain-text mode with an empty buffer; refresh resets holdTicks
     * and flags a repaint.
     */
    public InputComponent() {
        super();
        selectedBackgroundImage = backgroundImage = null;
        backgroundImageUrl = selectedBackgroundImageUrl = null;
        bgImageLock = new Object();
        selectedBgImageLock = new Object();
        text = new StringBuffer();
        flags |= AUTOTRAVERSAL;
        flags |= FOCUSABLE;
        flags |= SELECTEDBORDER;
        color = 0x333333;
        multiTapCount = 0;
        upperCase = false;
        alphaMode = true;
        inputType = 0;
        lastKey = 0;
        keyHeld = false;
        heldActionFired = false;
        refresh();
        notifyEvent((byte) 1, null);
    }

    /**
     * Chooses one background source. When focused, the selected image wins, then the selected
     * colour, then the normal image, then the normal colour; when unfocused, the image wins over
     * the colour. Images are drawn here and return early, colour cases fall through to the
     * inherited painting, and with no source nothing is drawn.
     */
    protected final void paintBackground(Graphics g, int absX, int absY) {
        if ((flags & FOCUSED) != 0) {
            if (selectedBackgroundImage != null) {
                drawImage(g, selectedBackgroundImage, absX, absY, width, height);
                return;
            } else if (selectedBgColor != -1) {
                // paint selected color
            } else if (backgroundImage != null) {
                drawImage(g, backgroundImage, absX, absY, width, height);
                return;
            } else if (bgColor != -1) {
                // paint background
            } else {
                return;
            }
        } else {
            if (backgroundImage != null) {
                drawImage(g, backgroundImage, absX, absY, width, height);
                return;
            } else if (bgColor != -1) {
                // paint background
            } else {
                return;
            }
        }
        super.paintBackground(g, absX, absY);
    }

    protected final void paint(Graphics g, int absX, int absY) {
        // Fields narrower than 5 pixels are skipped entirely, with a message on the error stream.
        if(width < 5){
            System.err.println("Input field not drawn as width is < 5");
            return;
        }
        paintBackground(g, absX, absY);
        font.color = color;
        // getDisplayText must run before the cursor line is drawn, because it updates cursorX for
        // the current text.
        String displayText = getDisplayText();
        font.drawString(g, displayText, absX + 2, 1 + absY, 0);
        // The cursor shows for the first 6 ticks after each refresh and stays hidden until tick
        // refreshes at 13 and resets holdTicks, which makes it blink.
        if (holdTicks < 6 && (flags & FOCUSED) != 0) {
            g.setColor(color);
            g.drawLine(absX + 1 + cursorX, absY + 1, absX + 1 + cursorX, absY + 1 + font.getHeight());
        }
    }

    private String getDisplayText() {
        String displayText = null;
        // Password mode masks every character except a pending multi-tap character at cursorPos,
        // so the chosen letter stays visible; for example, text "abc" with 'c' pending at 2 shows
        // "**c".
        if (inputType == 1) {
            int length = text.length();
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = '*';
            }
            if (multiTapCount > 0) {
                chars[cursorPos] = text.charAt(cursorPos);
            }
            displayText = new String(chars);
        } else {
            displayText = text.toString();
        }
        // Measures the displayed text before cursorPos, so masking also affects cursorX.
        cursorX = Font.stringWidth(displayText.substring(0, this.cursorPos), font);
        return displayText;
    }

    synchronized final boolean handleKey(int keyCode) {
        // The arrow and select codes are the values SoftkeyComponent maps to up, down, left, right
        // and fire. Every code returns true, so the field consumes all keys.
        switch (keyCode) {
            case -5:
                notifyClick();
                break;
            // Up and down first try to move focus to a neighbour; if none takes it, focus leaves
            // this field in that direction.
            case -2:
                if(!moveFocus(DOWN)){
                    setFocused(false, DOWN);
                }
                break;
            case -1:
                if(!moveFocus(UP)){
                    setFocused(false, UP);
                }
                break;
            // Left and right prefer moving focus and only move the text cursor when focus stays
            // here.
            case -3:
                if(!moveFocus(LEFT)){
                    moveCursorLeft();
                }
                break;
            case -4:
                if(!moveFocus(RIGHT)){
                    moveCursorRight();
                }
                break;
            default:
                // Only the first press counts until release, so auto-repeat does not insert more
                // characters; holding the key is handled in tick.
                if (keyHeld == false) {
                    System.out.println("keyPressed - !keyHeld");
                    handleKeyInput(keyCode);
                    lastKey = keyCode;
                    keyHeld = true;
                }
        }
        return true;
    }

    final void handleKeyRepeat(int keyCode) {

    }

    /**
     * Only releasing the key that set keyHeld re-enables input, while any release clears
     * heldActionFired so that the next hold can act again.
     */
    final void handleKeyReleased(int keyCode) {
        if (lastKey == keyCode) {
            keyHeld = false;
        }
        heldActionFired = false;
    }

    /**
     * Clearing the count commits a pending multi-tap character, and the cursor then steps within
     * 0..length; moving right thus lands after the committed character.
     */
    private void moveCursorRight() {
        if (multiTapCount > 0) {
            multiTapCount = 0;
        }
        if (cursorPos < text.length()) {
            cursorPos++;
        }
        refresh();
    }

    private void moveCursorLeft() {
        if (multiTapCount > 0) {
            multiTapCount = 0;
        }
        if (cursorPos > 0) {
            cursorPos--;
        }
        refresh();
    }

    /**
     * Inserts at cursorPos, or appends at the end, and advances past the new character; used for
     * '#' spaces and number-mode digits.
     */
    private void insertChar(char ch) {
        if(upperCase){
            ch = Character.toUpperCase(ch);
        }
        if (cursorPos < text.length()) {
            text.insert(cursorPos, ch);
        } else {
            text.append(ch);
        }
        cursorPos++;
        refresh();
        notifyChange();
    }

    /**
     * Inserts in the same way but leaves the cursor on the new character, keeping it pending so
     * that replaceChar can cycle it.
     */
    private void insertCharKeepCursor(char ch) {
        if(upperCase){
            ch = Character.toUpperCase(ch);
        }
        if (cursorPos < text.length()) {
            text.insert(cursorPos, ch);
        } else {
            text.append(ch);
        }
        refresh();
        notifyChange();
    }

    /**
     * Overwrites the pending character at cursorPos, which exists while multiTapCount is non-zero
     * because insertCharKeepCursor did not advance the cursor.
     */
    private void replaceChar(char ch) {
        if(upperCase){
            ch = Character.toUpperCase(ch);
        }
        this.text.setCharAt(cursorPos, ch);
        refresh();
        notifyChange();
    }

    /**
     * Resetting holdTicks restarts both the blink phase and the multi-tap commit timeout in tick.
     */
    private void refresh() {
        this.holdTicks = 0;
        flags |= REFRESH;
        notifyEvent((byte) 121, this);
    }

    /**
     * Truncates to maxChars first. The number type keeps only a parsed int, so "12" stays "12"
     * while "12a" or "" becomes "0". The cursor moves to the end with nothing pending, and this
     * method raises neither a refresh nor a change event.
     */
    private void setText(String value) {
        if (value.length() > maxChars) {
            value = value.substring(0, maxChars);
        }
        if(inputType == 2){
            int number = 0;
            try{
                number = Integer.parseInt(value);
            }catch(NumberFormatException e){

            }
            this.text.setLength(0);
            this.text.append(String.valueOf(number));
        }
        else{
            this.text.setLength(0);
            this.text.append(value);
        }
        cursorPos = text.length();
        multiTapCount = 0;
    }

    public final boolean setProperty(String p, JsValue value) {
        if (p.equals("value")) {
            setText(value.toString());
            return true;
        } else if (p.equals("maxchars")) {
            try {
                this.maxChars = value.toInt();
            } catch (NumberFormatException e) {
            }
            return true;
        } else if (p.equals("type")) {
            // Only "password" and "number" are recognised, and any other name selects text. The
            // number type forces alphaMode off, and isalphamode is ignored while it is set.
            inputType = TYPES[1].equals(value.toString())?1:TYPES[2].equals(value.toString())?2:0;
            alphaMode = inputType != 2;
            return true;
        } else if ("onchange".equals(p)) {
            clickSource = value.toString();
            // Edits raise changeCommand through notifyChange, whereas the select key raises
            // clickCommand through notifyClick.
            changeCommand = new ActionCommand(name, 0x04, 0, JsArgs.compile(clickSource), clickSource, this);
            return true;
        } else if ("isalphamode".equals(p)) {
            if(inputType != 2){
                alphaMode = value.toBoolean();
            }
            return true;
        }
        else if ("onclick".equals(p)) {
            clickSource = value.toString();
            clickCommand = new ActionCommand(name, 0x04, 0, JsArgs.compile(clickSource), clickSource, null);
            return true;
        }
        else if (p.equals("bgimage")) {
            loadBackgroundImage(value.toString(), false);
            return true;
        } else if (p.equals("selectedbgimage")) {
            loadBackgroundImage(value.toString(), true);
            return true;
        }
        return super.setProperty(p, value);
    }

    public final JsValue getProperty(String p) {
        if (p.equals("value")) {
            return new JsValue(text.toString());
        }
        else if("isalphamode".equals(p)){
            return new JsValue(alphaMode);
        }
        else if (p.equals("maxchars")) {
            return new JsValue(this.maxChars);
        } else if (p.equals("type")) {
            return new JsValue(TYPES[this.inputType]);
        }
        return super.getProperty(p);
    }

    public final String getTypeName() {
        return "Input";
    }

    /**
     * Keeps the loader's return value only when no image is set yet; a later image arrives through
     * handleMessage with the URL as source.
     */
    private void loadBackgroundImage(String resId, boolean focused) {
        Image image;
        if (resId != null) {
            if (focused) {
                selectedBackgroundImageUrl = resId;
                image = AppController.resourceStore.loadImage(selectedBackgroundImageUrl, this);
                synchronized (selectedBgImageLock) {
                    if (selectedBackgroundImage == null) {
                        selectedBackgroundImage = image;
                    }
                }
            } else {
                backgroundImageUrl = resId;
                synchronized (bgImageLock) {
                    image = AppController.resourceStore.loadImage(resId, this);
                    if (backgroundImage == null) {
                        backgroundImage = image;
                    }
                }
            }
        }
    }

    /**
     * Counts calls rather than using dT. After 13 ticks without a refresh, it refreshes and
     * commits any pending multi-tap character by advancing cursorPos. If the key is still down at
     * that point, handleKey is re-entered once with keyHeld briefly cleared and heldActionFired
     * set, so handleKeyInput replaces the pending letter with the key's own digit before the
     * commit; for example, holding '5' gives '5' rather than 'j'.
     */
    protected final synchronized boolean tick(long dT) {
        holdTicks++;
        if (holdTicks > 12) {
            refresh();
            if (multiTapCount > 0) {
                if (keyHeld && !heldActionFired) {
                    heldActionFired = true;
                    System.out.println("keyHeld && !keyHeldAction");
                    keyHeld = false;
                    handleKey(lastKey);
                    keyHeld = true;
                }
                this.cursorPos++;
                multiTapCount = 0;
            }
        } else if (holdTicks == 6) {
            this.flags |= REFRESH;
            notifyEvent((byte) 121, this);
        }
        return super.tick(dT);
    }

    /**
     * Message type 3 carries a loaded image. It is stored in each slot whose current URL equals
     * source, so both slots get it when they share a URL, and it is dropped when the URL has since
     * changed.
     */
    public final void handleMessage(byte messageType, String source, Object data) {
        switch (messageType) {
            case 3:
                Image img = (Image) data;
                synchronized (bgImageLock) {
                    if (source.equals(this.backgroundImageUrl)) {
                        backgroundImage = img;
                    }
                }
                synchronized (selectedBgImageLock) {
                    if (source.equals(this.selectedBackgroundImageUrl)) {
                        selectedBackgroundImage = img;
                    }
                }
                break;
        }
    }

    static {
        // Every index below 137 first holds its own character as a one-character string; selected
        // entries are then overwritten, and index 137 is set separately.
        KEY_LABELS = new String[138];
        for(int i = 0; i < 137; i++){
            KEY_LABELS[i] = String.valueOf((char)i);
        }
        KEY_LABELS[' '] = "0";
        KEY_LABELS['0'] = " ";
        KEY_LABELS['1'] = "er";
        KEY_LABELS['2'] = "ty";
        KEY_LABELS['3'] = "ui";
        KEY_LABELS['4'] = "df";
        KEY_LABELS['5'] = "gh";
        KEY_LABELS['6'] = "jk";
        KEY_LABELS['7'] = "cv";
        KEY_LABELS['8'] = "bn";
        KEY_LABELS['9'] = "m";
        KEY_LABELS['q'] = "qw";
        KEY_LABELS['o'] = "op";
        KEY_LABELS['a'] = "as";
        KEY_LABELS['z'] = "zx";
        KEY_LABELS['E'] = "1";
        KEY_LABELS['T'] = "2";
        KEY_LABELS['U'] = "3";
        KEY_LABELS['D'] = "4";
        KEY_LABELS['G'] = "5";
        KEY_LABELS['J'] = "6";
        KEY_LABELS['C'] = "7";
        KEY_LABELS['B'] = "8";
        KEY_LABELS['M'] = "9";
        KEY_LABELS['*'] = "-_@/\\&;:\"'$\u00db\u00a3";
        KEY_LABELS[128] = "*";
        KEY_LABELS[137] = "#";
    }

    private void deleteChar() {
        // With a pending multi-tap character the cursor already sits on it, so that character is
        // removed without moving. Otherwise the character before the cursor goes; for example,
        // "abc" with the cursor at 3 becomes "ab" with the cursor at 2. At position 0 with nothing
        // pending, nothing happens.
        if (cursorPos > 0 || multiTapCount > 0) {
            if (multiTapCount == 0) {
                cursorPos--;
            } else {
                multiTapCount = 0;
            }
            this.text.deleteCharAt(cursorPos);
            this.refresh();
            notifyChange();
        }
    }

    /**
     * lastKey still holds the previous key here, because handleKey updates it only after this
     * method returns.
     */
    private void handleKeyInput(int keyCode) {
        boolean addMode = false, nextMode = false;
        if (alphaMode) {
            // at the limit, repeated taps on the same key may still cycle the current character
            addMode = text.length() < maxChars
                    || (multiTapCount != 0 && lastKey == keyCode);
            // At the length limit a different key cannot add text, so any pending character is
            // committed instead.
            if (addMode == false && multiTapCount != 0) {
                multiTapCount = 0;
                cursorPos++;
            }
            if (keyCode >= '0' && keyCode <= '9' && addMode) {
                int val = keyCode - '0';
                // A different digit commits the pending character before a new one is started.
                if (lastKey != keyCode && multiTapCount > 0) {
                    multiTapCount = 0;
                    cursorPos++;
                }
                nextMode = multiTapCount == 0;
                multiTapCount++;
                // Cycles within the key's row; for example, a fifth tap on '2', whose row has 4
                // entries, wraps back to 'a'.
                if (multiTapCount > MULTITAP_CHARS[val].length) {
                    multiTapCount = 1;
                }
                char ch = (char) keyCode;
                // After tick has fired the held action, the raw digit is used instead of the row
                // letter.
                if(heldActionFired == false){
                    ch = MULTITAP_CHARS[val][multiTapCount - 1];
                }
                if (nextMode) {
                    insertCharKeepCursor(ch);
                } else {
                    replaceChar(ch);
                }
            } else if (keyCode == '#' && addMode) {
                    // '#' inserts a space and advances the cursor, committing nothing pending
                    // first.
                    insertChar(' ');
            } else if(keyCode == '*'){
                // '*' toggles upper case for later insertions, even at the length limit.
                toggleUpperCase();
            } else  if (keyCode == -8) {
                deleteChar();
            }
        } else {
            // Outside alpha mode only digits, up to maxChars, and the -8 delete are handled, with
            // no multi-tap.
            addMode = text.length() < maxChars;
            if (keyCode >= '0' && keyCode <= '9' && addMode) {
                insertChar((char) keyCode);
            } else  if (keyCode == -8) {
                deleteChar();
            }
        }
    }

    private void toggleUpperCase(){
        upperCase = !upperCase;
    }

    /**
     * The script methods backspace, cursorleft and cursorright reuse the key-editing helpers; all
     * others go to the parent class.
     */
    public final void invokeMethod(ActionRequest e) {
        String m = e.command;
        if("backspace".equals(m)){
            deleteChar();
        }
        else if("cursorleft".equals(m)){
            moveCursorLeft();
        }
        else if("cursorright".equals(m)){
            moveCursorRight();
        }
        else{
            super.invokeMethod(e);
        }
    }

    /**
     * Both events are raised only after a script handler has been set through onchange or onclick.
     */
    private void notifyChange() {
        if (changeCommand != null) {
            notifyEvent((byte) 118, changeCommand);
        }
    }

    private void notifyClick() {
        if (clickCommand != null) {
            notifyEvent((byte) 118, clickCommand);
        }
    }
}
