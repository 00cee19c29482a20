/*
 * Records the microphone into in-memory byte arrays, plays the latest of them or sound data from
 * the server, and builds the page that drives both. A recording is live while recorder,
 * recordControl and recordStream are all set; closeRecorder clears them together. Pausing playback
 * closes the player and keeps its position in pausedAt with playPaused set, so resuming is a fresh
 * seek. Every public method is synchronized, which also orders the timer thread's call to stop
 * against key-driven calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

import ru.belrivex.mobile.MainCanvas;

/**
 * Sound recorder and player (Belrivex.sounds): records the microphone through JSR-135 capture
 * into WAV recordings, plays them and the sounds the server sends (21), and builds the recorder
 * page whose items run local commands 14-20 and 23.
 */
public final class SoundRecorder {
	/** Content types of the server's sound types (21). */
	private static final String[] TYPES = { "audio/x-wav", "audio/midi", "audio/mpeg", "audio/amr", "audio/basic" };

	/**
	 * Each element is the byte[] of one finished recording; its index is the id used by getData
	 * and the send command. Elements are only appended here.
	 */
	private final Vector recordings = new Vector();
	private Player recorder;
	private RecordControl recordControl;
	private ByteArrayOutputStream recordStream;
	private Timer recordTimer;
	private boolean recordPaused;
	private Player player;
	/**
	 * True while playback is paused; the player itself is already closed then, so player is null.
	 */
	private boolean playPaused;
	/**
	 * Position in ms at the moment of pausing, handed to seek on resume.
	 */
	private int pausedAt;
	/**
	 * Level 0-100, applied to each player created in start and to the current one by setVolume.
	 */
	private int volume = 75;
	private String status = "";

	/**
	 * Starts recording from "capture://audio" with the chosen encoding parameters (e.g.
	 * "encoding=pcm&rate=8000"); recording stops by itself after maxTime ms.
	 */
	public final synchronized void record(String option, long maxTime) {
		// Stopping first commits and keeps any recording in progress, or closes playback, before a
		// new capture is opened.
		this.stop();
		try {
			this.recorder = Manager.createPlayer(option != null && option.length() > 0 ? "capture://audio?" + option : "capture://audio");
			this.recorder.realize();
			this.recordControl = (RecordControl) this.recorder.getControl("RecordControl");
			this.recordStream = new ByteArrayOutputStream();
			// The record stream is set before startRecord so the captured data has somewhere to
			// go.
			this.recordControl.setRecordStream(this.recordStream);
			this.recordControl.startRecord();
			this.recorder.start();
			this.recordPaused = false;
			this.recordTimer = new Timer();
			// The timer runs on its own thread; closeRecorder cancels it, so it cannot fire after
			// a manual stop.
			this.recordTimer.schedule(new TimerTask() {
				public void run() {
					SoundRecorder.this.stop();
				}
			}, maxTime);
			this.status = "Идёт запись";
		} catch (Exception e) {
			// Clears the half-built state, so recorder is null again and the page offers the
			// format choice.
			this.closeRecorder();
			this.status = "Запись невозможна: " + e.getMessage();
			Log.write("record: " + e.toString());
		}
	}

	/** Ends the recording (keeping it) or the playback. */
	public final synchronized void stop() {
		if (this.recorder != null) {
			try {
				// commit finishes writing into recordStream; only after it does toByteArray hold
				// the whole recording. If it throws, nothing is added, but the recorder is still
				// closed.
				this.recordControl.commit();
				this.recordings.addElement(this.recordStream.toByteArray());
				this.status = "Запись сохранена";
			} catch (Exception e) {
				this.status = "Ошибка записи: " + e.getMessage();
				Log.write("record stop: " + e.toString());
			}
			this.closeRecorder();
		} else if (this.player != null || this.playPaused) {
			this.closePlayer();
			this.playPaused = false;
			this.status = "Остановлено";
		}
	}

	/** Pauses or resumes the recording, or the playback. */
	public final synchronized void pause() {
		try {
			if (this.recorder != null) {
				if (this.recordPaused) {
					this.recorder.start();
				} else {
					// Stopping the capture player pauses the recording; start resumes it into the
					// same stream.
					this.recorder.stop();
				}
				this.recordPaused = !this.recordPaused;
				this.status = this.recordPaused ? "Запись на паузе" : "Идёт запись";
			} else if (this.playPaused) {
				// The paused player was closed, so resuming builds a new one at the saved
				// position.
				this.seek(this.pausedAt);
			} else if (this.player != null) {
				// getMediaTime is in microseconds: 2,500,000 gives 2500 ms, which start multiplies
				// back by 1000.
				this.pausedAt = (int) (this.player.getMediaTime() / 1000L);
				this.closePlayer();
				this.playPaused = true;
				this.status = "Пауза";
			}
		} catch (Exception e) {
			Log.write("pause: " + e.toString());
		}
	}

	/** Plays the latest recording from position ms. */
	public final synchronized void seek(int position) {
		if (this.recordings.size() == 0) {
			return;
		}
		this.closePlayer();
		this.playPaused = false;
		try {
			this.player = this.start((byte[]) this.recordings.lastElement(), "audio/x-wav", position);
			this.status = "Воспроизведение";
		} catch (Exception e) {
			this.status = "Воспроизведение невозможно: " + e.getMessage();
			Log.write("play: " + e.toString());
		}
	}

	public final synchronized void setVolume(int level) {
		// Clamped: 110 becomes 100 and -10 becomes 0, so pressing Louder at 100 leaves the level
		// at 100.
		this.volume = Math.max(0, Math.min(100, level));
		if (this.player != null) {
			VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(this.volume);
			}
		}
	}

	/** A sound sent by the server (21). */
	public final synchronized void play(byte[] data, short type) {
		this.closePlayer();
		this.playPaused = false;
		try {
			// A type outside 0-4 falls back to the first content type.
			this.player = this.start(data, TYPES[type >= 0 && type < TYPES.length ? type : 0], 0);
		} catch (Exception e) {
			Log.write("play " + type + ": " + e.toString());
		}
	}

	/** The recording with this id (its index), or null. */
	public final synchronized byte[] getData(int id) {
		if (id >= 0 && id < this.recordings.size()) {
			return (byte[]) this.recordings.elementAt(id);
		}
		return null;
	}

	/**
	 * The recorder page: state, format choice (id 1, read by local 14) and the items for the
	 * commands that apply now. replace sets replacesTop, so it takes the place of the
	 * recorder page already shown.
	 */
	public final synchronized Page getPage(boolean replace) {
		Page page = new Page(MainCanvas.emptyScene, "Диктофон");
		page.replacesTop = replace;
		if (this.status.length() > 0) {
			page.addComponent(new ImageComponent(this.status));
		}
		if (this.recorder != null) {
			// The third byte is the local command: 17 pauses or resumes, 15 stops.
			page.addComponent(new LabelItem(this.recordPaused ? "Продолжить запись" : "Пауза", new byte[] { 1, 0, 17 }));
			page.addComponent(new LabelItem("Остановить запись", new byte[] { 1, 0, 15 }));
		} else {
			String encodings = System.getProperty("audio.encodings");
			TableComponent format = new TableComponent("Формат записи", null, 0, encodings != null ? GraphicsHelper.split(encodings, " ") : new String[] { "" });
			format.id = 1;
			page.addComponent(format);
			page.addComponent(new LabelItem("Записать", new byte[] { 1, 0, 14 }));
		}
		if (this.recordings.size() > 0) {
			int id = this.recordings.size() - 1;
			page.addComponent(new ImageComponent("Запись " + (id + 1) + ": " + ((byte[]) this.recordings.elementAt(id)).length + " байт"));
			// Position 0 as four big-endian bytes, so command 16 plays from the start.
			page.addComponent(new LabelItem("Прослушать", new byte[] { 1, 0, 16, 0, 0, 0, 0 }));
			if (this.player != null || this.playPaused) {
				page.addComponent(new LabelItem(this.playPaused ? "Продолжить" : "Пауза", new byte[] { 1, 0, 17 }));
				page.addComponent(new LabelItem("Стоп", new byte[] { 1, 0, 15 }));
			}
			// The id as four big-endian bytes: id 1 gives 0, 0, 0, 1.
			page.addComponent(new LabelItem("Отправить", new byte[] { 1, 0, 20, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id }));
		}
		page.addComponent(new ImageComponent("Громкость: " + this.volume + "%"));
		// The target is computed from the current level; setVolume does the clamping.
		page.addComponent(new LabelItem("Громче", volumeCommand(this.volume + 10)));
		page.addComponent(new LabelItem("Тише", volumeCommand(this.volume - 10)));
		page.addComponent(new LabelItem("Обновить", new byte[] { 1, 0, 19 }));
		return page;
	}

	private static byte[] volumeCommand(int level) {
		// Big-endian, as in the send command: -10 gives 255, 255, 255, 246.
		return new byte[] { 1, 0, 23, (byte) (level >> 24), (byte) (level >> 16), (byte) (level >> 8), (byte) level };
	}

	/**
	 * realize and prefetch come before setMediaTime; the volume is set before start so the first
	 * sound is already at the chosen level.
	 */
	private Player start(byte[] data, String type, int position) throws Exception {
		Player started = Manager.createPlayer(new ByteArrayInputStream(data), type);
		started.realize();
		started.prefetch();
		if (position > 0) {
			started.setMediaTime(position * 1000L);
		}
		VolumeControl control = (VolumeControl) started.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(this.volume);
		}
		started.start();
		return started;
	}

	private void closeRecorder() {
		if (this.recordTimer != null) {
			this.recordTimer.cancel();
			this.recordTimer = null;
		}
		// All three fields are nulled together, so a null recorder means no recording anywhere
		// else.
		if (this.recorder != null) {
			this.recorder.close();
		}
		this.recorder = null;
		this.recordControl = null;
		this.recordStream = null;
	}

	private void closePlayer() {
		if (this.player != null) {
			try {
				// A failed stop is ignored so that close always runs.
				this.player.stop();
			} catch (Exception e) {
			}
			this.player.close();
			this.player = null;
		}
	}
}
