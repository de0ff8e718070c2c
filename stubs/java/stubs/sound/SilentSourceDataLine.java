/*
 * Part of the stand-in sound output (see SilentMixerProvider): a SourceDataLine that plays
 * silently in real time. Written frames go into a virtual buffer that empties at the format's
 * frame rate while the line runs; write blocks while the buffer is full, drain waits until
 * the written frames would have played, and the frame position counts the frames played
 * since open. An empty buffer (underrun) pauses the clock until more data comes.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

final class SilentSourceDataLine extends SilentLine implements SourceDataLine {

    // all guarded by lock
    private long bufferFrames;
    private long written;       // frames written since open
    private long played;        // frames played since open, as of the last update()
    private long anchorNanos;   // time at which ...
    private long anchorFrames;  // ... this many frames had been played
    private int interrupts;     // bumped by stop, flush and close to end blocked writes and drains

    SilentSourceDataLine(SilentMixer mixer, AudioFormat format) {
        super(mixer, SourceDataLine.class, format);
    }

    /** Brings 'played' up to now (lock held). */
    private void update() {
        if (!running) {
            return;
        }
        long p = anchorFrames + framesSince(anchorNanos);
        if (p >= written) {
            // buffer ran dry: the clock waits here for more data
            played = written;
            anchorFrames = written;
            anchorNanos = System.nanoTime();
        } else {
            played = p;
        }
    }

    public void open() {
        open(getFormat());
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat format, int bufferSize) {
        mixer.checkFormat(SourceDataLine.class, format);
        synchronized (lock) {
            if (!markOpen(format)) {
                return;
            }
            int frameSize = format.getFrameSize();
            bufferFrames = bufferSize == AudioSystem.NOT_SPECIFIED
                    ? Math.max(1, (long) (format.getFrameRate() / 2)) // half a second
                    : Math.max(1, bufferSize / frameSize);
            written = played = anchorFrames = 0;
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
            update();
            wasRunning = running;
            position = played;
            interrupts++;
            markClosed();
        }
        if (wasRunning) {
            fire(LineEvent.Type.STOP, position);
        }
        fire(LineEvent.Type.CLOSE, position);
    }

    public int write(byte[] b, int off, int len) {
        int frameSize = getFormat().getFrameSize();
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("length " + len + " is not a whole number of frames");
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len + ", array " + b.length);
        }
        long frames = len / frameSize;
        long done = 0;
        synchronized (lock) {
            int started = interrupts;
            while (open && interrupts == started && done < frames) {
                update();
                long room = bufferFrames - (written - played);
                if (room > 0) {
                    long n = Math.min(room, frames - done);
                    written += n;
                    done += n;
                    continue;
                }
                try {
                    if (running) {
                        waitFrames(Math.min(frames - done, Math.max(1, bufferFrames / 4)));
                    } else {
                        lock.wait(); // until start, stop, flush or close
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return (int) (done * frameSize);
    }

    public void drain() {
        synchronized (lock) {
            int started = interrupts;
            while (open && interrupts == started) {
                update();
                if (played >= written) {
                    return;
                }
                try {
                    if (running) {
                        waitFrames(written - played);
                    } else {
                        lock.wait(); // a stopped line drains once started again
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void flush() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            update();
            written = played;
            interrupts++;
            lock.notifyAll();
        }
    }

    public void start() {
        long position;
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            running = true;
            anchorNanos = System.nanoTime();
            anchorFrames = played;
            position = played;
            lock.notifyAll();
        }
        fire(LineEvent.Type.START, position);
    }

    public void stop() {
        long position;
        synchronized (lock) {
            if (!open || !running) {
                return;
            }
            update();
            running = false;
            position = played;
            interrupts++;
            lock.notifyAll();
        }
        fire(LineEvent.Type.STOP, position);
    }

    public boolean isActive() {
        synchronized (lock) {
            update();
            return running && played < written;
        }
    }

    public int getBufferSize() {
        synchronized (lock) {
            return (int) (bufferFrames * format.getFrameSize());
        }
    }

    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            update();
            return (int) ((bufferFrames - (written - played)) * format.getFrameSize());
        }
    }

    public long getLongFramePosition() {
        synchronized (lock) {
            update();
            return played;
        }
    }
}
