// Test stand-in for a sound device: the test machines have none, so the emulator's players could
// not open a line. This mixer offers clips that keep time and report their end, and play nothing.
package game.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // A null Info asks for the default mixer, so this mixer is returned for it too. Any other
        // Info is refused.
        if (info == null || info == SilentMixer.INFO) {
            return new SilentMixer();
        }
        throw new IllegalArgumentException("no such mixer: " + info);
    }
}
