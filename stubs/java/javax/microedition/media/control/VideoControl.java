/*
 * Stand-in declaration of the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 does not ship. Only the members the client's MultimediaPlayer calls.
 * (In MMAPI it extends GUIControl; here it extends Control directly and carries the display-mode
 * constants itself.) MicroEmulator's players offer no "VideoControl", so getControl gives null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode: the control returns a GUI object (e.g. an lcdui Item) for the caller to show. */
    int USE_GUI_PRIMITIVE = 0;

    /** Display mode: the video is drawn directly onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();
}
