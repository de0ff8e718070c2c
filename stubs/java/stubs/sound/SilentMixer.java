/*
 * Part of the stand-in sound output (see SilentMixerProvider): a mixer with no device behind it.
 * It gives any number of SilentSourceDataLine and SilentClip lines for linear PCM formats.
 */
package stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class SilentMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs",
            "Stand-in output that plays silently in real time", "1.0") {
    };

    static final SilentMixer INSTANCE = new SilentMixer();

    /** Format of a line opened without one: CD quality. */
    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    private static final int NS = AudioSystem.NOT_SPECIFIED;

    private final Line.Info[] sourceInfos = {
        new DataLine.Info(SourceDataLine.class, formats(), NS, NS),
        new DataLine.Info(Clip.class, formats(), NS, NS),
    };

    private final List openLines = new ArrayList();
    private final List listeners = new ArrayList();
    private boolean open;

    private SilentMixer() {
    }

    /** Linear PCM of any rate and channel count. */
    private static AudioFormat[] formats() {
        List list = new ArrayList();
        int[] sizes = { 8, 16, 24, 32 };
        for (int i = 0; i < sizes.length; i++) {
            for (int big = 0; big < 2; big++) {
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, sizes[i], NS, NS, NS, big == 1));
                list.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, NS, sizes[i], NS, NS, NS, big == 1));
            }
        }
        for (int big = 0; big < 2; big++) {
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, NS, 32, NS, NS, NS, big == 1));
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, NS, 64, NS, NS, NS, big == 1));
        }
        return (AudioFormat[]) list.toArray(new AudioFormat[list.size()]);
    }

    /** Throws IllegalArgumentException unless a line of this class can be opened with this format. */
    void checkFormat(Class lineClass, AudioFormat format) {
        if (format.getFrameSize() <= 0 || format.getFrameRate() <= 0
                || !isLineSupported(new DataLine.Info(lineClass, format))) {
            throw new IllegalArgumentException("unsupported format: " + format);
        }
    }

    synchronized void lineOpened(Line line) {
        openLines.add(line);
    }

    synchronized void lineClosed(Line line) {
        openLines.remove(line);
    }

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return (Line.Info[]) sourceInfos.clone();
    }

    public Line.Info[] getTargetLineInfo() {
        // This stub offers no target (capture) lines at all, so recording always finds nothing
        // here, whereas a mixer backed by a real sound device may offer them.
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        List list = new ArrayList();
        for (int i = 0; i < sourceInfos.length; i++) {
            if (info.matches(sourceInfos[i])) {
                list.add(sourceInfos[i]);
            }
        }
        return (Line.Info[]) list.toArray(new Line.Info[list.size()]);
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return getSourceLineInfo(info).length > 0;
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("line not supported: " + info);
        }
        AudioFormat format = DEFAULT_FORMAT;
        if (info instanceof DataLine.Info) {
            AudioFormat[] asked = ((DataLine.Info) info).getFormats();
            for (int i = 0; i < asked.length; i++) {
                if (asked[i].getFrameSize() > 0 && asked[i].getFrameRate() > 0) {
                    format = asked[i];
                    break;
                }
            }
        }
        Class lineClass = info.getLineClass();
        if (lineClass.isAssignableFrom(SourceDataLine.class)) {
            return new SilentSourceDataLine(this, format);
        }
        return new SilentClip(this, format);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public synchronized Line[] getSourceLines() {
        return (Line[]) openLines.toArray(new Line[openLines.size()]);
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    // The mixer as a line of its own.

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        boolean changed;
        synchronized (this) {
            changed = !open;
            open = true;
        }
        if (changed) {
            SilentLine.post(this, listeners(), LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
        }
    }

    public void close() {
        boolean changed;
        synchronized (this) {
            changed = open;
            open = false;
        }
        if (changed) {
            SilentLine.post(this, listeners(), LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
        }
    }

    public synchronized boolean isOpen() {
        return open || !openLines.isEmpty();
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    public synchronized void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private synchronized LineListener[] listeners() {
        return (LineListener[]) listeners.toArray(new LineListener[listeners.size()]);
    }
}
