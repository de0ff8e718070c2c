/*
 * Part of the stand-in sound output (see SilentMixerProvider): a Clip that plays silently in
 * real time. open reads all the audio data; while the clip runs its position (within the clip)
 * advances at the format's frame rate, honouring loop points and loop counts; at the end of
 * the data it stops by itself and sends STOP, as a real clip does.
 */
package stubs.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

final class SilentClip extends SilentLine implements Clip {

    // all guarded by lock
    private long frameLength;
    private long loopStart;
    private long loopEnd = -1;      // -1: last frame
    private long anchorPos;         // position when the clip last started, or its position while stopped
    private int anchorLoops;        // loops left at that point (LOOP_CONTINUOUSLY: endless)
    private long anchorNanos;
    private long pos;               // results of update(): current position ...
    private int loops;              // ... and loops left
    private int generation;         // bumped whenever the timeline changes; ends stale end watchers

    SilentClip(SilentMixer mixer, AudioFormat format) {
        super(mixer, Clip.class, format);
    }

    private long lastLoopFrame() {
        return loopEnd == -1 ? frameLength - 1 : loopEnd;
    }

    /**
     * Brings pos and loops up to now (lock held). Returns true if a running clip has reached
     * its end; only the end watcher (or an explicit stop/loop) then stops it and sends STOP.
     */
    private boolean update() {
        pos = anchorPos;
        loops = anchorLoops;
        if (!running) {
            return false;
        }
        long n = framesSince(anchorNanos);
        long end = lastLoopFrame();
        if (loops != 0 && pos <= end) {
            long toLoopEnd = end + 1 - pos;
            if (n < toLoopEnd) {
                pos += n;
                return false;
            }
            n -= toLoopEnd;
            pos = loopStart;
            if (loops > 0) {
                loops--;
            }
            long length = end + 1 - loopStart;
            if (loops == LOOP_CONTINUOUSLY) {
                pos = loopStart + n % length;
                return false;
            }
            long passes = Math.min(loops, n / length);
            n -= passes * length;
            loops -= (int) passes;
            if (loops > 0) {
                pos = loopStart + n;
                return false;
            }
        }
        if (n < frameLength - pos) {
            pos += n;
            return false;
        }
        pos = frameLength;
        loops = 0;
        return true;
    }

    /** Frames from the current position until the clip ends; -1 if it loops forever (lock held). */
    private long framesToEnd() {
        long end = lastLoopFrame();
        if (loops == 0 || pos > end) {
            return frameLength - pos;
        }
        if (loops == LOOP_CONTINUOUSLY) {
            return -1;
        }
        return (end + 1 - pos) + (loops - 1) * (end + 1 - loopStart) + (frameLength - loopStart);
    }

    /** Stops the timeline at the current pos/loops (lock held, update() done). */
    private void setStopped() {
        running = false;
        anchorPos = pos;
        anchorLoops = 0; // a stopped clip forgets its loop
        generation++;
        lock.notifyAll();
    }

    /** (Re)starts the timeline from the current pos with the given loop count (lock held). */
    private void setRunning(int loopCount) {
        anchorPos = pos;
        anchorLoops = loopCount;
        anchorNanos = System.nanoTime();
        running = true;
        final int watched = ++generation;
        lock.notifyAll();
        Thread watcher = new Thread("silent-clip") {
            public void run() {
                watchEnd(watched);
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Sleeps until the clip would have played to its end, then stops it and sends STOP. */
    private void watchEnd(int watched) {
        long position;
        synchronized (lock) {
            while (true) {
                if (generation != watched || !running) {
                    return;
                }
                if (update()) {
                    position = pos;
                    setStopped();
                    break;
                }
                long left = framesToEnd();
                try {
                    if (left < 0) {
                        lock.wait();
                    } else {
                        waitFrames(left);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        fire(LineEvent.Type.STOP, position);
    }

    // ---- opening ----

    public void open() {
        throw new IllegalArgumentException("a Clip is opened with its audio data");
    }

    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        mixer.checkFormat(Clip.class, format);
        if (offset < 0 || bufferSize < 0 || offset + bufferSize > data.length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + ", size " + bufferSize);
        }
        // A size that is not a whole number of frames is rounded down here, where Java Sound's
        // Clip.open throws IllegalArgumentException.
        openWith(format, bufferSize / format.getFrameSize());
    }

    public void open(AudioInputStream stream) throws IOException {
        AudioFormat format = stream.getFormat();
        mixer.checkFormat(Clip.class, format);
        byte[] chunk = new byte[64 * 1024];
        long bytes = 0;
        int n;
        while ((n = stream.read(chunk, 0, chunk.length - chunk.length % format.getFrameSize())) != -1) {
            bytes += n;
        }
        openWith(format, bytes / format.getFrameSize());
    }

    private void openWith(AudioFormat format, long frames) {
        synchronized (lock) {
            if (open) {
                throw new IllegalStateException("clip is already open");
            }
            markOpen(format);
            frameLength = frames;
            loopStart = 0;
            loopEnd = -1;
            anchorPos = pos = 0;
            anchorLoops = loops = 0;
        }
        fire(LineEvent.Type.OPEN, 0);
    }

    public void close() {
        boolean wasRunning;
        long position;
        synchronized (lock) {
            if (!open) {
                return;
            }
            wasRunning = running;
            update();
            position = pos;
            generation++;
            markClosed();
        }
        if (wasRunning) {
            fire(LineEvent.Type.STOP, position);
        }
        fire(LineEvent.Type.CLOSE, position);
    }

    // ---- playing ----

    public void start() {
        long position;
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            update();
            setRunning(0);
            position = pos;
        }
        fire(LineEvent.Type.START, position);
    }

    public void loop(int count) {
        if (count < 0 && count != LOOP_CONTINUOUSLY) {
            throw new IllegalArgumentException("bad loop count " + count);
        }
        boolean starting;
        long position;
        synchronized (lock) {
            if (!open) {
                return;
            }
            starting = !running;
            if (update()) {
                setStopped(); // it had just played out: STOP, then START again
                fire(LineEvent.Type.STOP, pos);
                starting = true;
            }
            setRunning(count);
            position = pos;
        }
        if (starting) {
            fire(LineEvent.Type.START, position);
        }
    }

    public void stop() {
        long position;
        synchronized (lock) {
            if (!open || !running) {
                return;
            }
            update(); // if it has just reached its end, the STOP below is that STOP
            position = pos;
            setStopped();
        }
        fire(LineEvent.Type.STOP, position);
    }

    public void drain() {
        synchronized (lock) {
            int started = generation;
            // This returns as soon as the timeline changes (stop, close, loop, or a new position
            // or new loop points while running), not only when the data has played out, where Java
            // Sound's drain blocks until the data is done.
            while (open && running && generation == started) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void flush() {
        // nothing is queued beyond the clip's own data
    }

    public boolean isActive() {
        synchronized (lock) {
            return !update() && running;
        }
    }

    // ---- positions ----

    public int getFrameLength() {
        synchronized (lock) {
            return (int) frameLength;
        }
    }

    public long getMicrosecondLength() {
        synchronized (lock) {
            return (long) (frameLength * 1e6 / format.getFrameRate());
        }
    }

    public void setFramePosition(int frames) {
        synchronized (lock) {
            update();
            pos = Math.max(0, Math.min(frameLength, frames));
            if (running) {
                setRunning(loops);
            } else {
                anchorPos = pos;
            }
        }
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * getFormat().getFrameRate() / 1e6));
    }

    public void setLoopPoints(int start, int end) {
        synchronized (lock) {
            if (start < 0 || start >= frameLength || end < -1 || end >= frameLength
                    || (end != -1 && end < start)) {
                throw new IllegalArgumentException("bad loop points " + start + ", " + end);
            }
            update();
            loopStart = start;
            loopEnd = end;
            if (running) {
                setRunning(loops);
            }
        }
    }

    public long getLongFramePosition() {
        synchronized (lock) {
            update();
            return pos;
        }
    }

    public int getBufferSize() {
        synchronized (lock) {
            return (int) (frameLength * format.getFrameSize());
        }
    }

    public int available() {
        return 0;
    }
}
