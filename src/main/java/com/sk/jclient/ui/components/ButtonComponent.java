/*
 * Renders a focusable button made of an optional background image, an optional icon and wrapped
 * text, and switches to the selected font, icon, background and colour while it holds focus. The
 * image attributes record a source and ask the resource store for it, with the button as listener;
 * handleMessage later puts a loaded image into each slot whose source matches, then lays the
 * button out again. layout sizes the button from the background image, or from the text plus the
 * icon, and wraps the text to the width left beside the icon. paint runs paintBackground first,
 * which fixes the font, line height and icon that computeLayout and the text loop then use.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.AppController;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.util.ImageListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonComponent extends LabelComponent implements ImageListener {
    public Font selectedFont;
    private String selectedFontName;
    // Indexed [normal, selected][background, icon].
    private final Image[][] images;
    /**
     * Sources last given for each image slot; handleMessage compares an arriving image's source
     * against all four, so a source shared by several slots fills each of them.
     */
    private String bgImageSrc;
    private String iconSrc;
    private String selectedBgImageSrc;
    private String selectedIconSrc;

    /**
     * Vertical placement used by computeLayout: 0 top, 1 middle, 2 bottom, as set by the valign
     * attribute.
     */
    public byte valign;

    /**
     * Both paddings apply on each side, so they count twice (shifted left by one) in widths and
     * heights.
     */
    public int iconPadding;
    public int labelPadding;

    /**
     * activeFont, iconImage and bgImage are refreshed by paintBackground on every paint and read
     * by the rest of paint; they stay null until the first paint.
     */
    protected Font activeFont;
    protected Image iconImage;
    private Image bgImage;
    /**
     * Rebuilt on each paint as [icon, text][x, y], relative to the component's top-left corner.
     */
    protected int[][] layoutBounds;
    private boolean checked;
    /**
     * Icon picked by the latest layout call, used there to shrink the wrap width.
     */
    protected Image currentIcon;

    /**
     * LabelComponent's constructor clears FOCUSABLE before this body runs, so the button sets it
     * again and also enables automatic traversal.
     */
    public ButtonComponent() {
        images = new Image[2][2];
        bgImageSrc = null;
        iconSrc = null;
        selectedBgImageSrc = null;
        selectedIconSrc = null;
        valign = 0;
        iconPadding = 0;
        labelPadding = 0;
        selectedFont = null;
        activeFont = null;
        iconImage = null;
        bgImage = null;
        layoutBounds = null;
        checked = false;
        currentIcon = null;
        flags |= FOCUSABLE;
        flags |= AUTOTRAVERSAL;
    }

    /**
     * computeLayout must come after paintBackground, which sets lineHeight and iconImage for the
     * current focus state.
     */
    protected final synchronized void paint(Graphics graphics, int offsetX, int offsetY) {
        paintBackground(graphics, offsetX, offsetY);
        this.layoutBounds = computeLayout(lineHeight, iconImage);
        if (iconImage != null) {
            graphics.drawImage(iconImage, this.layoutBounds[0][0] + offsetX, this.layoutBounds[0][1] + offsetY, 20);
        }

        for (int k = 0; k < lines.length; ++k) {
            Font paintFont;
            Graphics paintGraphics;
            String text;
            int paintX;
            int paintY;
            int paintAnchor;
            // The three branches differ only in the anchor: 17 (the Graphics TOP|HCENTER value)
            // for centred text, 24 (TOP|RIGHT) for right-aligned text, 20 (TOP|LEFT) otherwise;
            // each line steps down by lineHeight from the text origin in layoutBounds.
            if (align == 2) {
                paintFont = activeFont;
                paintGraphics = graphics;
                text = lines[k];
                paintX = this.layoutBounds[1][0] + offsetX;
                paintY = this.layoutBounds[1][1] + offsetY + k * lineHeight;
                paintAnchor = 17;
            } else if (align == 1) {
                paintFont = activeFont;
                paintGraphics = graphics;
                text = lines[k];
                paintX = this.layoutBounds[1][0] + offsetX;
                paintY = this.layoutBounds[1][1] + offsetY + k * lineHeight;
                paintAnchor = 24;
            } else {
                paintFont = activeFont;
                paintGraphics = graphics;
                text = lines[k];
                paintX = this.layoutBounds[1][0] + offsetX;
                paintY = this.layoutBounds[1][1] + offsetY + k * lineHeight;
                paintAnchor = 20;
            }

            paintFont.drawString(paintGraphics, text, paintX, paintY, paintAnchor);
        }
    }

    /**
     * Focus changes which font, icon and background image apply, so the button is laid out again
     * to resize and rewrap.
     */
    public final void setFocused(boolean focused, Byte direction) {
        super.setFocused(focused, direction);
        layout();
    }

    /**
     * Key -5 fires the click command if one is set; -1 to -4 move focus up, down, left or right,
     * and when no neighbour takes it the button drops focus, passing DOWN for right and down and
     * UP for left and up. Other keys go to handleDefaultKey, whose result is returned; keys
     * handled here return true.
     */
    protected final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case -5: {
                if (clickCommand != null) {
                    notifyEvent((byte) 118, clickCommand);
                }
            }
            break;
            case -4: {
                if (!moveFocus(Component.RIGHT)) {
                    setFocused(false, Component.DOWN);
                }
            }
            break;
            case -3: {
                if (!moveFocus(Component.LEFT)) {
                    setFocused(false, Component.UP);
                }
            }
            break;
            case -2: {
                if (!moveFocus(Component.DOWN)) {
                    setFocused(false, Component.DOWN);
                }
            }
            break;
            case -1: {
                if (!moveFocus(Component.UP)) {
                    setFocused(false, Component.UP);
                }
            }
            break;
            default: {
                return handleDefaultKey(keyCode);
            }
        }

        return true;
    }

    final void handleKeyRelease(int keyCode) {
    }

    /**
     * Only message type 3, whose data is cast to Image, is acted on; source is dereferenced, so it
     * must be non-null.
     */
    public final void handleMessage(byte messageType, String source, Object data) {
        switch (messageType) {
            case 3: {
                Image loadedImage = (Image) data;
                // Locking images keeps these slot writes from interleaving with the ones in
                // applyAttribute.
                synchronized (images) {
                    if (source.equals(bgImageSrc)) {
                        images[0][0] = loadedImage;
                    }

                    if (source.equals(selectedBgImageSrc)) {
                        images[1][0] = loadedImage;
                    }

                    if (source.equals(iconSrc)) {
                        images[0][1] = loadedImage;
                    }

                    if (source.equals(selectedIconSrc)) {
                        images[1][1] = loadedImage;
                    }
                }

                // Re-layout runs even when no slot matched, then event 121 is raised with the
                // button itself.
                layout();
                notifyEvent((byte) 121, this);
            }
            default:
                break;
        }
    }

    /**
     * Order matters: fonts must exist before measureWidth picks the widest, and width must be
     * final before the wrap width is taken from it. Example: width 100, labelPadding 4 and a
     * 16-wide icon with iconPadding 2 give wrapWidth 100 - 8 - 16 - 4 = 72. Centred buttons (align
     * 2) stack the icon above the text, so the icon takes no width from it.
     */
    public final synchronized void layout() {
        loadFont();
        measureWidth();
        this.currentIcon = currentIcon();
        wrapWidth = width - (labelPadding << 1);
        if (this.currentIcon != null && align != 2) {
            wrapWidth = wrapWidth - this.currentIcon.getWidth() - (iconPadding << 1);
        }

        wrapText(resolveFont());
        measureHeight();
    }

    /**
     * The selected font reuses the normal size code and style, then takes selectedFontSize and the
     * normal colour; without a selectedfont attribute selectedFont stays as it was.
     */
    protected final void loadFont() {
        super.loadFont();
        if (selectedFontName != null) {
            selectedFont = Font.create(selectedFontName, fontSize, fontStyle);
            selectedFont.size = selectedFontSize;
            selectedFont.color = color;
        }

    }

    /**
     * Both bgimage and src set the normal background. Each image attribute stores the source and,
     * under the images lock, whatever the resource store returns at once; a later load message for
     * the same source overwrites that slot. Names not handled here go to LabelComponent.
     */
    public final boolean applyAttribute(String attribute, JsValue value) {
        if (!"bgimage".equals(attribute) && !"src".equals(attribute)) {
            if ("icon".equals(attribute)) {
                iconSrc = value.toString();
                synchronized (images) {
                    images[0][1] = AppController.resourceStore.getImage(iconSrc, this);
                }

                return true;
            } else if ("selectedbgimage".equals(attribute)) {
                selectedBgImageSrc = value.toString();
                synchronized (images) {
                    images[1][0] = AppController.resourceStore.getImage(selectedBgImageSrc, this);
                }

                return true;
            } else if ("selectedicon".equals(attribute)) {
                selectedIconSrc = value.toString();
                synchronized (images) {
                    images[1][1] = AppController.resourceStore.getImage(selectedIconSrc, this);
                }

                return true;
            } else if ("labelpadding".equals(attribute)) {
                labelPadding = value.toInt();
                return true;
            } else if ("iconpadding".equals(attribute)) {
                iconPadding = value.toInt();
                return true;
            } else if ("checked".equals(attribute)) {
                checked = value.toBoolean();
                return true;
            } else if ("selectedbordercolor".equals(attribute)) {
                flags |= SELECTEDBORDER;
                selectedBorderColor = Component.parseColor(value);
                return true;
            } else if ("valign".equals(attribute)) {
                // Values other than middle and bottom leave valign unchanged.
                if ("middle".equals(value.toString())) {
                    valign = 1;
                } else if ("bottom".equals(value.toString())) {
                    valign = 2;
                }

                return true;
            } else if ("selectedfont".equals(attribute)) {
                selectedFontName = value.toString();
                return true;
            } else if ("onclick".equals(attribute)) {
                // The click command is compiled from the script text once, here; clickSource keeps
                // the raw text.
                clickCommand = new ActionCommand(name, 4, 0,
                        JsArgs.compile(value.toString()), value.toString(), this);
                clickSource = value.toString();
                return true;
            } else {
                return super.applyAttribute(attribute, value);
            }
        } else {
            bgImageSrc = value.toString();
            synchronized (images) {
                images[0][0] = AppController.resourceStore.getImage(bgImageSrc, this);
            }

            return true;
        }
    }

    public final JsValue getAttribute(String attribute) {
        if ("bgimage".equals(attribute)) {
            return new JsValue(bgImageSrc);
        } else if ("icon".equals(attribute)) {
            return new JsValue(iconSrc);
        } else if ("selectedbgimage".equals(attribute)) {
            return new JsValue(selectedBgImageSrc);
        } else if ("selectedicon".equals(attribute)) {
            return new JsValue(selectedIconSrc);
        } else if ("checked".equals(attribute)) {
            return new JsValue(checked);
        } else
            return "selectedbordercolor".equals(attribute) ? new JsValue(selectedBorderColor) : super.getAttribute(attribute);
    }

    // Picks the selected font while the selected flag (8) is set, otherwise the normal one.
    private Font selectFont() {
        // The chosen Font object is shared, so its size field is overwritten: with no selected
        // font, the normal font itself is switched to selectedFontSize while focused and back to
        // currentFontSize afterwards.
        Font resolvedFont = null;
        if ((flags & FOCUSED) != 0) {
            resolvedFont = selectedFont != null ? selectedFont : font;
            resolvedFont.size = selectedFontSize;
        } else {
            resolvedFont = font;
            resolvedFont.size = currentFontSize;
        }

        return resolvedFont;
    }

    /**
     * Compares the width of "X" in both fonts; a tie returns selectedFont, and null is returned
     * only when both are null.
     */
    private Font widestFont() {
        return font != null ? (
                selectedFont != null ?
                        (Font.stringWidth("X", font) > Font.stringWidth("X", selectedFont) ? font : selectedFont)
                        : font
        ) : (
                selectedFont
        );

    }

    /**
     * Font used for wrapping; it is the same as selectFont, so the wrap follows the focus state.
     */
    private Font resolveFont() {
        return selectFont();
    }

    /**
     * Same choice as widestFont but by height, so measureHeight leaves room for either font.
     */
    private Font tallestFont() {
        return font != null ? (
                selectedFont != null ?
                        (font.getHeight() > selectedFont.getHeight() ? font : selectedFont)
                        : font
        ) : (
                selectedFont
        );

    }

    /**
     * Starts from zeros: icon x,y in row 0, text x,y in row 1. Left (0): icon at iconPadding, text
     * after the icon and both paddings; iconPadding 2, labelPadding 4 and a 16-wide icon give icon
     * x 2 and text x 24. Right (1): text x is the text's right edge; width 100 gives icon x 82 and
     * text x 76. Centre (2): icon centred, text at width / 2 below the icon.
     */
    private int[][] computeLayout(int lineHeight, Image currentIcon) {
        int[][] layout = new int[2][2];
        // lines may be null here; textHeight then counts as 0.
        int textHeight = lines == null ? 0 : lines.length * lineHeight;

        switch (align) {
            case 0: {
                if (currentIcon != null) {
                    layout[0][0] = iconPadding;
                    layout[1][0] = (iconPadding << 1) + labelPadding + currentIcon.getWidth();
                } else {
                    layout[1][0] = labelPadding;
                }
            }
            break;
            case 1: {
                if (currentIcon != null) {
                    layout[0][0] = width - iconPadding - currentIcon.getWidth();
                    layout[1][0] = width - labelPadding - (iconPadding << 1) - currentIcon.getWidth();
                } else {
                    layout[1][0] = width - labelPadding;
                }
            }
            break;
            case 2: {
                if (currentIcon != null) {
                    // Subtraction binds tighter than the shift, so this is (width - iconWidth) /
                    // 2.
                    layout[0][0] = width - currentIcon.getWidth() >> 1;
                    layout[1][1] = currentIcon.getHeight() + (iconPadding << 1) + labelPadding;
                    layout[0][1] = iconPadding;
                }

                layout[1][0] = width >> 1;
            }
            break;
            default:
                break;
        }

        // Top (0) adds the paddings only for side layouts; centred layouts already placed the icon
        // at iconPadding.
        switch (valign) {
            case 0: {
                if (align != 2) {
                    layout[0][1] = layout[0][1] + iconPadding;
                    layout[1][1] = layout[1][1] + labelPadding;
                }
            }
            break;
            case 1: {
                // A centred stack has the block from icon top to text bottom centred. Example:
                // height 80, 16-high icon, iconPadding 2, labelPadding 4, textHeight 20: rows
                // become y 0 and 22, half block (22 + 20) >> 1 = 21, so icon y 19 and text y 41,
                // leaving 19 pixels above and below.
                if (align == 2) {
                    layout[1][1] = layout[1][1] - iconPadding;
                    layout[0][1] = layout[0][1] - iconPadding;
                    int halfBlockHeight = layout[1][1] - layout[0][1] + textHeight >> 1;
                    if (currentIcon != null) {
                        layout[0][1] = (height >> 1) - halfBlockHeight;
                    }

                    layout[1][1] = layout[1][1] + (
                            (height >> 1) - halfBlockHeight
                    );

                } else {
                    // Side layouts centre the icon and the text block on their own: icon y (height
                    // - iconHeight) / 2, text y (height - textHeight) / 2.
                    if (currentIcon != null) {
                        layout[0][1] = height - currentIcon.getHeight() >> 1;
                    }

                    layout[1][1] = height - textHeight >> 1;
                }
            }
            break;
            case 2: {
                // Bottom (2): the text ends labelPadding above the bottom. For side layouts the
                // row y values are still 0 here, so the icon sits iconPadding above the bottom;
                // centred layouts put it above the text with the paddings between.
                if (currentIcon != null) {
                    layout[0][1] = align == 2 ?
                            (height - currentIcon.getHeight() - iconPadding - labelPadding * 2 - textHeight) :
                            (height - layout[0][1] - currentIcon.getHeight() - layout[1][1] - iconPadding);
                }

                layout[1][1] = height - labelPadding - textHeight;
            }
        }

        return layout;
    }

    /**
     * While focused, the selected slot is used if filled, otherwise the normal one; null when
     * neither holds an icon.
     */
    private Image currentIcon() {
        Image resolvedIcon = null;
        int state = 0;
        if ((flags & FOCUSED) != 0) {
            state = 1;
        }

        if (images[state][1] != null) {
            resolvedIcon = images[state][1];
        } else if (images[0][1] != null) {
            resolvedIcon = images[0][1];
        } else {
            resolvedIcon = null;
        }

        return resolvedIcon;
    }

    /**
     * Same fallback as currentIcon, for the background slot.
     */
    private Image currentBgImage() {
        Image resolvedBgImage = null;
        int state = 0;
        if ((flags & FOCUSED) != 0) {
            state = 1;
        }

        if (images[state][0] != null) {
            resolvedBgImage = images[state][0];
        } else if (images[0][0] != null) {
            resolvedBgImage = images[0][0];
        } else {
            resolvedBgImage = null;
        }

        return resolvedBgImage;
    }

    /**
     * Runs only without a fixed width. A background image alone sets the width; otherwise it is
     * the unwrapped text in the widest font plus both label paddings, with the icon either added
     * beside it or, centred, the wider of the two. Example: text 50, labelPadding 4, 16-wide icon,
     * iconPadding 2: side 78, centred 58. The parent is then marked to rearrange its children.
     */
    protected final void measureWidth() {
        Image resolvedBgImage = null;
        if ((flags & WIDTHSET) == 0) {
            width = 0;
            if ((resolvedBgImage = currentBgImage()) != null) {
                if (width < resolvedBgImage.getWidth()) {
                    width = resolvedBgImage.getWidth();
                }
            } else {
                width = Font.stringWidth(text, widestFont()) + (labelPadding << 1);
                Image resolvedIcon = null;
                if ((resolvedIcon = currentIcon()) != null) {
                    if (align == 2) {
                        if (resolvedIcon.getWidth() + (iconPadding << 1) > width) {
                            width = resolvedIcon.getWidth() + (iconPadding << 1);
                        }
                    } else {
                        width = width + resolvedIcon.getWidth() + (iconPadding << 1);
                    }
                }
            }

            if (parent != null) {
                parent.flags |= REARRANGECHILDREN;
            }

        }
    }

    /**
     * Mirrors measureWidth: tallest font height times line count plus both label paddings; a
     * centred icon adds its padded height, a side icon only raises the height to its padded
     * height. Example: 12-high font, 2 lines, labelPadding 4 give 32; a 16-high icon with
     * iconPadding 2 keeps 32 beside, makes 52 above. lines must already be wrapped, which layout
     * does first.
     */
    protected final void measureHeight() {
        Image resolvedBgImage = null;
        if ((flags & HEIGHTSET) == 0) {
            height = 0;
            if ((resolvedBgImage = currentBgImage()) != null) {
                if (height < resolvedBgImage.getHeight()) {
                    height = resolvedBgImage.getHeight();
                }
            } else {
                height = tallestFont().getHeight() * lines.length + (labelPadding << 1);
                Image resolvedIcon = null;
                if ((resolvedIcon = currentIcon()) != null) {
                    if (align == 2) {
                        height = height + resolvedIcon.getHeight() + (iconPadding << 1);
                    } else if (resolvedIcon.getHeight() + (iconPadding << 1) > height) {
                        height = resolvedIcon.getHeight() + (iconPadding << 1);
                    }
                }
            }

            if (parent != null) {
                parent.flags |= REARRANGECHILDREN;
            }

        }
    }

    /**
     * Besides drawing, fixes activeFont, lineHeight, iconImage and bgImage for this paint, with
     * the same selected-then-normal fallback as currentIcon and currentBgImage.
     */
    protected final void paintBackground(Graphics graphics, int offsetX, int offsetY) {
        int state = 0;
        if ((flags & FOCUSED) != 0) {
            state = 1;
        }

        activeFont = selectFont();
        lineHeight = activeFont.getHeight();
        iconImage = null;
        if (images[state][1] != null) {
            iconImage = images[state][1];
        } else if (images[0][1] != null) {
            iconImage = images[0][1];
        } else {
            iconImage = null;
        }

        bgImage = null;
        if (images[state][0] != null) {
            bgImage = images[state][0];
        } else if (images[0][0] != null) {
            bgImage = images[0][0];
        } else {
            bgImage = null;
        }

        // Priority: background image, then the selected colour while focused, then the normal
        // colour; -1 means no colour and leaves the area unpainted.
        if (bgImage != null) {
            Component.drawImage(graphics, bgImage, offsetX, offsetY, width, height);
        } else if (selectedBgColor != -1 && (flags & FOCUSED) != 0) {
            graphics.setColor(selectedBgColor);
            graphics.fillRect(offsetX, offsetY, width, height);
        } else if (bgColor != -1) {
            graphics.setColor(bgColor);
            graphics.fillRect(offsetX, offsetY, width, height);
        }

    }

    public final String getTypeName() {
        return "Button";
    }
}
