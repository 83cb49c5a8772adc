/*
 * Plays call-related tones and ringtones through one shared MediaPlayer, and carries two-way call
 * audio over RTP at 8 kHz with A-law or mu-law coding, where each sample becomes one byte. Each
 * play method first calls stopLocalTones, so only one player is held at a time. A toneFlags bit is
 * set only after its player has started. For call audio, prepareSocket must open the RTP/RTCP
 * socket pair before startMedia runs. startMedia derives frame sizes from the config, starts an
 * RtpSender thread that records, encodes and sends, and registers this object so an RtpReceiver
 * decodes and plays received packets; stopMedia tears all three down.
 */
package app.zaldavan;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import app.codec.ALawDecoder;
import app.codec.ALawEncoder;
import app.codec.MuLawDecoder;
import app.codec.MuLawEncoder;
import app.sdp.CodecNames;
import app.sdp.MediaEngine;
import media.rtp.MediaTransport;
import media.rtp.ReceivedPacket;
import media.rtp.RtpPacket;
import util.Logger;

public class ReferenceSoundManager extends AbstractSoundManager implements MediaTransport.MediaListener {

	/**
	 * Audio mode saved by playRingtone before it switches to ringtone mode; stopRingtone and the
	 * ringtone failure path write it back.
	 */
	private int savedAudioMode;
	/**
	 * Recording thread created by startMedia; stopMedia interrupts it, which ends its loop at the
	 * next per-frame check.
	 */
	private RtpSender senderThread;
	/**
	 * Set by prepareSocket and cleared by stopMedia, so each startMedia after a stopMedia needs a
	 * new prepareSocket or recoverSocket first.
	 */
	private MediaTransport rtpSession;
	/**
	 * Playback side for received packets; onRtpPacket drops packets while this is null, as before
	 * startMedia or after stopMedia.
	 */
	private RtpReceiver receiverTrack;
	/**
	 * Set together in startMedia. frameSamples is both the samples per packet and the payload
	 * bytes, since each sample encodes to one byte. packetSize adds the 12-byte RTP header.
	 */
	private int packetSize;
	/**
	 * Packet time in milliseconds from the media config; it also sets the reordering delay handed
	 * to the transport.
	 */
	private int packetTime;
	private int frameSamples;
	/**
	 * Codec id from the config: 1 selects A-law and 2 mu-law in both RtpSender and RtpReceiver,
	 * and any other value is logged as unsupported and skips encoding and decoding.
	 */
	private int codec;

	public ReferenceSoundManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Uses VibratorManager from API level 31 and the older per-context vibrator service below
	 * that.
	 */
	@SuppressWarnings("deprecation")
	private Vibrator getVibrator() {
		if (Build.VERSION.SDK_INT >= 31) {
			VibratorManager vm = (VibratorManager) context
					.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
			return vm.getDefaultVibrator();
		} else {
			return (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	/**
	 * Ringtone playback goes to the ring stream, so its loudness follows the ring volume that
	 * playRingtone checks.
	 */
	private void applyRingtoneAttributes(MediaPlayer mp) {
		AudioAttributes attrs = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setLegacyStreamType(AudioManager.STREAM_RING).build();
		mp.setAudioAttributes(attrs);
	}

	/**
	 * Local tones use the same voice-call usage and stream as the RTP AudioTrack.
	 */
	private void applyVoiceAttributes(MediaPlayer mp) {
		AudioAttributes attrs = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
		mp.setAudioAttributes(attrs);
	}

	/**
	 * Cancels any running vibration first so repeated calls never stack patterns; vibrates only
	 * when vibration is enabled.
	 */
	private synchronized void startVibration() {
		stopVibration();
		if (isVibrationEnabled()) {
			Logger.info("ReferenceSoundMgr", "Start Vibration");
			vibrator = getVibrator();
			vibratePattern();
		}
	}

	/**
	 * Acts on the player only while the ringtone flag is set; vibration is stopped in every case,
	 * since playRingtone may vibrate without playing any sound.
	 */
	private synchronized void stopRingtone() {
		if (toneFlags.isRingtonePlaying()) {
			Logger.info("ReferenceSoundMgr", "stopRingTone");
			// stop ringtone
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// recover audio mode
			if (audioManager.getMode() == 1) {
				Logger.debug("ReferenceSoundMgr", "revert audiomgr mode. pmode=["
						+ savedAudioMode + "]");
				audioManager.setMode(savedAudioMode);
			} else {
				Logger.warn("ReferenceSoundMgr",
						"TODO: force to revert audiomgr mode. current=["
								+ audioManager.getMode() + "], ringtone=["
								+ 1 + "], pmode=[" + savedAudioMode + "]");
				audioManager.setMode(savedAudioMode);
			}
			toneFlags.setRingtonePlaying(false);
		}
		stopVibration();
	}

	/**
	 * Leaves vibrator null so a repeated call does nothing.
	 */
	private synchronized void stopVibration() {
		if (vibrator != null) {
			Logger.info("ReferenceSoundMgr", "Stop Vibration");
			vibrator.cancel();
			vibrator = null;
		}
	}

	/**
	 * Repeat index 1 makes the waveform loop from the second pattern entry until cancel; vibrator
	 * must already be set, as startVibration does.
	 */
	private void vibratePattern() {
		VibrationEffect ve = VibrationEffect.createWaveform(vibrationPattern,
				1);
		vibrator.vibrate(ve);
	}

	@Override
	public void startMedia(MediaEngine.MediaConfig m) {
		Logger.warn("ReferenceSoundMgr", "startMedia");

		audioManager.setMode(AudioManager.MODE_IN_CALL);
		String model = Build.MODEL;
		if ("SC-02B".equals(model) || "Nexus S".equals(model)) {
			Logger.warn("ReferenceSoundMgr", "Set normal audio mode: " + model);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		InetAddress ip = m.getRemoteAddress();
		int port = m.getRemotePort();
		Logger.debug("ReferenceSoundMgr", "startMedia: remote addr=[" + ip
				+ "], port=[" + port + "]");

		codec = m.getEncoding();
		packetTime = m.getPtime();
		// samples per packet at 8 kHz, plus the 12-byte RTP header
		frameSamples = packetTime * 8000 / 1000;
		packetSize = frameSamples + 12;

		// rtpSession must already exist, opened by prepareSocket, or this throws
		// NullPointerException. RTCP goes to the port after the RTP port.
		rtpSession.setRemoteParty(ip, port, port + 1);
		rtpSession.setListener(this);
		// With ptime 20 this is 1000 / 20 + 1 = 51; a ptime of 0 throws ArithmeticException here,
		// before any thread is started.
		int reorderingDelayMs = (int) (1000L / packetTime) + 1;
		rtpSession.setBufferControl(frameSamples, reorderingDelayMs);

		// start RTP
		senderThread = new RtpSender();
		senderThread.start();
		receiverTrack = new RtpReceiver();
		rtpSession.start();
	}

	@Override
	public void resetState() {
	}

	@Override
	public void setSendMode(int mode) {
	}

	@Override
	public void setRouting(int route) {
	}

	@Override
	public void setListener(MediaEngine.ConfigListener l) {
	}

	@Override
	public void setSrtpOptions(MediaEngine.MediaConfig m) {
	}

	@Override
	public void stopLeadingRtp() {
	}

	@Override
	public void stopLocalHold() {
		Logger.warn("ReferenceSoundMgr", "stopLocalHold");
	}

	/**
	 * Releases the shared player only while the SDT flag is set; a failure in stop or release is
	 * logged and the field is still cleared so the next tone can create a new player.
	 */
	@Override
	public void stopLocalSdt() {
		if (toneFlags.isSdtPlaying()) {
			Logger.info("ReferenceSoundMgr", "stopLocalSDT");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn("ReferenceSoundMgr", "MediaPlayer stop failed ["
							+ e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneFlags.setSdtPlaying(false);
		}
	}

	@Override
	public synchronized void stopLocalTones() {
		Logger.info("ReferenceSoundMgr", "stopLocalTones");

		// While the ringtone is kept, the ringtone and stopTone are left running; the other tones
		// are still stopped. The kept bit is the SST's, so mediaPlayer then holds the SST, which no
		// other stop covers: it is released here, before the next tone takes the field.
		if (!toneFlags.isRingtoneKept()) {
			stopTone();
			stopRingtone();
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		stopRingbackTone();
		stopLocalSdt();
		stopLocalHold();
		stopLocalBt();
		stopVibration();
		toneFlags.reset();
	}

	/**
	 * Interrupts the sender, releases the receiver's track, then removes the listener and stops
	 * the transport; each step is skipped when its field is already null, so a second call does
	 * nothing.
	 */
	@Override
	public void stopMedia() {
		Logger.warn("ReferenceSoundMgr", "stopMedia");

		if (senderThread != null) {
			senderThread.interrupt();
			senderThread = null;
		}
		if (receiverTrack != null) {
			receiverTrack.stopPlayback();
			receiverTrack = null;
		}
		if (rtpSession != null) {
			rtpSession.setListener(null);
			rtpSession.stop();
			rtpSession = null;
		}
	}

	@Override
	public void suspendMedia() {
		Logger.info("ReferenceSoundMgr", "suspending media");

		stopMedia();
	}

	@Override
	public void updateConfig(MediaEngine.MediaConfig m) {
		Logger.warn("ReferenceSoundMgr", "updateMedia");
	}

	/**
	 * Hands each RTP packet from the transport straight to the receiver; RTCP packets are ignored
	 * below.
	 */
	@Override
	public void onRtpPacket(RtpPacket pkt) {
		if (receiverTrack != null) {
			receiverTrack.writePacket(pkt);
		}
	}

	@Override
	public void onRtcpPacket(ReceivedPacket pkt) {
	}

	@Override
	public int getRouting() {
		return 1;
	}

	/**
	 * Same pattern as stopLocalSdt, keyed on the BT flag.
	 */
	public void stopLocalBt() {
		if (toneFlags.isBtPlaying()) {
			Logger.info("ReferenceSoundMgr", "stopLocalBT");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn("ReferenceSoundMgr", "MediaPlayer stop failed ["
							+ e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneFlags.setBtPlaying(false);
		}
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	/**
	 * Same pattern as stopLocalSdt, keyed on the ringback flag.
	 */
	public void stopRingbackTone() {
		if (toneFlags.isRingbackPlaying()) {
			Logger.info("ReferenceSoundMgr", "stopRingbackTone");
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Logger.warn("ReferenceSoundMgr", "MediaPlayer stop failed ["
							+ e.getMessage() + "]", e);
				}
				mediaPlayer = null;
			}
			toneFlags.setRingbackPlaying(false);
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void pauseMedia() {
		Logger.warn("ReferenceSoundMgr", "TODO: pauseMedia is NOT implemented");
	}

	@Override
	public void playLocalBt() {
		Logger.info("ReferenceSoundMgr", "playLocalBT");
		stopLocalTones();
		if (isActive())
			audioManager.setMode(AudioManager.MODE_NORMAL);
		else
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		SoundResource res = soundResources[3];
		try {
			mediaPlayer = new MediaPlayer();
			FileDescriptor fd = new RandomAccessFile(res.getFile(), "r")
					.getFD();
			mediaPlayer.setDataSource(fd);
			mediaPlayer.setLooping(res.isLooping());
			applyVoiceAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Logger.warn("ReferenceSoundMgr", "MediaPlayer failed ["
					+ ex.getMessage() + "]", ex);
			return;
		}
		toneFlags.setBtPlaying(true);
	}

	@Override
	public void playLocalHold() {
		Logger.warn("ReferenceSoundMgr", "playLocalHold");
	}

	@Override
	public void playLocalSdt() {
		Logger.info("ReferenceSoundMgr", "playLocalSDT");
		stopLocalTones();
		if (isActive())
			audioManager.setMode(AudioManager.MODE_NORMAL);
		else
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		SoundResource res = soundResources[2];
		try {
			mediaPlayer = new MediaPlayer();
			FileDescriptor fd = new RandomAccessFile(res.getFile(), "r")
					.getFD();
			mediaPlayer.setDataSource(fd);
			mediaPlayer.setLooping(res.isLooping());
			applyVoiceAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Logger.warn("ReferenceSoundMgr", "MediaPlayer failed ["
					+ ex.getMessage() + "]", ex);
			return;
		}
		toneFlags.setSdtPlaying(true);
	}

	@Override
	public void playLocalSst() {
		Logger.info("ReferenceSoundMgr", "playLocalSST");
		stopLocalTones();
		if (isActive())
			audioManager.setMode(AudioManager.MODE_NORMAL);
		else
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		SoundResource res = soundResources[4];
		try {
			mediaPlayer = new MediaPlayer();
			FileDescriptor fd = new RandomAccessFile(res.getFile(), "r")
					.getFD();
			mediaPlayer.setDataSource(fd);
			mediaPlayer.setLooping(res.isLooping());
			applyVoiceAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Logger.warn("ReferenceSoundMgr", "MediaPlayer failed ["
					+ ex.getMessage() + "]", ex);
			return;
		}
		toneFlags.setSstPlaying(true);
	}

	@Override
	public synchronized boolean playRingtone(String ringTone) {
		Logger.info("ReferenceSoundMgr", "playRingTone uri=[" + ringTone + "]");

		stopLocalTones();

		Uri soundUri;
		try {
			soundUri = Uri.parse(ringTone);
		} catch (Exception ex) {
			soundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		int vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		if (vol > 0) {
			Logger.info("ReferenceSoundMgr", "play ringtone.");
			// Saved here so stopRingtone can restore it once ringing ends.
			savedAudioMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			Logger.debug("ReferenceSoundMgr", "update audiomgr mode. pmode=["
					+ savedAudioMode + "]");
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(context, soundUri);
				applyRingtoneAttributes(mediaPlayer);
				// Looping is always on here, whatever the resource settings; the ringtone runs
				// until stopRingtone.
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();
				toneFlags.setRingtonePlaying(true);
			} catch (Exception ex) {
				Logger.warn("ReferenceSoundMgr",
						"play ringtone exception: " + ex.toString());
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				audioManager.setMode(savedAudioMode);
				return false;
			}
		}
		startVibration();
		return true;
	}

	@Override
	public void playRingbackTone() {
		Logger.info("ReferenceSoundMgr", "playRingbackTone");

		stopLocalTones();
		if (isActive())
			audioManager.setMode(AudioManager.MODE_NORMAL);
		else
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		SoundResource res = soundResources[0];
		try {
			mediaPlayer = new MediaPlayer();
			FileDescriptor fd = new RandomAccessFile(res.getFile(), "r")
					.getFD();
			mediaPlayer.setDataSource(fd);
			mediaPlayer.setLooping(res.isLooping());
			applyVoiceAttributes(mediaPlayer);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Logger.warn("ReferenceSoundMgr", "MediaPlayer start failed ["
					+ ex.getMessage() + "]", ex);
			mediaPlayer = null;
			return;
		}
		toneFlags.setRingbackPlaying(true);
	}

	@Override
	public void reset() {
	}

	@Override
	public void prepareSocket(MediaEngine.MediaParams param) throws IOException {
		Logger.warn("ReferenceSoundMgr", "prepare: port=[" + param.getPort() + "]");
		int port = param.getPort(), port1 = port;

		DatagramSocket socket1, socket2;
		try {
			socket1 = new DatagramSocket(port1);
			socket2 = new DatagramSocket(port1 + 1);
		} catch (Exception ex) {
			String err = "failed to open RTP/RTCP port [" + (port1++) + "/"
					+ port1 + "]";
			Logger.warn("ReferenceSoundMgr", err, ex);
			throw new IOException(err);
		}
		rtpSession = new MediaTransport(socket1, socket2);
	}

	@Override
	public void recoverSocket(MediaEngine.MediaParams param) throws IOException {
		Logger.warn("ReferenceSoundMgr", "recoverSocket");
		prepareSocket(param);
	}

	@Override
	public boolean sendDtmf(char dtmf, int direction) {
		Logger.warn("ReferenceSoundMgr", "sendTone");
		return true;
	}

	@Override
	public boolean startLeadingRtp(InetAddress localAddr, int localRtp, InetAddress remoteAddr, int remoteRtp, int localRtcp, int remoteRtcp) {
		return true;
	}

	/**
	 * A thread to send RTP packet
	 */
	private class RtpSender extends Thread {
		private final AudioRecord recorder;
		private final RtpPacket rtpPacket;
		private final short[] audioBuf;

		RtpSender() {
			int payload;
			int chan = AudioFormat.CHANNEL_IN_MONO;
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			int sampleRate = 8000;
			int minbuf = AudioRecord.getMinBufferSize(sampleRate, chan,
					encoding);
			Logger.debug("RtpSender", "minimum audio buff size=[" + minbuf + "]");

			// Twice the minimum buffer size is requested; each read still takes only frameSamples
			// samples.
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					sampleRate,
					chan,
					encoding,
					minbuf * 2);

			switch (codec) {
			case 1:
				ALawEncoder.init();
				// Static RTP payload types: 8 for A-law and 0 for mu-law; -1 marks an unsupported
				// codec.
				payload = 8;
				break;
			case 2:
				MuLawEncoder.init();
				payload = 0;
				break;
			default:
				Logger.error("RtpSender", "unsupported encoder. codec=["
						+ CodecNames.codecEnumName(codec) + "]");
				payload = -1;
				break;
			}
			// Buffer and packet are allocated once and reused for every frame; the header is set
			// once here, and each loop rewrites only the payload from byte 12.
			audioBuf = new short[frameSamples];
			rtpPacket = new RtpPacket(new byte[packetSize]);
			rtpPacket.setHeader(payload, randomSsrc());
		}

		private long randomSsrc() {
			// Seeded with the current time, so two senders built in the same millisecond get the
			// same SSRC.
			Random rnd = new Random(System.currentTimeMillis());
			return rnd.nextLong();
		}

		@Override
		public void run() {
			// Raises this thread to the platform's urgent-audio priority before recording starts.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			Logger.verbose("RtpSender", "start recording");
			recorder.startRecording();

			try {
				int count = 0;
				// Thread.interrupted clears the flag and is checked once per frame, after each
				// read and send.
				while (!Thread.interrupted()) {
					int iread = recorder.read(audioBuf, 0, frameSamples);
					// A negative count is an error code; any of them ends the loop, and only two
					// are named in the log.
					if (iread < 0) {
						if (iread == AudioRecord.ERROR_INVALID_OPERATION) {
							Logger.warn("RtpSender",
									"got read error. AudioRecord.ERROR_INVALID_OPERATION");
						} else if (iread == AudioRecord.ERROR_BAD_VALUE) {
							Logger.warn("RtpSender",
									"got read error. AudioRecord.ERROR_BAD_VALUE");
						}
						break;
					}
					switch (codec) {
					case 1: {
						// One byte per sample: 160 samples fill payload bytes 12 to 171 of a
						// 172-byte packet.
						ALawEncoder.encode(audioBuf, 0, rtpPacket.getData(),
								12, audioBuf.length);
						break;
					}

					case 2: {
						MuLawEncoder.encode(audioBuf, 0, rtpPacket.getData(),
								12, audioBuf.length);
						break;
					}

					default:
						break;
					}
					try {
						// Send failures are logged and the loop continues; only a read error or an
						// escaping Throwable ends it.
						long seq = rtpSession.sendRtp(rtpPacket, 1);
						if (count % 100 == 0) {
							Logger.verbose("RtpSender", "seq=[" + seq + "], iread=["
									+ iread + "], loop=[" + count + "]");
						}
					} catch (Exception e) {
						Logger.warn("RtpSender",
								"failed to send RTP. iread=[" + iread
										+ "], loop=[" + count + "]", e);
					}
					count++;
				}
			} catch (Throwable ex) {
				Logger.error("RtpSender", "got exception while sending audio", ex);
			}

			Logger.verbose("RtpSender", "stop recording");
			// The recorder is stopped only if still recording, then released whichever way the
			// loop ended.
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();
		}
	}

	/**
	 * Plays received RTP audio through an AudioTrack.
	 */
	private class RtpReceiver {
		private final AudioTrack track;
		private final short[] audioBuf;
		private int count = 0;
		private boolean started;

		RtpReceiver() {
			started = false;
			switch (codec) {
			case 1:
				ALawDecoder.init();
				break;
			case 2:
				MuLawDecoder.init();
				break;
			default:
				Logger.error("RtpReceiver", "unsupported decoder. codec=["
						+ CodecNames.codecEnumName(codec) + "]");
				break;
			}

			int minbuf = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Logger.debug("RtpReceiver", "minimum audio buff size=[" + minbuf + "]");

			track = buildAudioTrack(minbuf);
			track.flush();
			// Twice the minimum buffer size, counted in shorts, caps the samples taken from one
			// packet.
			audioBuf = new short[minbuf * 2];
		}

		/**
		 * Streaming track on the voice-call stream, with the minimum buffer size in bytes.
		 */
		private AudioTrack buildAudioTrack(int minbuf) {
			AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
					.build();
			AudioFormat fmt = new AudioFormat.Builder()
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(8000)
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
			return new AudioTrack.Builder().setAudioAttributes(attrs)
					.setAudioFormat(fmt).setBufferSizeInBytes(minbuf)
					.setTransferMode(AudioTrack.MODE_STREAM).build();
		}

		/**
		 * flush drops queued audio before stop, so playback ends without draining; after release
		 * the track cannot be used again, so stopMedia discards the receiver.
		 */
		public void stopPlayback() {
			track.flush();
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				track.stop();
			}
			track.release();
			started = false;
			Logger.debug("RtpReceiver", "playback done");
		}

		/**
		 * Decodes the RTP payload and writes it into the AudioTrack.
		 */
		public void writePacket(RtpPacket rtpPacket) {
			byte[] buff = rtpPacket.getData();
			// Example: a 172-byte packet at offset 0 gives off 12 and len 160 samples.
			int off = rtpPacket.getOffset() + 12;
			int len = rtpPacket.getLength() - 12;
			// Packets shorter than the header, or whose payload would start past the array, are
			// dropped.
			if (len < 0 || off > buff.length) {
				Logger.warn("RtpReceiver", "invalid RTP payload length=[" + len
						+ "]");
				return;
			}
			// Clamps to the decode buffer and to the bytes left in the array, so a long packet is
			// cut short rather than overrunning either.
			len = Math.min(len, Math.min(audioBuf.length, buff.length - off));
			switch (codec) {
			case 1: {
				ALawDecoder.decode(buff, off, audioBuf, 0, len);
				break;
			}
			case 2: {
				MuLawDecoder.decode(buff, off, audioBuf, 0, len);
				break;
			}
			default:
				break;
			}
			// Playback starts on the first packet, so the track stays idle until audio arrives.
			if (!started) {
				track.play();
				started = true;
			}
			int iwrite = track.write(audioBuf, 0, len);
			if (iwrite < 0) {
				if (iwrite == AudioRecord.ERROR_INVALID_OPERATION) {
					Logger.warn("RtpReceiver",
							"write() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (iwrite == AudioRecord.ERROR_BAD_VALUE) {
					Logger.warn("RtpReceiver",
							"write() returned AudioRecord.ERROR_BAD_VALUE");
				}
			} else {
				// Logs every 100th successful write, as the sender does for sends.
				if (count % 100 == 0) {
					Logger.verbose("RtpReceiver", "track.play: iwrite=[" + iwrite
							+ "], count=[" + count + "]");
				}
			}
			count++;
		}
	}

}
