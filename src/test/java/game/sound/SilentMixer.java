// Test stand-in for a sound device (see SilentMixerProvider).
package game.sound;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

public class SilentMixer implements Mixer {

    /**
     * One shared instance, because SilentMixerProvider matches it by identity (==). The anonymous
     * subclass is needed because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a sound device that plays nothing", "1") {
    };

    /**
     * The only source line type offered: a clip with no fixed format.
     */
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {CLIP};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        // The clip info is returned only when the request could be served by a clip; otherwise an
        // empty array.
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        // A request matches when its line class is Clip or a supertype of it. For example,
        // Line.class or DataLine.class matches, but SourceDataLine.class does not.
        return info.getLineClass().isAssignableFrom(Clip.class);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("only clips: " + info);
        }
        // Each call returns a new, independent clip, with no limit, matching NOT_SPECIFIED from
        // getMaxLines.
        return new SilentClip();
    }

    public int getMaxLines(Line.Info info) {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }

    public Line[] getSourceLines() {
        // Clips handed out are not tracked, so no open lines are reported.
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronisation");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * The mixer always reports itself open, because open and close do nothing.
     */
    public boolean isOpen() {
        return true;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    /**
     * Listeners are not kept, because the mixer itself fires no events.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
