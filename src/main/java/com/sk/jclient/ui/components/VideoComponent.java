/*
 * Hosts a video played by a MultimediaPlayer over the component's area. Script properties store
 * playback settings and forward position, size, visibility, rotation and volume to the player, and
 * method calls map to play, pause, resume, stop and full-screen control. play either resumes a
 * paused player or shuts it down and sends a playvideo request built from the stored settings.
 * getComponent calls play when autostart is on, and showing or hiding the component re-sends its
 * screen bounds.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.services.MultimediaPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public final class VideoComponent extends Component {
    /**
     * Settings copied into the playvideo request by play; volume also goes to the player's volume
     * control, and rotate goes to the player directly.
     */
    private String videoSource = null, contentType = null;
    private int volume = 50;
    private int loop = 1;
    private String callback = null;
    private boolean autostart = true;
    private MultimediaPlayer player = null;
    private int rotate = 0;

    /**
     * The player exists from construction, so property setters can forward values to it before
     * playback starts.
     */
    public VideoComponent() {
        player = new MultimediaPlayer();
        player.setScreen(this);
    }

    /**
     * A paused player leaves the area unpainted; otherwise only the background is drawn.
     */
    protected final void paint(Graphics g, int absX, int absY) {
        if(player!=null && player.isPaused()){
            return;
        }
        paintBackground(g, absX, absY);
    }

    final boolean handleKey(int keyCode) {
        return false;
    }

    public final ScriptObject getComponent() {
        if (autostart) {
            play();
        }
        return this;
    }

    /**
     * A paused player is only resumed; in any other state the player is shut down and playback is
     * requested again with the current settings.
     */
    private void play() {
        if (player != null && player.isPaused()) {
            setPlaying(true);
        } else {
            stop();
            // The 11 values are positional: source, absolute x and y, width, height, loop, content
            // type, volume, callback, rotation and visibility. Absolute position is the parent's
            // absolute origin plus the own offset, so a parent at 10,20 with x=5 and y=0 gives
            // 15,20.
            JsValue[] propList = new JsValue[11];
            int absX = 0, absY = 0;
            if (parent != null) {
                absX = parent.getAbsoluteX();
                absY = parent.getAbsoluteY();
            }
            propList[0] = new JsValue(videoSource);
            propList[1] = new JsValue(x + absX);
            propList[2] = new JsValue(y + absY);
            propList[3] = new JsValue(width);
            propList[4] = new JsValue(height);
            propList[5] = new JsValue(loop);
            propList[6] = new JsValue(contentType);
            propList[7] = new JsValue(volume);
            propList[8] = new JsValue(callback);
            propList[9] = new JsValue(rotate);
            propList[10] = new JsValue((flags & VISIBLE) != 0);
            ActionRequest r = new ActionRequest("multimedia", "playvideo", propList);
            player.handle(r, Main.instance.getController());
            if (parent != null) {
                parent.initialize();
                parent.arrangeChildren();
            }
        }
    }

    private void stop() {
        player.shutdown();
        notifyEvent((byte) 121, null);
    }

    private void setPlaying(boolean play) {
        player.setPlaying(play);
    }

    private void toggleFullscreen() {
        if (player != null) {
            player.toggleFullScreen();
        }
    }

    private boolean isFullscreen() {
        if (player != null) {
            return player.isFullScreen();
        }
        return false;
    }

    /**
     * Playing means video playback is active globally and this player is not paused.
     */
    private boolean isPlaying() {
        if (player != null) {
            if( MultimediaPlayer.isVideoPlayback() && player.isPaused() == false){
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean setProperty(String p, JsValue value) {
        // Visibility is kept both in the component flags and in the player.
        if ("visible".equals(p)) {
            if (value.toBoolean()) {
                flags |= VISIBLE;
                player.setVisible(true);
            } else {
                flags &= ~VISIBLE;
                player.setVisible(false);
            }
        } else if ("x".equals(p)) {
            setX(value);
            player.setDisplayX(this.x);
        } else if ("y".equals(p)) {
            setY(value);
            player.setDisplayY(this.y);
        } else if ("h".equals(p)) {
            // Marks the dimension as explicitly set before storing it, then passes the resulting
            // size to the player.
            flags |= HEIGHTSET;
            super.setHeight(value);
            player.setDisplayHeight(this.height);
        } else if ("w".equals(p)) {
            flags |= WIDTHSET;
            setWidth(value);
            player.setDisplayWidth(this.width);
        } else if ("volume".equals(p)) {
            volume = value.toInt();
            applyVolume();
        } else if ("src".equals(p)) {
            // While video playback is active, a new source or content type is applied through play
            // and then unpauses the player; otherwise the value is only stored for the next play.
            this.videoSource = value.toString();
            if (MultimediaPlayer.isVideoPlayback() == false) {
                return true;
            }
            play();
            player.setPaused(false);
        } else if ("contentType".equals(p)) {
            this.contentType = value.toString();
            if (MultimediaPlayer.isVideoPlayback() == false) {
                return true;
            }
            play();
            player.setPaused(false);
        } else if ("callback".equals(p)) {
            this.callback = value.toString();
        } else if ("loop".equals(p)) {
            loop = value.toInt();
        } else if ("rotate".equals(p)) {
            this.rotate = value.toInt();
            player.setRotation(rotate);
        } else if ("autostart".equals(p)) {
            autostart = value.toBoolean();
        }
        else if ("bordercolor".equals(p)) {
            setBorderColor(value.toString());
        } else {
            return super.setProperty(p, value);
        }
        return true;
    }

    /**
     * w and h report the player's display size rather than the component's; unlisted properties
     * return null without consulting the base class.
     */
    public final JsValue getProperty(String p) {
        if ("volume".equals(p)) {
            return new JsValue(volume);
        } else if ("src".equals(p)) {
            return new JsValue(videoSource);
        } else if ("contentType".equals(p)) {
            return new JsValue(contentType);
        } else if ("w".equals(p)) {
            return new JsValue(player.getDisplayWidth());
        } else if ("h".equals(p)) {
            return new JsValue(player.getDisplayHeight());
        } else if ("autostart".equals(p)) {
            return new JsValue(autostart);
        }
        return null;
    }

    /**
     * isFullscreen and isPlaying answer by setting r.result to TRUE or FALSE.
     */
    public final void invokeMethod(ActionRequest r) {
        if ("play".equals(r.command)) {
            play();
        } else if ("pause".equals(r.command)) {
            setPlaying(false);
        } else if ("resume".equals(r.command)) {
            setPlaying(true);
        } else if ("stop".equals(r.command)) {
            stop();
        } else if ("fullscreen".equals(r.command)) {
            toggleFullscreen();
        } else if ("isFullscreen".equals(r.command)) {
            if (isFullscreen()) {
                r.result = JsValue.TRUE;
            } else {
                r.result = JsValue.FALSE;
            }
        } else if ("isPlaying".equals(r.command)) {
            if (isPlaying()) {
                r.result = JsValue.TRUE;
            } else {
                r.result = JsValue.FALSE;
            }
        } else {
            super.invokeMethod(r);
        }
    }

    /**
     * Volumes from 0 to 100 are passed straight through, so 75 gives level 75; values outside that
     * range, such as 150 or -1, set level 50, and the mute flag is then set from setMuted. Without
     * a volume control nothing is applied, but the stored volume is kept.
     */
    private void applyVolume() {
        VolumeControl control = player.getVolumeControl();
        if (control != null) {
            boolean setMuted = false;
            if (volume <= 100 && volume >= 0) {
                control.setLevel(volume);
            } else if (volume == 0) {
                setMuted = true;
                control.setLevel(0);
            } else {
                control.setLevel(50);
            }
            control.setMute(setMuted);
        }
    }

    public final String getTypeName() {
        return "Video";
    }

    public final void setWidth(JsValue value) {
        super.setWidth(value);
    }

    public final void setHeight(JsValue value) {
        super.setHeight(value);
    }

    /**
     * Showing or hiding re-sends the player bounds, computed from the parent's absolute origin in
     * the same way as in play.
     */
    @Override
    protected final void onShow() {
        super.onShow();
        updatePlayerBounds();
    }

    @Override
    protected final void onHide() {
        super.onHide();
        updatePlayerBounds();
    }

    /**
     * With no parent, the component's own offset is used as the absolute position.
     */
    private void updatePlayerBounds(){
        int absX = 0, absY = 0;
            if (parent != null) {
                absX = parent.getAbsoluteX();
                absY = parent.getAbsoluteY();
            }
        player.setDisplayX(x + absX);
        player.setDisplayY(y + absY);
        player.setDisplayHeight(height);
        player.setDisplayWidth(width);
    }
}
