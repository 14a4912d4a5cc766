/*
 * Runs on its own thread to play one audio source. It extracts the first track and decodes it with
 * a codec, then passes each decoded chunk through pitch shifting and after that time stretching,
 * and writes the result to a streaming AudioTrack. State is shared through static fields of
 * AudioTools: speedFactor and pitchPercent are read again for every chunk, so a change takes
 * effect during playback, and playbackPaused halts decoding. The audioTrack, durationUs and
 * seekPosition fields are published for other code. Listeners get the position after each written
 * chunk, and a finished event at the end or when the source fails to open.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.weldalia.ts.AudioStretching;
import com.weldalia.ts.PitchShifting;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Поток для декодирования аудио с выводом в аудиотрек, с обработкой TS и PS
 */

public class PlaybackDecoder implements Runnable{

    /**
     * Either a file path, recognised by containing a slash, or the name of an app asset; run opens
     * it accordingly.
     */
    public final String source;
    public final Context context;

    public PlaybackDecoder(String path, Context context) {
        source = path;
        this.context = context;
    }

    @Override
    public void run() {

        MediaExtractor extractor = new MediaExtractor();
        // секция извлечения
        try {

            if (source.contains("/")) {
                extractor.setDataSource(source);
            } else {
                try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(source)) {
                    // The descriptor's offset and length limit reading to this asset's slice of
                    // the package file; the descriptor is closed when the try block ends.
                    extractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                }
            }

        } catch (IOException e) {
            // источник не открылся: воспроизведение завершается, кнопка возвращается
            e.printStackTrace();
            // Released here because this early return comes before the try whose finally releases
            // the extractor later on.
            extractor.release();
            if (AudioTools.listeners != null) {
                AudioTools.dispatchEvent(AudioEvent.DecoderPlayNC_isFinished);
            }
            return;
        }


        // Only track 0 is used; its format supplies the mime type for the decoder and the
        // duration, rate and channel count read below.
        MediaFormat format = extractor.getTrackFormat(0);
        Log.d("AudioTools", format.toString());
        String mime = format.getString(MediaFormat.KEY_MIME);


        try {
            // секция декодирования
            MediaCodec decoder = MediaCodec.createDecoderByType(mime);
            // No output surface and no crypto, so decoded PCM comes back in the output buffers.
            decoder.configure(format, null, null, 0);
            decoder.start();
            // The arrays are cached; the output array is fetched again when the codec reports
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] codecInputBuffers  = decoder.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

            // The track must be selected before readSampleData is called, or the extractor yields
            // no samples.
            extractor.selectTrack(0);

            // KEY_DURATION is in microseconds, the same unit as seekPosition.
            AudioTools.durationUs = format.getLong(MediaFormat.KEY_DURATION);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.d("AudioTools", "=================decoderMpegWithTS, durationUs: " + AudioTools.durationUs + ", sampleRate: " + sampleRate + ", channels: " + channels);

            //TS
            AudioStretching audioStretching = new AudioStretching(sampleRate, channels, AudioTools.speedFactor);
            Log.d("AudioTools", "TS input frame length: " + audioStretching.lenInputFrame);
            Log.d("AudioTools", "TS output frame length: " + audioStretching.lenOutputFrame);
            //PS
            PitchShifting pitchShifting = new PitchShifting(sampleRate, channels, AudioTools.pitchPercent);
            Log.d("AudioTools", "PS input frame length: " + pitchShifting.lenInputFrame);
            Log.d("AudioTools", "PS output frame length: " + pitchShifting.lenOutputFrame);


            // настройки AudioTrack для моно или стерео
            int channelConfiguration = channels == 1? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

            // The track gets only the minimum buffer size; in stream mode write blocks until the
            // track accepts the bytes, which paces decoding to real-time playback.
            int minSize = AudioTrack.getMinBufferSize( sampleRate, channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT );
            // The track assumes 16-bit PCM; mono sources get a mono layout and every other channel
            // count gets stereo.
            AudioTools.audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfiguration, AudioFormat.ENCODING_PCM_16BIT,
                    minSize, AudioTrack.MODE_STREAM );

            // Playback starts before any data is written. The position computed next is frames
            // played × 1,000,000 / sample rate, e.g. 22050 frames at 44100 Hz give 500000 µs; the
            // long literal keeps the product from overflowing int.
            AudioTools.audioTrack.play();

            // текущая позиция воспроизведения, мкс
            AudioTools.seekPosition = AudioTools.audioTrack.getPlaybackHeadPosition() * 1000000L / AudioTools.audioTrack.getSampleRate();
            Log.v("AudioTools", " audioTrack position, Us = " + AudioTools.seekPosition);
            if (AudioTools.listeners != null) {
                AudioTools.dispatchEvent(AudioEvent.DecoderPlayNC_getTimePosition);
            }


            // Filled by dequeueOutputBuffer with the size and flags of each output chunk.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();


            // основной цикл декодирования
            final long kTimeOutUs = 1000;
            // Input EOS only stops feeding the decoder; output EOS comes later, once buffered data
            // is drained, and ends the loop.
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;


            // An interrupt also ends the loop, including one caught during the sleep below and set
            // again there, and the cleanup after the loop still runs.
            while (!sawOutputEOS && !Thread.currentThread().isInterrupted()) {

                // декодирование выполняется, только пока флаг не установлен
                if (!AudioTools.playbackPaused) {

                    // цикл чтения (распаковка) кадров из источника
                    if (!sawInputEOS) {
                        // Waits at most 1 ms; a negative index means no input buffer is free yet,
                        // and feeding is tried again on the next pass.
                        int inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);

                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                            Log.d("AudioTools", dstBuf + ", " + inputBufIndex + ", " + dstBuf.position());
                            int sampleSize =
                                    extractor.readSampleData(dstBuf, 0 /* offset */);

                            long presentationTimeUs = 0;

                            // A negative size means the extractor has no more samples, so an empty
                            // buffer flagged END_OF_STREAM is queued to let the decoder flush.
                            if (sampleSize < 0) {
                                Log.d("AudioTools", "input EOS.");
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                presentationTimeUs = extractor.getSampleTime();
                            }
                            decoder.queueInputBuffer(
                                    inputBufIndex,
                                    0 /* offset */,
                                    sampleSize,
                                    presentationTimeUs,
                                    sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                            // There is no next sample after EOS, so the extractor is not advanced.
                            if (!sawInputEOS) {
                                extractor.advance();
                            }
                        }
                    } // if (!sawInputEOS)

                    // цикл записи кадров
                    int res = decoder.dequeueOutputBuffer(info, kTimeOutUs);

                    // A non-negative result is an output buffer index; the negative status codes
                    // are handled below, and a timeout falls through to the sleep.
                    if (res >= 0) {
                        ByteBuffer buf = codecOutputBuffers[res];

                        // Copies info.size bytes starting at the buffer's current position; the
                        // position is then restored so the codec's buffer is left as it was.
                        byte[] chunk = new byte[info.size];
                        int pos = buf.position();
                        buf.get(chunk);
                        buf.position(pos);


                        //PS
                        pitchShifting.PitchShiftReset(AudioTools.pitchPercent);
                        // Pitch shifting is reset with the current pitchPercent before each chunk,
                        // so a change applies from the next chunk; SetBuffer returns the byte
                        // count that GetBuffer then fills.
                        int shiftedSize = pitchShifting.SetBuffer(chunk.length, chunk);

                        byte[] shifted = new byte[shiftedSize];
                        pitchShifting.GetBuffer(shifted);

                        //TS
                        audioStretching.AudioStretchReset(AudioTools.speedFactor);
                        // Stretching works on the pitch-shifted bytes and is reset with the
                        // current speedFactor; its output length can differ from its input.
                        int stretchedSize = audioStretching.SetBuffer(shifted.length, shifted);
                        byte[] stretched = new byte[stretchedSize];
                        audioStretching.GetBuffer(stretched);

                        // Blocks in stream mode until the track has room, which keeps decoding in
                        // step with playback.
                        AudioTools.audioTrack.write(stretched, 0, stretched.length );


                        // Returned only after its bytes were copied into chunk; it is not rendered
                        // because there is no surface.
                        decoder.releaseOutputBuffer(res, false);

                        // текущая позиция воспроизведения, мкс
                        AudioTools.seekPosition = AudioTools.audioTrack.getPlaybackHeadPosition() * 1000000L / AudioTools.audioTrack.getSampleRate();
                        Log.v("AudioTools", " audioTrack position, Us = " +  AudioTools.seekPosition);
                        if (AudioTools.listeners != null) {
                            AudioTools.dispatchEvent(AudioEvent.DecoderPlayNC_getTimePosition);
                        }

                        // The EOS flag can arrive on a buffer that still carries data, so it is
                        // checked only after that data has been written.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("AudioTools", "output eos.");
                            sawOutputEOS = true;
                        }

                    } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d("AudioTools", "output buffer changed.");
                        // The old cached array is no longer valid, and indexes from later dequeues
                        // refer to the new array.
                        codecOutputBuffers = decoder.getOutputBuffers();
                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The new format is only logged; the track keeps the rate and channel
                        // layout taken from the extractor's format.
                        MediaFormat outputFormat = decoder.getOutputFormat();

                        Log.d("AudioTools", "output format changed. " + outputFormat);
                    }
                }

                try {
                    // Yields between passes; while paused this sleep is the only work done, so the
                    // pause flag is polled every 5 ms.
                    Thread.sleep(5);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    ie.printStackTrace();
                }

            } // while (!sawOutputEOS)

            Log.d("AudioTools", "=================decoderMpegWithTS: COMPLETED ! ================");

            // Reached after output EOS or an interrupt; the decoder is stopped before it is
            // released.
            decoder.stop();
            decoder.release();

            // обработка окончания воспроизведения
            AudioTools.playbackPaused = false;
            // The pause flag is cleared so the next playback starts unpaused, and the track is
            // stopped, released and removed from shared state.
            if (AudioTools.audioTrack != null) {
                AudioTools.audioTrack.stop();
                AudioTools.audioTrack.release();
                AudioTools.audioTrack = null;
            }
            // The position is reset to zero and sent before the finished event, so listeners see
            // the rewound position first.
            AudioTools.seekPosition = 0;
            Log.v("AudioTools", " audioTrack position = " +  AudioTools.seekPosition);
            if (AudioTools.listeners != null) {
                AudioTools.dispatchEvent(AudioEvent.DecoderPlayNC_getTimePosition);
            }
            if (AudioTools.listeners != null) {
                AudioTools.dispatchEvent(AudioEvent.DecoderPlayNC_isFinished);
            }

            } catch (
        IOException e) {
            // A failure to create the decoder lands here, and the finally still releases the
            // extractor.
            e.printStackTrace();
        } finally {
            extractor.release();
        }


    }
}
