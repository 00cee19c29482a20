// Stand-in for the phone's device: JSR-135 Manager with camera and microphone capture; shadows MicroEmulator's Manager.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Creates players. "capture://video" and "capture://audio" (with optional "?encoding=..&rate=..&bits=..&channels=..")
 * give the stand-in capture player; streams keep MicroEmulator's own playback of wav, basic, mpeg and midi.
 * The device advertises its capture formats through the system properties video.snapshot.encodings,
 * audio.encodings and supports.video.capture / supports.audio.capture, set on the emulator's command line.
 */
public final class Manager {

	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null) {
			return new String[] { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "image/png" };
		}
		if (protocol.equals("capture")) {
			return new String[] { "audio/x-wav", "image/png" };
		}
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		String device = locator;
		String query = "";
		int q = locator.indexOf('?');
		if (q >= 0) {
			device = locator.substring(0, q);
			query = locator.substring(q + 1);
		}
		if (device.equals("capture://video")) {
			return new CapturePlayer(true, query);
		}
		if (device.equals("capture://audio")) {
			return new CapturePlayer(false, query);
		}
		throw new MediaException("Cannot create a player for " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}
}
