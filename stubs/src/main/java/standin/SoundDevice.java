// Part of the stand-in host: the sound device (no sound card here). A mixer provider whose playback line writes
// what is played as WAV files into the folder named by -Dstandin.speaker, and whose capture line plays back the
// WAV named by -Dstandin.microphone (then silence). Both lines run at the real rate of their format.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundDevice extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("standin sound device", "standin", "speaker and microphone files", "1") { };
    // 16-bit little-endian PCM at any rate and channel count.
    private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
    private static final Line.Info SPEAKER = new DataLine.Info(SourceDataLine.class, ANY);
    private static final Line.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, ANY);

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("no mixer " + info);
        return new Card();
    }

    /** The one card: a speaker line and a microphone line. */
    private static final class Card implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SPEAKER}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {MICROPHONE}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(SPEAKER) || info.matches(MICROPHONE); }
        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            if (info.matches(SPEAKER)) return new Speaker();
            if (info.matches(MICROPHONE)) return new Microphone();
            throw new IllegalArgumentException("unsupported line " + info);
        }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * A real mixer lists its currently open lines here; this card always gives none.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no control " + control); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** A data line whose frames pass at the format's rate while it runs: `passed` frames since it was opened. */
    private abstract static class Device implements DataLine {
        final Line.Info info;
        AudioFormat format = ANY;
        int bufferSize;
        volatile boolean open;
        volatile boolean running;
        long passed;
        private long since;

        Device(Line.Info info) {
            this.info = info;
        }

        /** Frames that have passed by now (capped at limit). */
        synchronized long passed(long limit) {
            long now = System.nanoTime();
            if (running) {
                passed = Math.min(limit, passed + (long) ((now - since) / 1e9 * format.getFrameRate()));
            }
            since = now;
            return passed;
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            // Only 16-bit little-endian PCM with a known rate opens; other encodings are refused
            // even where a sound card would take them.
            if (format.getSampleSizeInBits() != 16 || format.getFrameRate() <= 0 || format.isBigEndian()) {
                throw new LineUnavailableException("only 16-bit little-endian PCM: " + format);
            }
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() / 2 * format.getFrameSize();
            passed = 0;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { open(format.getFrameRate() > 0 ? format : new AudioFormat(16000F, 16, 1, true, false)); }
        @Override public void close() { running = false; open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public void start() { passed(Long.MAX_VALUE); running = true; }
        @Override public void stop() { passed(Long.MAX_VALUE); running = false; }
        @Override public boolean isRunning() { return running; }
        /**
         * Active just follows running, so a started speaker with nothing left to play still
         * reports active, unlike a real line, which is active only while it moves data.
         */
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return info; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no control " + control); }
        /**
         * Listeners are dropped, so code waiting for an OPEN, START, STOP or CLOSE LineEvent from
         * these lines never gets one.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }

        static void pause() {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Playback: written frames are played as time passes; on close what was played is saved as a WAV file. */
    private static final class Speaker extends Device implements SourceDataLine {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        Speaker() {
            super(SPEAKER);
        }

        private long writtenFrames() {
            return written.size() / format.getFrameSize();
        }

        @Override public int write(byte[] b, int off, int len) {
            // A length that is not a whole number of frames is silently cut down to one, where
            // SourceDataLine.write throws IllegalArgumentException.
            len -= len % format.getFrameSize();
            if (!open) return 0;
            written.write(b, off, len);
            // Blocks while more than a buffer's worth waits to be played, as a sound card's line does.
            while (open && (writtenFrames() - passed(writtenFrames())) * format.getFrameSize() > bufferSize) pause();
            return len;
        }

        @Override public void drain() {
            while (open && running && passed(writtenFrames()) < writtenFrames()) pause();
        }

        @Override public synchronized void flush() {
            byte[] played = written.toByteArray();
            written.reset();
            written.write(played, 0, (int) (passed * format.getFrameSize()));
        }

        @Override public int available() { return (int) Math.max(0, bufferSize - (writtenFrames() - passed(writtenFrames())) * format.getFrameSize()); }
        @Override public long getLongFramePosition() { return passed(writtenFrames()); }

        /**
         * Closing also saves what has played so far as the next free speech-N.wav in the speaker
         * folder, which a real line never does; nothing is saved when no frame has played.
         */
        @Override public void close() {
            if (!open) return;
            long frames = passed(writtenFrames());
            super.close();
            if (frames == 0) return;
            try {
                Path folder = Path.of(System.getProperty("standin.speaker", "audio"));
                Files.createDirectories(folder);
                synchronized (SoundDevice.class) {
                    int n = 1;
                    while (Files.exists(folder.resolve("speech-" + n + ".wav"))) n++;
                    File file = folder.resolve("speech-" + n + ".wav").toFile();
                    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(written.toByteArray()), format, frames), AudioFileFormat.Type.WAVE, file);
                    Terminal.print("[audio] " + file + " " + String.format(Locale.ROOT, "%.2f", frames / format.getFrameRate()) + "s");
                }
            } catch (Exception e) {
                Terminal.print("[audio] could not save: " + e);
            }
        }
    }

    /** Capture: the frames of the WAV named by -Dstandin.microphone (read when opened), then silence, as time passes. */
    private static final class Microphone extends Device implements TargetDataLine {
        private byte[] sound = new byte[0];
        private long read;

        Microphone() {
            super(MICROPHONE);
        }

        @Override public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            super.open(format, bufferSize);
            read = 0;
            String name = System.getProperty("standin.microphone");
            if (name == null || name.isBlank()) {
                sound = new byte[0];
                return;
            }
            // Captured audio comes from this file, converted to the opened format, instead of from
            // an input device, and read gives zeros once it runs out.
            try (AudioInputStream file = AudioSystem.getAudioInputStream(new File(name));
                 AudioInputStream in = AudioSystem.getAudioInputStream(format, file)) {
                sound = in.readAllBytes();
            } catch (Exception e) {
                close();
                throw (LineUnavailableException) new LineUnavailableException("microphone file " + name + ": " + e.getMessage()).initCause(e);
            }
        }

        @Override public int read(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            // A length that is not a whole number of frames is cut down to one, where
            // TargetDataLine.read throws IllegalArgumentException.
            len -= len % frameSize;
            // Blocks until len bytes have been captured, or the line stops or closes.
            while (open && running && (passed(Long.MAX_VALUE) - read) * frameSize < len) pause();
            int n = (int) Math.min(len, Math.max(0, (passed(Long.MAX_VALUE) - read) * frameSize));
            for (int i = 0; i < n; i++) {
                long at = read * frameSize + i;
                b[off + i] = at < sound.length ? sound[(int) at] : 0;
            }
            read += n / frameSize;
            return n;
        }

        @Override public void drain() { }
        @Override public synchronized void flush() { read = passed(Long.MAX_VALUE); }
        @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, (passed(Long.MAX_VALUE) - read) * format.getFrameSize()); }
        @Override public long getLongFramePosition() { return read; }
    }
}
