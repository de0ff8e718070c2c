/*
 * Stand-in for MicroEmulator 2.0.4's WAV player, the class its Manager creates for audio/x-wav,
 * audio/basic and audio/mpeg. It shadows MicroEmulator's copy, which has no states (getState()
 * is always 0), posts no STARTED, knows no duration, has no VolumeControl, plays n + 1 times
 * for setLoopCount(n) and ends the media on every stop, a pause too.
 * This one plays the sound on a Java Sound Clip (silent on the stand-in mixer of stubs.sound)
 * with the JSR-135 states and events: STARTED, STOPPED, END_OF_MEDIA each time the end is
 * reached (the loop count says how often it plays), VOLUME_CHANGED, CLOSED; duration and media
 * time come from the clip; the VolumeControl keeps its level (the stand-in mixer is silent).
 * A stream that is missing or no audio makes realize() throw a MediaException.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class SampledAudioPlayer implements Player, LineListener, VolumeControl {

    private final Vector listeners = new Vector();
    private Clip clip;
    private String type;
    private String failure;
    private volatile int state = UNREALIZED; // also read on the clip's event thread
    private int loopCount = 1;
    private int loopsLeft = 1;
    private int level = 100;
    private boolean muted;

    /** Called by Manager; a failure shows in realize(). */
    boolean open(InputStream stream, String type) {
        this.type = type;
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, in.getFormat()));
            clip.open(in);
            clip.addLineListener(this);
            return true;
        } catch (Exception e) {
            failure = e.toString();
            return false;
        }
    }

    private void post(String event, Object data) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((PlayerListener) all[i]).playerUpdate(this, event, data);
        }
    }

    /** The clip stopped by itself at its end: END_OF_MEDIA, then again from the start or stopped. */
    public void update(LineEvent event) {
        if (event.getType() != LineEvent.Type.STOP || state != STARTED || clip.isRunning()) {
            return;
        }
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(clip.getMicrosecondLength()));
        if (state == STARTED && (loopsLeft == -1 || --loopsLeft > 0)) {
            clip.setFramePosition(0);
            clip.start();
        } else if (state == STARTED) {
            state = PREFETCHED;
            loopsLeft = loopCount;
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (clip == null) {
            throw new MediaException("Cannot play the stream: " + failure);
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (clip.getFramePosition() >= clip.getFrameLength()) {
            clip.setFramePosition(0);
        }
        state = STARTED;
        clip.start();
        post(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
    }

    public void stop() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            post(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    /**
     * Unlike JSR-135, which throws IllegalStateException for a closed player, this stub does
     * nothing then.
     */
    public void deallocate() {
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            if (clip != null) {
                clip.close();
            }
            post(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("not realized");
        }
        clip.setMicrosecondPosition(Math.max(0, Math.min(now, clip.getMicrosecondLength())));
        return getMediaTime();
    }

    public long getMediaTime() {
        return clip == null || state == CLOSED ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return clip == null || state == CLOSED ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public String getContentType() {
        return type;
    }

    /**
     * A closed player is not refused here, unlike JSR-135, which throws IllegalStateException.
     */
    public void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        loopCount = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * JSR-135 throws IllegalStateException for an unrealized or closed player; this stub returns
     * the control in any state.
     */
    public Control[] getControls() {
        return new Control[] { this };
    }

    /**
     * A null type gives null here, unlike JSR-135, which throws IllegalArgumentException.
     */
    public Control getControl(String controlType) {
        return "VolumeControl".equals(controlType) || "javax.microedition.media.control.VolumeControl".equals(controlType)
                ? this : null;
    }

    // ---- VolumeControl ----

    public void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        newLevel = Math.max(0, Math.min(100, newLevel));
        if (newLevel != level) {
            level = newLevel;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }
}
