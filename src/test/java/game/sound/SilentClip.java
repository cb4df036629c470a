// Test stand-in for a sound device (see SilentMixerProvider): a clip that keeps time by the clock
// and tells its listeners when it starts and when it stops, at the end of its loops or on stop().
package game.sound;

import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SilentClip implements Clip {

    /**
     * Listeners are called in the order they were added, by index, in fire.
     */
    private final Vector listeners = new Vector();
    private AudioFormat format;
    /**
     * Length in frames and in microseconds, both set by open and used to time each run.
     */
    private long frames;
    private long microseconds;
    private long position; // microseconds played before the current run
    /**
     * The wall-clock time in milliseconds when the current run began, or -1 when stopped;
     * isRunning only tests this.
     */
    private long startedAt = -1;
    /**
     * The number of extra plays after the first, or -1 for endless; plain start reuses the last
     * value set by loop, which is 0 at first.
     */
    private int loops;
    private boolean open;
    /**
     * The thread timing the current run; a thread that finds it is no longer this field knows its
     * run was cut short.
     */
    private Thread timer;

    public void open(AudioInputStream stream) throws IOException {
        format = stream.getFormat();
        byte[] buffer = new byte[4096];
        long bytes = 0;
        // The stream is read to the end only to count its bytes; the data is dropped, and a read
        // of 0 or -1 ends the loop.
        for (int n; (n = stream.read(buffer)) > 0;) {
            bytes += n;
        }
        open(format, null, 0, (int) bytes);
    }

    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        this.format = format;
        // Math.max keeps a frame size of 0 or -1 from dividing by zero or giving a negative count.
        // Example: 44,100 bytes of 2-byte frames give 22,050 frames, which at 22,050 Hz is
        // 1,000,000 µs.
        frames = bufferSize / Math.max(1, format.getFrameSize());
        microseconds = (long) (frames * 1000000L / format.getFrameRate());
        open = true;
        fire(LineEvent.Type.OPEN);
    }

    public synchronized void start() {
        // A start while running does nothing, so there is one timer per run.
        if (startedAt >= 0) {
            return;
        }
        startedAt = System.currentTimeMillis();
        fire(LineEvent.Type.START);
        // Example: a length of 2,000,000 µs, loops 1 and a position of 500,000 give (4,000,000 −
        // 500,000) / 1000 = 3500 ms. Endless loops sleep until stop interrupts.
        final long runMillis = loops < 0 ? Long.MAX_VALUE : (microseconds * (loops + 1) - position) / 1000;
        timer = new Thread() {
            public void run() {
                try {
                    Thread.sleep(Math.max(0, runMillis));
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (SilentClip.this) {
                    // If stop or a newer start has replaced the timer, this run is stale and must
                    // neither reset the state nor report STOP.
                    if (timer != this) {
                        return;
                    }
                    // A run that reaches its end resets the position, so the next start plays from
                    // the beginning.
                    position = 0;
                    startedAt = -1;
                    timer = null;
                }
                // STOP is fired after the lock is released, as in stop, so listeners are not
                // called while the clip is locked.
                fire(LineEvent.Type.STOP);
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    public void stop() {
        synchronized (this) {
            if (startedAt < 0) {
                return;
            }
            // The position is saved so that a later start resumes from it; getMicrosecondPosition
            // already reduces it below one length.
            position = getMicrosecondPosition();
            startedAt = -1;
            if (timer != null) {
                // The interrupt makes the sleeping thread return at once; clearing the field also
                // marks it stale.
                timer.interrupt();
                timer = null;
            }
        }
        fire(LineEvent.Type.STOP);
    }

    public void loop(int count) {
        // LOOP_CONTINUOUSLY becomes -1, which start reads as a run with no end.
        loops = count == LOOP_CONTINUOUSLY ? -1 : count;
        start();
    }

    public synchronized long getMicrosecondPosition() {
        // Example: with position 0, a start 1500 ms ago and a length of 1,000,000 µs, the result
        // is 1,500,000 % 1,000,000 = 500,000. A zero length gives 0 instead of a division by zero.
        long now = position + (startedAt < 0 ? 0 : (System.currentTimeMillis() - startedAt) * 1000);
        return microseconds == 0 ? 0 : now % microseconds;
    }

    public synchronized void setMicrosecondPosition(long microsecond) {
        // The position is clamped to 0..length; while running, startedAt restarts so that elapsed
        // time counts from the new position.
        position = Math.max(0, Math.min(microsecond, microseconds));
        if (startedAt >= 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    public void setFramePosition(int frame) {
        setMicrosecondPosition((long) (frame * 1000000L / format.getFrameRate()));
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getLongFramePosition() {
        return (long) (getMicrosecondPosition() * format.getFrameRate() / 1000000L);
    }

    public int getFrameLength() {
        return (int) frames;
    }

    public long getMicrosecondLength() {
        return microseconds;
    }

    public void setLoopPoints(int start, int end) {
    }

    public void drain() {
    }

    public void flush() {
    }

    public synchronized boolean isRunning() {
        return startedAt >= 0;
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        // Frames × frame size gives the opened byte count rounded down to whole frames.
        return (int) (frames * Math.max(1, format.getFrameSize()));
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return AUDIO_LEVEL_SILENT;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(Clip.class, format);
    }

    public void open() {
        open = true;
    }

    public void close() {
        stop();
        open = false;
        fire(LineEvent.Type.CLOSE);
    }

    public boolean isOpen() {
        return open;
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

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }

    private void fire(LineEvent.Type type) {
        // The safe position covers a close on a clip that was never opened with a format, which
        // still fires CLOSE.
        LineEvent event = new LineEvent(this, type, getLongFramePositionSafe());
        for (int i = 0; i < listeners.size(); i++) {
            ((LineListener) listeners.elementAt(i)).update(event);
        }
    }

    private long getLongFramePositionSafe() {
        return format == null ? 0 : getLongFramePosition();
    }

    private static final float AUDIO_LEVEL_SILENT = 0f;
}
