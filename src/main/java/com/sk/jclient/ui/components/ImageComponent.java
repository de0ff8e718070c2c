/*
 * Shows one image from the resource store, optionally inside a fixed box, aligned horizontally and
 * vertically within it. Setting src requests the image with this component as listener; when a
 * load message for that source arrives the image is stored, layout resizes the box to the image on
 * each axis without a fixed size, and event 121 is raised. Each paint fills the background colour,
 * recomputes the anchor point and draws the image there.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.util.ImageListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageComponent extends Component implements ImageListener {
    /**
     * The source of this component's image.
     */
    private String imageSrc;

    /**
     * Retrieved image for this component.
     */
    private Image image;
    /**
     * Set only by the w and h attributes with non-negative values; when false, layout copies that
     * dimension from the image.
     */
    protected boolean hasFixedWidth;
    protected boolean hasFixedHeight;
    protected int fixedWidth;
    protected int fixedHeight;
    public byte align;
    public byte valign;
    /**
     * drawAnchor, imageX and imageY are recomputed on every paint by computeDrawPosition.
     */
    private int drawAnchor;
    private int imageX;
    private int imageY;

    public ImageComponent() {
        imageSrc = null;
        image = null;
        hasFixedWidth = false;
        hasFixedHeight = false;
        fixedWidth = -1;
        fixedHeight = -1;
        align = 0;
        valign = 0;
        drawAnchor = 20;
        imageX = 0;
        imageY = 0;
        flags &= ~FOCUSABLE;
    }

    protected final synchronized void paint(Graphics graphics, int offsetX, int offsetY) {
        if (bgColor != -1) {
            graphics.setColor(bgColor);
            graphics.fillRect(offsetX, offsetY, width, height);
        }

        computeDrawPosition();
        if (image != null) {
            graphics.drawImage(image, this.imageX + offsetX,
                    this.imageY + offsetY, drawAnchor);
        }
    }

    /**
     * Picks a point on the box and the matching Graphics anchor so the image's own edge or centre
     * lands there: top-left by default, middle or bottom, right or centre. Example: align 2,
     * valign 1 and a 40x30 box give point (20, 15) and anchor VCENTER|HCENTER, 3.
     */
    private void computeDrawPosition() {
        int verticalAnchor = 16;
        int horizontalAnchor = 4;
        imageX = 0;
        imageY = 0;
        switch (valign) {
            default:
                break;
            case 1: {
                verticalAnchor = 2;
                imageY = height >> 1;
            }
            break;
            case 2: {
                verticalAnchor = 32;
                imageY = height;
            }
        }

        switch (align) {
            default:
                break;
            case 1: {
                imageX = width;
                horizontalAnchor = 8;
            }
            break;
            case 2: {
                imageX = width >> 1;
                horizontalAnchor = 1;
            }
        }

        this.drawAnchor = verticalAnchor | horizontalAnchor;
    }

    /**
     * Without a loaded image the size stays as it was.
     */
    public final synchronized void layout() {
        if (image != null) {
            if (!hasFixedHeight) {
                height = image.getHeight();
            }

            if (!hasFixedWidth) {
                width = image.getWidth();
            }

        }
    }

    public final boolean applyAttribute(String attribute, JsValue value) {
        if ("src".equals(attribute)) {
            imageSrc = value.toString();
            image = AppController.resourceStore.getImage(imageSrc, this);
            return true;
        } else if ("align".equals(attribute)) {
            align = "center".equals(value.toString()) ? (byte) 2 :
                    ("right".equals(value.toString()) ? (byte) 1 : (byte) 0);
            return true;
        } else if ("valign".equals(attribute)) {
            if ("middle".equals(value.toString())) {
                valign = 1;
            } else if ("bottom".equals(value.toString())) {
                valign = 2;
            } else {
                valign = 0;
            }
            return true;
        } else if ("w".equals(attribute)) {
            setWidth(value);
            fixedWidth = width;
            hasFixedWidth = true;
            // A negative value from setWidth means no fixed width, and layout takes it from the
            // image.
            if (fixedWidth < 0) {
                hasFixedWidth = false;
            }

            return true;
        } else if ("h".equals(attribute)) {
            // Same handling as w, for the height.
            setHeight(value);
            fixedHeight = height;
            hasFixedHeight = true;
            if (fixedHeight < 0) {
                hasFixedHeight = false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 3 delivers a loaded image; source must be non-null. Layout and the event run even when
     * the source is not the current one.
     */
    public final void handleMessage(byte messageType, String source, Object data) {
        switch (messageType) {
            case 3: {
                if (source.equals(imageSrc)) {
                    image = (Image) data;
                }

                layout();
                notifyEvent((byte) 121, this);
            }
            default:
                break;
        }

    }

    final boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * No attribute is readable; every name returns null.
     */
    protected final JsValue getAttribute(String attribute) {
        return null;
    }

    public final String getTypeName() {
        return "Image";
    }
}
