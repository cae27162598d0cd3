/*
 * Decodes an audio file fully into memory as interleaved 16-bit samples: WAV by walking its
 * chunks, any other format by feeding MediaExtractor's first track through a MediaCodec decoder.
 * create builds instances and sets numFrames once samples and channels are known. The two writers
 * cut a range of samples. writeSegmentToStream takes fractions of the whole and encodes AAC
 * through MediaCodec into MP4 with MediaMuxer. writeSegmentToFile takes 1024-sample frame indices
 * and writes a WAV header followed by the raw samples.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.editor.audio.soundfile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A sound decoded into 16-bit samples, counted in frames of 1024 samples per channel. PCM WAV is
 * read directly; other formats go through the device's decoder (MediaExtractor, MediaCodec). A
 * segment is written as AAC in an MP4 container (MediaCodec, MediaMuxer) or as WAV.
 */
public class SoundFile
{
    /**
     * Used by writeSegmentToFile and, through getSamplesPerFrame, by the editor's seconds-to-frame
     * conversion.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    public int sampleRate;
    public int channels;
    /** Interleaved samples. */
    public short[] samples;
    /** Samples per channel: a frame's fraction of the sound is frame * samples per frame / numFrames. */
    public int numFrames;

    /** Decodes the file. */
    public static SoundFile create(final String path) throws IOException {
        final SoundFile sound = new SoundFile();
        // The extension test ignores case, so "A.WAV" is parsed as WAV too.
        if (path.toLowerCase().endsWith(".wav")) {
            sound.readWav(path);
        }
        else {
            sound.decode(path);
        }
        // Samples per channel, e.g. 88200 interleaved stereo samples give 44100.
        sound.numFrames = sound.samples.length / sound.channels;
        return sound;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /** Length in seconds. */
    public double getSeconds() {
        // 88200 stereo samples at 44100 Hz give 88200 / 2 / 44100 = 1.0 s.
        return (double)this.samples.length / this.channels / this.sampleRate;
    }

    private void readWav(final String path) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            // The whole file is read into memory at once.
            final byte[] all = new byte[(int)in.length()];
            in.readFully(all);
            final ByteBuffer wav = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
            // Both header words must match, or the file is rejected before any chunk is read.
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
                throw new IOException("Not a WAV file: " + path);
            }
            // Chunks start after the 12-byte header; each is an id, a little-endian size, then
            // size bytes.
            int at = 12;
            while (at + 8 <= all.length) {
                final int id = wav.getInt(at);
                final int size = wav.getInt(at + 4);
                if (id == 0x20746d66) {
                    // Only format tag 1 with 16 bits per sample is accepted; channels and rate are
                    // read at fixed offsets in the same chunk.
                    if (wav.getShort(at + 8) != 1 || wav.getShort(at + 22) != 16) {
                        throw new IOException("Not 16-bit PCM: " + path);
                    }
                    this.channels = wav.getShort(at + 10);
                    this.sampleRate = wav.getInt(at + 12);
                }
                else if (id == 0x61746164) {
                    // The count is clamped to the bytes really present, so a declared size past
                    // the end truncates: size 1000 with 600 bytes left gives 300 samples.
                    this.samples = new short[Math.min(size, all.length - at - 8) / 2];
                    ((ByteBuffer)wav.position(at + 8)).asShortBuffer().get(this.samples);
                }
                // Chunks are padded to even length, so an odd size skips one more byte: size 7
                // moves 8 + 7 + 1 = 16.
                at += 8 + size + (size & 1);
            }
            // A file lacking either chunk fails here instead of leaving a half-filled sound.
            if (this.samples == null || this.channels == 0) {
                throw new IOException("No PCM data: " + path);
            }
        }
    }

    private void decode(final String path) throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // Only track 0 is used; its format gives the rate, the channels and the decoder's MIME
        // type.
        final MediaFormat format = extractor.getTrackFormat(0);
        extractor.selectTrack(0);
        this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        final MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                // Waits up to 10000 microseconds; a negative index means none was free, and input
                // is tried again on the next pass.
                final int in = codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    final int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // A negative size marks the end; that buffer is queued empty with the
                    // end-of-stream flag.
                    inputDone = size < 0;
                    codec.queueInputBuffer(in, 0, Math.max(size, 0), extractor.getSampleTime(), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
            }
            final int out = codec.dequeueOutputBuffer(info, 10000);
            // Negative results, such as a timeout or a format change, copy nothing.
            if (out >= 0) {
                final byte[] chunk = new byte[info.size];
                codec.getOutputBuffer(out).get(chunk);
                pcm.write(chunk, 0, chunk.length);
                codec.releaseOutputBuffer(out, false);
                // The loop ends only on the decoder's end-of-stream buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        codec.stop();
        codec.release();
        extractor.release();
        this.samples = new short[pcm.size() / 2];
        // Decoder output is read in native byte order, unlike WAV's little-endian.
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(this.samples);
    }

    /** The segment between the two fractions of the sound, as AAC in MP4; the stream is closed. */
    public void writeSegmentToStream(final FileOutputStream out, final float startFrac, final float endFrac) throws IOException {
        final int frames = this.samples.length / this.channels;
        // Fractions select frames and are multiplied by channels to stay on a frame boundary: 0.25
        // of 44100 stereo frames starts at index 11025 × 2 = 22050.
        final int start = (int)(startFrac * frames) * this.channels;
        final int end = Math.min(frames, (int)(endFrac * frames)) * this.channels;
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, this.channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbit/s per channel, e.g. 128000 for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * this.channels);
        final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        final MediaMuxer muxer = new MediaMuxer(out.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int at = start;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    final int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        final ByteBuffer buffer = codec.getInputBuffer(in).order(ByteOrder.nativeOrder());
                        // Copies as many shorts as fit in the buffer, but no more than remain
                        // before end.
                        final int count = Math.min(end - at, buffer.remaining() / 2);
                        buffer.asShortBuffer().put(this.samples, at, count);
                        // Microseconds from the segment start: 44100 interleaved stereo samples
                        // past start at 44100 Hz give 22050 frames, which is 500000 µs.
                        final long time = (at - start) / this.channels * 1000000L / this.sampleRate;
                        at += count;
                        inputDone = at >= end;
                        codec.queueInputBuffer(in, 0, count * 2, time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                final int out2 = codec.dequeueOutputBuffer(info, 10000);
                // The muxer's track can only be added once the encoder reports its output format,
                // so the muxer starts here, before any sample is written.
                if (out2 == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                else if (out2 >= 0) {
                    // Codec config buffers are left out, as that data comes with the format given
                    // to addTrack; empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out2), info);
                    }
                    codec.releaseOutputBuffer(out2, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            muxer.stop();
        }
        finally {
            codec.release();
            muxer.release();
            out.close();
        }
    }

    /** The frames from startFrame on, as 16-bit PCM WAV. */
    public void writeSegmentToFile(final File file, final int startFrame, final int frameCount) throws IOException {
        // Frame indices become sample indices: frame 10 in stereo starts at 10 × 1024 × 2 = 20480,
        // and both ends are clamped to the sample count.
        final int start = Math.min(this.samples.length, startFrame * SAMPLES_PER_FRAME * this.channels);
        final int end = Math.min(this.samples.length, (startFrame + frameCount) * SAMPLES_PER_FRAME * this.channels);
        // A 44-byte header precedes the data; the RIFF size is 36 plus the data bytes, which is
        // the file length minus its first 8 bytes.
        final ByteBuffer wav = ByteBuffer.allocate(44 + (end - start) * 2).order(ByteOrder.LITTLE_ENDIAN);
        // After the format chunk size of 16 come tag 1, channels, rate, bytes per second (rate ×
        // channels × 2), block align (channels × 2) and 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + (end - start) * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1)
                .putShort((short)this.channels).putInt(this.sampleRate).putInt(this.sampleRate * this.channels * 2)
                .putShort((short)(this.channels * 2)).putShort((short)16).put("data".getBytes()).putInt((end - start) * 2);
        // The short view starts at the buffer's position, 44, so the samples land right after the
        // header in little-endian order.
        wav.asShortBuffer().put(this.samples, start, end - start);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }
}
