/*
 * Manages the local sounds of a call. At construction it copies six bundled sound resources into
 * the app's files directory and creates a ToneGenerator on the voice-call stream. playTone moves
 * the audio mode to MODE_IN_COMMUNICATION, and on API 31+ it waits for the mode-change callback
 * before it starts the tone. The shared FlagState records which sounds are active. stopTone,
 * releaseTone and release then undo that state in layers, and only release puts back the audio
 * mode seen at construction.
 */
package app.zaldavan;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnModeChangedListener;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sdp.MediaEngine;
import util.Logger;
import util.SdkCompat;

/**
 * The vibrator, ringtone and mediaPlayer fields are never assigned here. release touches ringtone
 * and mediaPlayer only when they are non-null.
 */
public abstract class AbstractSoundManager extends MediaEngine {

    /**
     * In Android's vibration pattern format the first value is the initial delay and the rest
     * alternate between on and off durations in milliseconds.
     */
    protected static final long[] vibrationPattern = {0, 1000, 1000};

    /**
     * One int of independent bits: ringtone, SDT, tone active, busy tone, ringback and hold tone (SST).
     * isEmpty is true only when every bit is clear.
     */
    protected final class FlagState {

        /**
         * The setters only touch bits 0x10000 through 0x200000, one bit per sound. For example,
         * setting ringtone and then SDT gives 0x30000, and clearing the ringtone bit leaves
         * 0x20000, so isEmpty stays false.
         */
        int flags = 0;

        FlagState() {
        }

        boolean isRingbackPlaying() {
            return (flags & 0x100000) != 0;
        }

        boolean isSdtPlaying() {
            return (flags & 0x20000) != 0;
        }

        boolean isRingtonePlaying() {
            return (flags & 0x10000) != 0;
        }

        boolean isBtPlaying() {
            return (flags & 0x80000) != 0;
        }

        /**
         * Bit 0x200000, set while the hold tone (SST) plays: the ringtone of a call coming in then
         * is kept when the local tones are stopped.
         */
        boolean isRingtoneKept() {
            return (flags & 0x200000) != 0;
        }

        boolean isToneActive() {
            return (flags & 0x40000) != 0;
        }

        boolean isEmpty() {
            return 0 == flags;
        }

        /**
         * Each setter ORs its bit in or ANDs it out with the complement and leaves every other bit
         * as it was. Setting the same bit twice changes nothing.
         */
        void setRingbackPlaying(boolean x) {
            if (x) {
                flags = flags | 0x100000;
            } else {
                flags = flags & ~0x100000;
            }
        }

        void setSdtPlaying(boolean x) {
            if (x) {
                flags = flags | 0x20000;
            } else {
                flags = flags & ~0x20000;
            }
        }

        void setRingtonePlaying(boolean x) {
            if (x) {
                flags = flags | 0x10000;
            } else {
                flags = flags & ~0x10000;
            }
        }

        void setBtPlaying(boolean x) {
            if (x) {
                flags = flags | 0x80000;
            } else {
                flags = flags & ~0x80000;
            }
        }

        /**
         * Writes the same bit that isRingtoneKept reads. There is no separate getter named for
         * SST.
         */
        void setSstPlaying(boolean x) {
            if (x) {
                flags = flags | 0x200000;
            } else {
                flags = flags & ~0x200000;
            }
        }

        void setToneActive(boolean x) {
            if (x) {
                flags = flags | 0x40000;
            } else {
                flags = flags & ~0x40000;
            }
        }

        /**
         * Clears every sound bit at once, including the kept-ringtone bit.
         */
        void reset() {
            flags = 0;
        }
    }

    /**
     * Describes one bundled sound. file is null until prepareSoundFile runs, and it stays null
     * when the resource id is not positive, so hasFile is the check to use before playing.
     */
    protected static final class SoundResource {

        /**
         * In soundResources, every entry's id equals its array index.
         */
        int id;
        int resId;
        String fileName;
        File file;
        boolean looping;
        boolean muted;

        private SoundResource(int id, int resId, String fileName, boolean looping, boolean muted) {
            this.id = id;
            this.resId = resId;
            this.fileName = fileName;
            this.looping = looping;
            this.muted = muted;
        }

        File getFile() {
            return file;
        }

        String getFileName() {
            return fileName;
        }

        int getResId() {
            return resId;
        }

        boolean hasFile() {
            return null != file;
        }

        boolean isMuted() {
            return muted;
        }

        boolean isLooping() {
            return looping;
        }

        void setFile(File f) {
            file = f;
        }
    }

    /**
     * The resource ids are read once, when the class is initialised. All six entries loop and none
     * is muted. preloadSounds addresses them by the indices 0 to 5, so the order here must match.
     */
    protected static SoundResource[] soundResources = {new SoundResource(0, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.ringbackResId(), "ringback.wav", true, false), new SoundResource(1, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.onHoldResId(), "onhold.wav", true, false), new SoundResource(2, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.sdt5sResId(), "sdt5s.wav", true, false), new SoundResource(3, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.btResId(), "bt.wav", true, false), new SoundResource(4, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.sstResId(), "sst.wav", true, false), new SoundResource(5, com.altaria.android.ims.call.ImsTypeHolder.SoundFiles.silentResId(), "silent.wav", true, false)};

    // Maps a tone index to the matching ToneGenerator tone type.
    private static final int mapTone(int slMedia) {
        // Indices 0 to 9 map to themselves and the higher indices are permuted. For example,
        // mapTone(10) returns 12, mapTone(15) returns 10 and mapTone(16) returns 25. Any index
        // outside 0 to 28 gives -1, which playTone passes to startTone unchanged.
        switch (slMedia) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 12;
            case 11:
                return 13;
            case 12:
                return 14;
            case 13:
                return 15;
            case 14:
                return 11;
            case 15:
                return 10;
            case 16:
                return 25;
            case 17:
                return 24;
            case 18:
                return 28;
            case 19:
                return 26;
            case 20:
                return 27;
            case 21:
                return 17;
            case 22:
                return 22;
            case 23:
                return 18;
            case 24:
                return 16;
            case 25:
                return 21;
            case 26:
                return 19;
            case 27:
                return 20;
            case 28:
                return 23;
            default:
                return -1;
        }
    }

    /**
     * In RINGER_MODE_VIBRATE this is true whatever the setting says. In RINGER_MODE_NORMAL it
     * needs the vibrate-when-ringing setting to equal 1. Silent mode, or normal mode with a
     * setting of 0, gives false.
     */
    private boolean isVibrateMode() {
        int rm = audioManager.getRingerMode();
        int vm = SdkCompat.getVibrateWhenRinging(context);
        Logger.v("AbstractSoundMgr", "    rmode = [" + rm + "] vset = [" + vm + "]");
        if (rm == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }
        if (rm == AudioManager.RINGER_MODE_NORMAL && vm == 1) {
            return true;
        }
        return false;
    }

    // Copies the raw sound resource into the app's files directory unless an equally sized copy exists.
    private void prepareSoundFile(SoundResource data) {
        int resId = data.getResId();
        // A non-positive id means there is no resource to copy. Clearing the file makes hasFile
        // false for this sound.
        if (resId <= 0) {
            Logger.w("AbstractSoundMgr", "sound file: resId not found. file=[" + data.getFileName() + "]");
            data.setFile(null);
            return;
        }
        File f = new File(context.getFilesDir(), data.getFileName());
        data.setFile(f);
        // Only the sizes are compared. If the bundled resource changes but keeps the same byte
        // length, the old copy stays in place.
        if (f.exists()) {
            long length = context.getResources().openRawResourceFd(resId).getLength();
            if (length == f.length()) {
                Logger.d("AbstractSoundMgr", "skip copying sound file. file=[" + data.getFileName() + "], size=[" + f.length() + "]");
                return;
            }
            Logger.i("AbstractSoundMgr", "sound file is updated. file=[" + data.getFileName() + "], size=[" + length + "]->[" + f.length() + "]");
            f.delete();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        int numBytes = 0;
        try {
            is = context.getResources().openRawResource(data.getResId());
            fos = new FileOutputStream(f);
            byte[] buf = new byte[4096];
            // Copies in chunks of 4096 bytes until read returns 0 or -1, and numBytes keeps the
            // running total. A resource of 10000 bytes is written as 4096, then 4096, then 1808.
            while (true) {
                int n = is.read(buf);
                if (n <= 0) {
                    break;
                }
                fos.write(buf, 0, n);
                numBytes += n;
            }
        } catch (IOException e2) {
            // On an IOException the file field still points at whatever was written before the
            // error.
            Logger.e("AbstractSoundMgr", "failed to load sound file. file=[" + data.getFileName() + "]", e2);
        } finally {
            // This line runs after a failure too, so total then shows only the bytes copied before
            // the error.
            Logger.i("AbstractSoundMgr", "sound file: file copy done. file=[" + data.getFileName() + "], total=[" + numBytes + "]");
            // Errors on close are ignored, so a failed close never reaches the constructor.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                }
            }
        }
    }

    protected Vibrator vibrator;
    protected ToneGenerator toneGenerator;
    protected Context context;
    protected Ringtone ringtone;
    protected MediaPlayer mediaPlayer;
    protected AudioManager audioManager;
    /**
     * Captured once, before any tone changes the mode. stopTone sets MODE_NORMAL instead, and only
     * release restores this value.
     */
    private final int originalMode;
    private final long waitTimeoutMs = 1000;
    /**
     * The executor and modeListener are non-null only from registerModeListener until the callback
     * fires or unregisterModeListener finishes. The listener object also serves as the monitor for
     * wait and notify.
     */
    private ExecutorService executor = null;
    private OnModeChangedListener modeListener = null;
    protected FlagState toneFlags;

    public AbstractSoundManager(Context context) {
        // context must be set before preloadSounds, because the copy reads the files directory and
        // resources through it. The copying runs on the calling thread.
        this.context = context;
        preloadSounds();
        // "audio" is the value of Context.AUDIO_SERVICE.
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.originalMode = this.audioManager.getMode();
        try {
            // Stream 0 is STREAM_VOICE_CALL, at volume 100. If creation fails, toneGenerator stays
            // null and playTone returns without playing.
            this.toneGenerator = new ToneGenerator(0, 100);
            Logger.d("AbstractSoundMgr", "construct toneGen: " + this.toneGenerator.hashCode() + " mode: " + this.originalMode);
        } catch (Exception e) {
            Logger.e("AbstractSoundMgr", "ToneGenerator create failed...", e);
        }
        // Created after the tone generator. Nothing in the constructor calls stopTone, which reads
        // this object.
        this.toneFlags = new FlagState();
    }

    private void preloadSounds() {
        prepareSoundFile(soundResources[0]);
        prepareSoundFile(soundResources[1]);
        prepareSoundFile(soundResources[2]);
        prepareSoundFile(soundResources[3]);
        prepareSoundFile(soundResources[4]);
        prepareSoundFile(soundResources[5]);
    }

    // Listens for the switch to MODE_IN_COMMUNICATION and wakes up the waiting thread.
    private void registerModeListener() {
        // OnModeChangedListener exists only from API 31. On older versions nothing is registered,
        // and unregisterModeListener returns without waiting.
        if (Build.VERSION.SDK_INT >= 31) {
            this.modeListener = new OnModeChangedListener() {
                public void onModeChanged(int mode) {
                    Logger.v("AbstractSoundMgr", "onModeChanged: " + mode);
                    // Runs on the executor thread. On mode 3 it wakes the waiter, removes itself
                    // and clears the field, so unregisterModeListener then finds nothing left to
                    // remove.
                    if (3 == mode && AbstractSoundManager.this.modeListener != null) {
                        synchronized (AbstractSoundManager.this.modeListener) {
                            AbstractSoundManager.this.modeListener.notify();
                            if (AbstractSoundManager.this.modeListener != null && AbstractSoundManager.this.audioManager != null) {
                                AbstractSoundManager.this.audioManager.removeOnModeChangedListener(AbstractSoundManager.this.modeListener);
                            }
                            AbstractSoundManager.this.modeListener = null;
                        }
                    }
                }
            };
            // A new single-thread executor is created each time playTone has to change the mode.
            this.executor = Executors.newSingleThreadExecutor();
            if (this.audioManager != null && this.executor != null && this.modeListener != null) {
                this.audioManager.addOnModeChangedListener(this.executor, this.modeListener);
            }
        }
    }

    // Waits up to one second for the mode change, then detaches the listener and stops the executor.
    private void unregisterModeListener() {
        if (Build.VERSION.SDK_INT >= 31) {
            // The local copy keeps the same monitor object even if the callback clears the field
            // during the wait.
            OnModeChangedListener listener = this.modeListener;
            if (listener != null) {
                synchronized (listener) {
                    try {
                        // Returns early when notify is called, otherwise after one second. An
                        // interrupt is swallowed and handled the same way as a timeout.
                        listener.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    // The field is still set only when the callback never fired, so in that case
                    // the listener is removed here.
                    if (this.modeListener != null && this.audioManager != null) {
                        this.audioManager.removeOnModeChangedListener(this.modeListener);
                    }
                }
            }
            // Shutting down and nulling the executor lets the next registerModeListener start with
            // a fresh one.
            if (this.executor != null && !this.executor.isShutdown()) {
                this.executor.shutdown();
                this.executor = null;
            }
        }
    }

    /**
     * Adds logging around isVibrateMode and returns the same answer.
     */
    protected boolean isVibrationEnabled() {
        Logger.v("AbstractSoundMgr", "isVibrationEnabled");
        boolean ret = isVibrateMode();
        Logger.v("AbstractSoundMgr", "    isVibrateWhenRinging = [" + ret + "]");
        return ret;
    }

    protected synchronized void releaseTone() {
        Logger.d("AbstractSoundMgr", "releaseTone");
        // The null check makes repeat calls only log. After release the generator cannot be
        // rebuilt by this class.
        if (this.toneGenerator != null) {
            // stopTone also resets the audio mode if a tone raised it. Once the field is null,
            // playTone aborts.
            stopTone();
            this.toneGenerator.release();
            Logger.d("AbstractSoundMgr", "release toneGen: " + this.toneGenerator.hashCode());
            this.toneGenerator = null;
        }
    }

    protected synchronized void stopTone() {
        Logger.i("AbstractSoundMgr", "stopTone");
        // With no tone playing this only stops the generator, if there is one, and leaves the mode
        // alone, because the active flag is clear.
        if (this.toneGenerator != null) {
            this.toneGenerator.stopTone();
        }
        if (this.toneFlags.isToneActive()) {
            // Mode 0 is MODE_NORMAL, not originalMode. Only release restores the mode seen at
            // construction.
            this.audioManager.setMode(0);
            this.toneFlags.setToneActive(false);
        }
    }

    @Override
    public synchronized void playTone(int tone) {
        // Stopping first resets the mode to MODE_NORMAL if a tone had been active. So with
        // playTone(1) followed by playTone(2), the second call finds mode 0 and goes through the
        // switch to mode 3 again.
        stopTone();
        if (this.toneGenerator == null) {
            Logger.w("AbstractSoundMgr", "playTone abort: ToneGenerator is null.");
            return;
        }
        Logger.i("AbstractSoundMgr", "current-mode: " + this.audioManager.getMode());
        // The listener is registered before setMode so the change event can be seen.
        // unregisterModeListener then blocks this synchronized method for up to one second.
        if (3 != this.audioManager.getMode()) {
            registerModeListener();
            this.audioManager.setMode(3);
            unregisterModeListener();
        }
        Logger.i("AbstractSoundMgr", "playTone: tone=[" + MediaEngine.DtmfUtils.dtmfName(tone) + "], mode=[" + this.audioManager.getMode() + "]");
        // Receives the mapped value, or -1 for an index outside 0 to 28.
        this.toneGenerator.startTone(mapTone(tone));
        // Setting this flag makes the next stopTone return the mode to MODE_NORMAL.
        this.toneFlags.setToneActive(true);
    }

    @Override
    public synchronized void release() {
        Logger.i("AbstractSoundMgr", "release");
        // Order matters here. Sounds are stopped and the player released first. releaseTone may
        // then set MODE_NORMAL, and the last step overrides that with the mode saved at
        // construction.
        stopLocalTones();
        if (this.ringtone != null) {
            this.ringtone.stop();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        releaseTone();
        if (null != this.audioManager) {
            this.audioManager.setMode(this.originalMode);
        }
    }
}
