package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.Phone;

/**
 * The sound recorder on the microphone stand-in. Playback goes to MicroEmulator's own player, which
 * needs an audio line: where the machine has none, MicroEmulator's player refuses at the line, after
 * it has decoded the sound, and these tests accept that refusal (and only that one).
 */
public class RecorderTest {
	private static final String NO_LINE = "No line matching interface Clip";
	/** Whether this machine has an audio line to play on. */
	private static final boolean AUDIO = AudioSystem.isLineSupported(new Line.Info(Clip.class));

	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	private static String texts() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < page().components.size(); i++) {
			b.append(((Component) page().components.elementAt(i)).text).append('|');
		}
		return b.toString();
	}

	@Test
	public void recordingIsMadeControlledPlayedAndUploaded() throws Exception {
		local(18);
		waitFor("the recorder page", () -> texts().contains("Записать|"));
		local(14);
		waitFor("recording", () -> texts().startsWith("Идёт запись|Пауза|Остановить запись|"));
		Thread.sleep(300);
		local(17);
		waitFor("paused", () -> texts().startsWith("Запись на паузе|Продолжить запись|"));
		Thread.sleep(700);
		local(17);
		waitFor("recording again", () -> texts().startsWith("Идёт запись|"));
		Thread.sleep(300);
		local(15);
		waitFor("the recording", () -> texts().contains("Запись 1: "));
		byte[] sound = Belrivex.sounds.getData(0);
		// 8000 samples of 2 bytes a second; about 0.6 s recorded, the paused 0.7 s not
		assertTrue(sound.length + " bytes", sound.length > 6000 && sound.length < 16000);
		assertEquals("RIFF", new String(sound, 0, 4, "US-ASCII"));
		// "listen" on the page: local 16 at 0 ms
		NetworkReader.onPacket(new byte[] { 1, 0, 16, 0, 0, 0, 0 });
		waitFor("playback", () -> AUDIO ? texts().startsWith("Воспроизведение|") : texts().contains(NO_LINE));
		NetworkReader.onPacket(new byte[] { 1, 0, 20, 0, 0, 0, 0 });
		waitFor("the upload in the server's uploads/", () -> CameraTest.uploaded(sound));
	}

	@Test
	public void soundFromTheServerPlays() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			// the start page's "21: sound" link: asks the server stand-in for 21 with sounds/beep.wav
			ask("21|0|sounds/beep.wav");
			waitFor("the server's 21", () -> log.toString("UTF-8").contains("<< 6000"));
			waitFor("the sound", () -> AUDIO || log.toString("UTF-8").contains("play 0: "));
			Thread.sleep(300);
		} finally {
			System.setOut(out);
			System.out.print(log.toString("UTF-8"));
		}
		String text = log.toString("UTF-8");
		// without a line, MicroEmulator's player refuses only after decoding the WAV the server sent
		assertTrue(text, AUDIO ? text.indexOf("play 0: ") < 0 : text.contains("play 0: java.lang.IllegalArgumentException: " + NO_LINE));
	}
}
