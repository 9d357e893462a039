/*
 * Runs a WAV recording on the looper it is given, driven by message codes. 1 creates the file
 * named by obj, writes a 44-byte header and starts an AudioRecord. 3 copies one read into the file
 * and queues itself again. 2 stops the recorder, writes the final sizes into the header and
 * broadcasts the stop. The attached flag, which detachListener may clear from another thread, is
 * read and written under the handler's own lock. Messages are expected as 1, then any number of 3,
 * then 2.
 */
package com.melvanex.android.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.melvanex.android.core.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM at 8000 Hz, as SCO carries it, into a WAV file in the public Music
 * directory. 1 starts (obj the file name), 3 reads one chunk and queues the next while the reader
 * is attached, 2 stops and writes the header's sizes.
 */
final class RecordingHandler extends Handler {

    private final Context context;
    /**
     * Created by message 1, then stopped, released and cleared by message 2.
     */
    private AudioRecord recorder;
    /**
     * Open from message 1 to message 2; its length minus the 44 header bytes is the data size.
     */
    private RandomAccessFile file;
    /**
     * Sized to AudioRecord's minimum buffer, so one read copies at most that many bytes.
     */
    private byte[] buffer;
    /**
     * True from the start until detachListener runs; read and written under this handler's lock.
     */
    private boolean attached;

    RecordingHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    /**
     * Stops the reader queueing further chunks; RecCommandReceiver calls it under this handler's
     * lock before it queues the stop.
     */
    final void detachListener() {
        attached = false;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            if (msg.what == 1) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                dir.mkdirs();
                file = new RandomAccessFile(new File(dir, msg.obj.toString()), "rw");
                // Empties any earlier file of that name, so the header goes in at offset 0. In
                // that header the byte rate of 16000 is 8000 samples a second times 2 bytes for
                // one channel, and the block align is 2.
                file.setLength(0);
                // RIFF and data sizes of an empty file; the stop writes the real ones.
                file.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                        .put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0)
                        .array());

                int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                buffer = new byte[size];
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
                recorder.startRecording();
                // Setting attached and queueing the first read under one lock means a
                // detachListener call cannot fall between them.
                synchronized (this) {
                    attached = true;
                    sendEmptyMessage(3);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RecService.ACTION_RECORDING_STARTED));
            } else if (msg.what == 3) {
                // Bytes come in native order, which is little-endian as WAV is; a read may give 0.
                int count = recorder.read(buffer, 0, buffer.length);
                // Negative error codes from read are skipped as well, and the next read is still
                // queued.
                if (count > 0) {
                    file.write(buffer, 0, count);
                }
                // Because attached is checked under the lock, no further 3 is queued once
                // detachListener has run.
                synchronized (this) {
                    if (attached) {
                        sendEmptyMessage(3);
                    }
                }
            } else if (msg.what == 2) {
                // A stop that came before the start ran leaves a chunk queued by the start.
                removeMessages(3);
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }
                if (file != null) {
                    // For 2 seconds of audio, 32000 bytes follow the header, so the RIFF size
                    // written at offset 4 is 36 + 32000 = 32036 and the data size at offset 40 is
                    // 32000.
                    int size = (int) file.length() - 44;
                    file.seek(4);
                    // writeInt writes big-endian, so each size is byte-reversed to keep the header
                    // little-endian.
                    file.writeInt(Integer.reverseBytes(36 + size));
                    file.seek(40);
                    file.writeInt(Integer.reverseBytes(size));
                    file.close();
                    file = null;
                }
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(new Intent(RecService.ACTION_RECORDING_STOPPED));
                // RecCommandReceiver, registered locally by RecService, stops the service.
                manager.sendBroadcast(new Intent("com.melvanex.android.action.ACTION_REC_SUICIDE"));
            }
        } catch (IOException e) {
            // An IOException in any step ends the message here, and any broadcast that step would
            // have sent is not sent.
            CoreUtil.logError();
        }
    }
}
