/*
 * Decodes an audio source into a WAV file on a worker thread, optionally running each decoded
 * chunk through pitch shifting and then time stretching with factors fixed at construction.
 * Opening and codec setup fill shared AudioTools fields, and chunks are then pulled through
 * AudioTools.decodeChunk until AudioTools.outputEos is set, so no other decode may use those
 * fields at the same time. A header with an estimated size is written first and patched with the
 * real sizes once writing ends. Listeners get progress percentages, and a finished event once the
 * decoder and extractor are released.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.weldalia.ts.AudioStretching;
import com.weldalia.ts.PitchShifting;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Задача запуска для декодирования аудио с использованием TS и PS
 * и сохранения данных в wav-файле
 */
public class WavExportTask implements Runnable {

    public final Context context;
    /**
     * Both factors are fixed for the whole export; unlike in playback, the effects are not reset
     * per chunk.
     */
    public final int stretchFactor;            //коэффициент растяжения
    public final int pitchFactor;              //общий высотный коэффициент
    public final String path;                  // путь на диске или имя в папке ресурсов
    public final File outputFile;              // wav-файл для сохранения
    /**
     * When false, decoded PCM is written unchanged and the effect objects are not called.
     */
    public final boolean useEffects;           // применять ли эффекты TS и PS


    public WavExportTask(int stretchFactor, int pitchFactor, Context context, String sourcePath, File outputFile, boolean useEffects) {
        this.stretchFactor = stretchFactor;
        this.pitchFactor = pitchFactor;
        this.context = context;
        this.path = sourcePath;
        this.outputFile = outputFile;
        this.useEffects = useEffects;
    }

    @Override
    public void run() {

        // запуск декодера
            {

                Log.d("AudioTools", "=================decoderStart");

                AudioTools.extractor = new MediaExtractor();

                // Секция извлечения
                try {

                    // A slash marks a file path; otherwise the string names an asset, read through
                    // its descriptor's offset and length.
                    if (path.contains("/")) {
                        AudioTools.extractor.setDataSource(path);
                    } else {
                        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(path)) {
                            AudioTools.extractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Releases the extractor and ends the run; no output file has been created
                    // yet.
                    exportFailed();
                    return;
                }

                MediaFormat format = AudioTools.extractor.getTrackFormat(0);
                Log.d("AudioTools", format.toString());
                String mime = format.getString(MediaFormat.KEY_MIME);


                // Секция декодирования
                try {

                    // Kept in shared fields because decodeChunk reads them; only track 0 is
                    // decoded.
                    AudioTools.decoder = MediaCodec.createDecoderByType(mime);
                    AudioTools.decoder.configure(format, null, null, 0);

                    AudioTools.decoder.start();

                    AudioTools.inputBuffers = AudioTools.decoder.getInputBuffers();
                    AudioTools.outputBuffers = AudioTools.decoder.getOutputBuffers();

                    AudioTools.extractor.selectTrack(0);


                    // Извлекать информацию из вложенных в медиа данных
                    AudioTools.durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    AudioTools.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    AudioTools.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);


                    // информация о буфере, флаги окончания потока и таймаут
                    AudioTools.bufferInfo = new MediaCodec.BufferInfo();
                    // Both EOS flags are cleared for this run; decodeChunk sets them, and
                    // outputEos ends the write loop below.
                    AudioTools.inputEos = false;
                    AudioTools.outputEos = false;
                    AudioTools.timeoutUs = 1000;
                } catch (IOException e) {
                    e.printStackTrace();
                    exportFailed();
                    return;
                }


            }



        // TS и PS строятся по формату источника, прочитанному выше
        //TS
        AudioStretching audioStretching = new AudioStretching(AudioTools.sampleRate, AudioTools.channelCount, stretchFactor);
        Log.d("AudioTools", "TS input frame length: " + audioStretching.lenInputFrame);
        Log.d("AudioTools", "TS output frame length: " + audioStretching.lenOutputFrame);
        //PS
        PitchShifting pitchShifting = new PitchShifting(AudioTools.sampleRate, AudioTools.channelCount, pitchFactor);
        Log.d("AudioTools", "PS input frame length: " + pitchShifting.lenInputFrame);
        Log.d("AudioTools", "PS output frame length: " + pitchShifting.lenOutputFrame);

        // размер данных для заголовка wav-файла, байт
        long expectedBytes = AudioTools.durationUs * AudioTools.sampleRate / 1000000 * AudioTools.channelCount * 2;

        // Estimated data size is microseconds × rate / 1,000,000 × channels × 2 bytes, e.g. 10 s
        // of 44100 Hz stereo gives 441000 × 2 × 2 = 1764000; it sizes the first header and scales
        // the progress.
        DataOutputStream stream;
        try {
            stream = new DataOutputStream(new FileOutputStream(outputFile));
            // These header sizes are provisional because stretching changes the output length;
            // they are rewritten after the loop.
            AudioTools.writeWavHeader(stream, 1, AudioTools.sampleRate, AudioTools.channelCount, 16, (int) expectedBytes);

            try {
                long bytesDecoded = 0;
                int count_buff = 0;

                // Ends on output EOS or an interrupt; the sleep below sets an interrupt again so
                // this check sees it.
                while (!AudioTools.outputEos && !Thread.currentThread().isInterrupted()) {
                    byte[] pcmBuffer = AudioTools.decodeChunk();

                    // A null or empty result writes nothing, and that pass only sleeps and is
                    // counted.
                    if (pcmBuffer != null && pcmBuffer.length > 0) {

                        // Pitch is shifted first and the shifted bytes are then stretched; each
                        // SetBuffer returns how many bytes GetBuffer fills.
                        if (useEffects) {
                            //PS
                            int shiftedSize = pitchShifting.SetBuffer(pcmBuffer.length, pcmBuffer);
                            byte[] shifted = new byte[shiftedSize];
                            pitchShifting.GetBuffer(shifted);

                            //TS
                            int stretchedSize = audioStretching.SetBuffer(shifted.length, shifted);
                            byte[] stretched = new byte[stretchedSize];
                            audioStretching.GetBuffer(stretched);

                            AudioTools.writeBytes(stream, stretched);

                        } else {
                            AudioTools.writeBytes(stream, pcmBuffer);
                        }


                        // уведомления об отображении линии прокрутки
                        if (AudioTools.listeners != null) {
                            // Progress counts source PCM before effects, so it follows position in
                            // the input, e.g. 882000 of 1764000 bytes gives 50; it is only
                            // accumulated while listeners exist.
                            bytesDecoded += pcmBuffer.length;
                            // прогресс в процентах
                            AudioTools.exportPercent = (int) (100L * bytesDecoded / expectedBytes);
                            AudioTools.dispatchEvent(AudioEvent.DecoderNCToWavFile_isRun);
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        ie.printStackTrace();
                    }

                   // счетчик промежуточных буферов
                   count_buff++;
                   Log.d("AudioTools", "=========== count_buff: " + count_buff);

                // конец цикла дешифровки данных в файл
                }

                // размеры в заголовке по записанным данным: TS меняет длину
                try (RandomAccessFile wav = new RandomAccessFile(outputFile, "rw")) {
                    // The header is taken to be 44 bytes, e.g. a 1,000,044-byte file gives
                    // 1,000,000 data bytes, stored at offset 40 and as 36 + data at offset 4;
                    // RandomAccessFile writes big-endian, so reverseBytes produces the
                    // little-endian order WAV uses.
                    int dataSize = (int) wav.length() - 44;
                    wav.seek(4);
                    wav.writeInt(Integer.reverseBytes(36 + dataSize));
                    wav.seek(40);
                    wav.writeInt(Integer.reverseBytes(dataSize));
                }

                // уведомления об отображении линии прокрутки
                if (AudioTools.listeners != null) {
                    // Set to 100 outright because the estimate can differ from the bytes actually
                    // decoded.
                    AudioTools.exportPercent = 100;
                    AudioTools.dispatchEvent(AudioEvent.DecoderNCToWavFile_isRun);
                }

            } finally {
                // освобождение декодера
                Log.d("AudioTools", "=================decoderRelease");
                // Runs after a completed loop, an interrupt or a write error; the null checks and
                // clearing leave the shared fields empty for the next decode.
                if (AudioTools.decoder != null) {
                    AudioTools.decoder.stop();
                    AudioTools.decoder.release();
                    AudioTools.decoder = null;
                }
                if (AudioTools.extractor != null) {
                    AudioTools.extractor.release();
                    AudioTools.extractor = null;
                }

                AudioTools.closeStream(stream);

                // уведомления об окончании записи
                if (AudioTools.listeners != null) {
                    // Sent after the release, whether the loop completed or threw.
                    AudioTools.dispatchEvent(AudioEvent.DecoderNCToWavFile_isFinished);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Источник не открылся или нет декодера: экстрактор освобождается, кнопка экспорта возвращается. */
    private static void exportFailed() {
        // Called only on the two setup failures in run, where the extractor has just been created
        // and is non-null.
        AudioTools.extractor.release();
        AudioTools.extractor = null;
        if (AudioTools.listeners != null) {
            AudioTools.dispatchEvent(AudioEvent.DecoderPlay_isFinished);
        }
    }
}
