/*
 * Records audio from AudioTools.audioRecord into a temporary raw PCM file while
 * AudioTools.isRecording stays true, then converts that file into a WAV file at wavFile. Capture
 * and conversion are chained through a finally block, so the WAV is written and the temporary file
 * deleted even if the capture loop throws. Listeners get a position event on every pass of the
 * capture loop, and recordedBytes holds the running byte count.
 */
package app.audio;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RawToWavTask implements Runnable {

    /**
     * Also used as the chunk size when the raw file is copied into the WAV.
     */
    public final int bufferSize;           // размер буфера записи
    public final File wavFile;

    public RawToWavTask(int bufferSize, File wavFile) {
        this.bufferSize = bufferSize;
        this.wavFile = wavFile;

    }

    @Override
    public void run() {

        byte[] dataBuffer; // буфер данных записи

        // Записать данные во временный файл RAW и преобразовать его в файл WAV.
        dataBuffer = new byte[bufferSize];

        // Reset before capture so the count covers only this recording.
        AudioTools.recordedBytes = 0;

        try {

            //Создать исходный поток необработанных PCM
            String rawDir = AudioTools.getTempRecordPath();
            FileOutputStream rawStream = new FileOutputStream(rawDir);
            try {
                // Stops when another thread clears isRecording or interrupts this one; the 1 ms
                // sleep below sets an interrupt again so this check sees it.
                while (AudioTools.isRecording && !Thread.currentThread().isInterrupted()) {

                    int bytesRead = AudioTools.audioRecord.read(dataBuffer, 0, bufferSize);

                    // отрицательное значение - код ошибки, данных нет
                    if (bytesRead > 0) {
                        rawStream.write(dataBuffer, 0, bytesRead);
                        AudioTools.recordedBytes += bytesRead;
                    }

                    // уведомления об отображении линии прокрутки
                    if (AudioTools.listeners != null) {
                        AudioTools.dispatchEvent(AudioEvent.AudioRecorder_getTimePosition);
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        ie.printStackTrace();
                    }

                }
            } finally {
                // Closed first so that all captured bytes are on disk before the file size is read
                // for the header.
                rawStream.close();

                // Записать wav-файл из временного файла
                try {
                    FileInputStream inputStream = new FileInputStream(rawDir);
                    DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(wavFile));
                    try {

                        // Header sizes come from the raw file length; format 1 is PCM, and e.g.
                        // 88200 bytes of 16-bit mono at 44100 Hz is one second.
                        long longSizeIn = inputStream.getChannel().size();
                        AudioTools.writeWavHeader(outputStream, 1, AudioTools.recordSampleRate, AudioTools.recordChannels, 16, (int) longSizeIn);

                        int bytesRead;
                        while ((bytesRead = inputStream.read(dataBuffer)) != -1) {

                            // The last read may fill only part of the buffer, so only bytesRead
                            // bytes are copied out.
                            AudioTools.writeBytes(outputStream, Arrays.copyOf(dataBuffer, bytesRead));

                        }

                    } finally {
                        inputStream.close();
                        AudioTools.closeStream(outputStream);
                        //удалить временный файл для записи, чтобы сохранить место на диске

                        File file = new File(rawDir);
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
