/*
 * Stand-in sound output (not a real device): a Java Sound MixerProvider whose one mixer
 * (SilentMixer) gives SourceDataLine and Clip lines that take audio data and "play" it
 * silently in real time. For machines with no sound device, where MicroEmulator's WAV and
 * MIDI players otherwise cannot open a line. Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider. To make it the default even where
 * the JDK does find a device, run with
 *   -Djavax.sound.sampled.Clip=stubs.sound.SilentMixerProvider
 *   -Djavax.sound.sampled.SourceDataLine=stubs.sound.SilentMixerProvider
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { SilentMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(SilentMixer.INFO)) {
            return SilentMixer.INSTANCE;
        }
        throw new IllegalArgumentException("no such mixer: " + info);
    }
}
