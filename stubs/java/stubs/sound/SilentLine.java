/*
 * Part of the stand-in sound output (see SilentMixerProvider): what the silent SourceDataLine
 * and Clip share - open/close bookkeeping, format, listeners and the LineEvent dispatcher.
 * Events are delivered in order on one daemon thread, as Java Sound does, so a listener may
 * call back into the line (e.g. close it on STOP).
 */
package stubs.sound;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class SilentLine implements DataLine {

    protected final Object lock = new Object();
    protected final SilentMixer mixer;
    private final Class lineClass;
    private final List listeners = new ArrayList();

    // guarded by lock
    protected AudioFormat format;
    protected boolean open;
    protected boolean running;

    SilentLine(SilentMixer mixer, Class lineClass, AudioFormat format) {
        this.mixer = mixer;
        this.lineClass = lineClass;
        this.format = format;
    }

    /** Frames played in the time since the given System.nanoTime() at this line's frame rate. */
    protected final long framesSince(long nanos) {
        return (long) ((System.nanoTime() - nanos) * (double) format.getFrameRate() / 1e9);
    }

    /** Waits (lock held) about as long as the given number of frames takes to play. */
    protected final void waitFrames(long frames) throws InterruptedException {
        long ms = (long) Math.ceil(frames * 1000.0 / format.getFrameRate());
        lock.wait(Math.max(1, ms));
    }

    /** Marks the line open with this format; false if it was open already. */
    protected final boolean markOpen(AudioFormat newFormat) {
        if (open) {
            if (!newFormat.matches(format)) {
                throw new IllegalStateException("line is already open with format " + format);
            }
            return false;
        }
        format = newFormat;
        open = true;
        mixer.lineOpened(this);
        return true;
    }

    protected final void markClosed() {
        open = false;
        running = false;
        mixer.lineClosed(this);
        lock.notifyAll();
    }

    protected final void fire(LineEvent.Type type, long position) {
        post(this, listeners(), type, position);
    }

    private LineListener[] listeners() {
        synchronized (listeners) {
            return (LineListener[]) listeners.toArray(new LineListener[listeners.size()]);
        }
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(lineClass, getFormat());
    }

    public AudioFormat getFormat() {
        synchronized (lock) {
            return format;
        }
    }

    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / getFormat().getFrameRate());
    }

    public float getLevel() {
        return -1f; // AudioSystem.NOT_SPECIFIED
    }

    /**
     * This stub offers no controls at all, so gain, mute or pan cannot be set on its lines;
     * getControl throws IllegalArgumentException, as Java Sound's Line does for a control type it
     * does not support.
     */
    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    public void addLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeLineListener(LineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // ---- event dispatch: one daemon thread for all lines ----

    private static final LinkedList queue = new LinkedList();
    private static Thread dispatcher;

    static void post(Line source, LineListener[] targets, LineEvent.Type type, long position) {
        if (targets.length == 0) {
            return;
        }
        synchronized (queue) {
            queue.add(new Object[] { new LineEvent(source, type, position), targets });
            if (dispatcher == null) {
                dispatcher = new Thread("silent-sound-events") {
                    public void run() {
                        dispatch();
                    }
                };
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            queue.notifyAll();
        }
    }

    private static void dispatch() {
        while (true) {
            Object[] item;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                item = (Object[]) queue.removeFirst();
            }
            LineEvent event = (LineEvent) item[0];
            LineListener[] targets = (LineListener[]) item[1];
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].update(event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
