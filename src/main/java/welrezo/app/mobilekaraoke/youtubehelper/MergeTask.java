package welrezo.app.mobilekaraoke.youtubehelper;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.Receiver;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.Edit;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.features.NativeAudioManager;

/**
 * Merges the recorded voice (voiceDirectory + id + ".wav") with its beat (karaokeBeatsDirectory +
 * id + ".mp4") into a new song in recordedSongsDirectory, off the UI thread. The beat's video
 * samples are copied as they are; its audio is decoded and mixed with the voice into one PCM track.
 * While it works "isMerging" is set, and at the end "mergingfile.finish" carries the song's name.
 */
public class MergeTask extends AsyncTask<Void, Void, String> {

    private Activity activity = null;
    private String id = null;
    private String title = null;

    /**
     * The engine has written the voice file on STOP_RECORD before the controller runs this task.
     */
    public MergeTask(Activity activity, NativeAudioManager nativeAudioManager) {
        this.activity = activity;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isMerging", true).commit();
    }

    /**
     * The song is named from the title, with "_2", "_3"... when that name is taken, and is written
     * under another name first, so a failed merge leaves no half song in the list.
     */
    @Override
    protected String doInBackground(Void... params) {
        String baseName = (title != null && !title.equals("")) ? title : id;
        String songName = baseName;
        for (int n = 2; new File(KaraokeUtils.recordedSongsDirectory + songName + ".mp4").exists(); n++) {
            songName = baseName + "_" + n;
        }
        File partFile = new File(KaraokeUtils.recordedSongsDirectory + songName + ".part");
        try {
            new AudioMixer(new File(KaraokeUtils.voiceDirectory + id + ".wav"))
                    .merge(new File(KaraokeUtils.karaokeBeatsDirectory + id + ".mp4"), partFile);
            if (!partFile.renameTo(new File(KaraokeUtils.recordedSongsDirectory + songName + ".mp4"))) {
                throw new IOException("can not rename " + partFile);
            }
            return songName;
        } catch (Exception e) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "merge failed: " + e);
            partFile.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String songName) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isMerging", false).commit();
        if (songName != null) {
            Intent intent = new Intent("mergingfile.finish");
            intent.putExtra("recordedfilename", songName);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Receives the beat's decoded audio frame by frame (planar float in 16-bit scale), adds the
     * voice at the same time, resampled to the beat's rate, and writes the clipped sum.
     */
    private class AudioMixer implements Receiver {
        private MP4Muxer muxer = null;
        private PCMMP4MuxerTrack audioTrack = null; // made on the first frame, when rate and channels are known
        private long position = 0;                  // in decoded frames of the beat
        private long skip = 0, end = Long.MAX_VALUE; // the beat's edit list, in decoded frames
        private long editMediaTime = 0, editDuration = -1, mediaTimescale = 1, movieTimescale = 1;
        private int rate = 0, channels = 0, lastLength = 1024;

        private ByteBuffer voice;                   // the whole WAV file, little endian
        private int voiceStart = 0, voiceCount = 0, voiceStride = 2, voiceRate = 0;

        AudioMixer(File voiceFile) throws IOException {
            readWav(voiceFile);
        }

        void merge(File beatFile, File songFile) throws IOException {
            SeekableByteChannel in = NIOUtils.readableChannel(beatFile);
            SeekableByteChannel out = NIOUtils.writableChannel(songFile);
            try {
                // Raw: the H.264 samples stay as they are stored
                MP4Demuxer demuxer = MP4Demuxer.createRawMP4Demuxer(in);
                AbstractMP4DemuxerTrack video = null, audio = null;
                for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                    if (track.getType() == MP4TrackType.VIDEO && video == null) {
                        video = track;
                    } else if (track.getType() == MP4TrackType.SOUND && audio == null) {
                        audio = track;
                    }
                }
                if (video == null || audio == null) {
                    throw new IOException("the beat needs a video and an audio track");
                }
                muxer = MP4Muxer.createMP4Muxer(out, Brand.MP4);

                MP4MuxerTrack videoTrack = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
                videoTrack.addSampleEntry(video.getSampleEntries()[0]);
                Packet packet;
                while ((packet = video.nextFrame()) != null) {
                    videoTrack.addFrame(packet);
                }

                // The AAC edit list drops the encoder's priming samples and sets the length
                List<Edit> edits = audio.getEdits();
                if (edits != null && edits.size() > 0) {
                    editMediaTime = Math.max(0, edits.get(0).getMediaTime());
                    editDuration = edits.get(0).getDuration();
                }
                mediaTimescale = audio.getTimescale();
                movieTimescale = demuxer.getMovie().getTimescale();
                Decoder decoder = Decoder.create(NIOUtils.toArray(audio.getMeta().getCodecPrivate()));
                while ((packet = audio.nextFrame()) != null) {
                    try {
                        decoder.decodeFrame(NIOUtils.toArray(packet.getData()), this);
                    } catch (RuntimeException e) {
                        // A frame the decoder can not read becomes silence, so the audio keeps
                        // its time with the video
                        if (audioTrack == null || e.getCause() instanceof IOException) {
                            throw e;
                        }
                        List<float[]> silence = new ArrayList<float[]>();
                        for (int c = 0; c < channels; c++) {
                            silence.add(new float[lastLength]);
                        }
                        accept(silence, lastLength, rate);
                    }
                }
                if (audioTrack == null) {
                    throw new IOException("the beat's audio gave no samples");
                }
                muxer.finish();
            } finally {
                in.close();
                out.close();
            }
        }

        @Override
        public void accept(List<float[]> frame, int length, int sampleRate) {
            try {
                if (audioTrack == null) {
                    rate = sampleRate;
                    channels = frame.size();
                    skip = editMediaTime * rate / mediaTimescale;
                    if (editDuration >= 0) {
                        end = skip + editDuration * rate / movieTimescale;
                    }
                    audioTrack = muxer.addPCMAudioTrack(new AudioFormat(rate, 16, channels, true, false));
                }
                lastLength = length;
                ByteBuffer samples = ByteBuffer.allocate(length * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < length; i++, position++) {
                    if (position < skip || position >= end) {
                        continue;
                    }
                    double voiceSample = voiceAt((position - skip) * (double) voiceRate / rate);
                    for (float[] channel : frame) {
                        long sum = Math.round(channel[i] + voiceSample);
                        samples.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum)));
                    }
                }
                samples.flip();
                if (samples.hasRemaining()) {
                    audioTrack.addSamples(samples);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The voice's first channel at a fractional sample index, interpolated; 0 past its end.
         */
        private double voiceAt(double index) {
            int i = (int) index;
            if (i >= voiceCount) {
                return 0;
            }
            double sample = voice.getShort(voiceStart + i * voiceStride);
            if (i + 1 >= voiceCount) {
                return sample;
            }
            return sample + (voice.getShort(voiceStart + (i + 1) * voiceStride) - sample) * (index - i);
        }

        /**
         * Reads a 16-bit PCM RIFF/WAVE file: its rate, block size and data chunk.
         */
        private void readWav(File file) throws IOException {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            voice = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int at = 12; at + 8 <= data.length; ) {
                int chunkId = voice.getInt(at);
                int size = voice.getInt(at + 4);
                if (chunkId == 0x20746d66) { // "fmt "
                    voiceRate = voice.getInt(at + 12);
                    voiceStride = voice.getShort(at + 20);
                } else if (chunkId == 0x61746164) { // "data"
                    voiceStart = at + 8;
                    voiceCount = Math.min(size, data.length - voiceStart) / voiceStride;
                    return;
                }
                at += 8 + size + (size & 1);
            }
            throw new IOException("no data chunk in " + file);
        }
    }
}
