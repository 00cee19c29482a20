/*
 * Runs a background reader that pulls framed messages off the shared input stream and turns each
 * one into screen, sound, file or chat updates. Each frame is a short type, an int length and that
 * many bytes; run reads it in 1 KB chunks while drawing progress, decodes it with PayloadCodec and
 * hands it to dispatch. onPacket takes action bytes built on the device and either queues them for
 * the server or runs them through handleLocalCommand. The page builders give components fixed ids
 * and positions, and the local commands read those same ids and positions back. A login only works
 * in order: local command 95 or 99 sets Belrivex.guestLogin before sending packet 77, and
 * handleInit reads the reply according to that flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Each instance is both the reader thread's body and the command listener for the text box opened
 * by local command 515, which commandAction answers with packet 5802.
 */
public final class NetworkReader implements Runnable, CommandListener {
	/**
	 * Loop flag for run; once it becomes false the loop ends, closes the input and stops the
	 * watcher.
	 */
	public static volatile boolean running = true;
	/**
	 * Stream that run reads frames from; while it is null the loop only sleeps, and closeInput
	 * sets it back to null.
	 */
	public static DataInputStream input;
	private ConnectionWatcher watcher;
	/**
	 * Set by the constructor and used as the listener of the text box in local command 515.
	 */
	private static NetworkReader instance = null;
	/**
	 * Percentage of the current frame or file bundle received so far, reset to 0 at the start of
	 * every frame.
	 */
	private static int progress = 0;
	/**
	 * Counts pages from type 66 since the last fresh init or login; only a value of 0 lets type 66
	 * request the contact list.
	 */
	private static int bookCount = 0;
	/**
	 * Type of the frame being read; it goes back to 0 only after dispatch returns normally.
	 */
	private static short messageType = 0;
	/**
	 * Text from the init reply, shown on the Progress screen after a successful init or as a
	 * message after a failed one.
	 */
	private static String userName;

	static {
		new Vector();
	}
	
	/**
	 * Registering the instance and creating the watcher happen before the thread starts, so run
	 * can always reach this.watcher when it finishes.
	 */
	public NetworkReader() {
		instance = this;
		this.watcher = new ConnectionWatcher(this);
		Thread thread;
		(thread = new Thread(this)).start();
	}
	
	/**
	 * Returns the last value stored by run or by the file-bundle handler, from 0 to 100.
	 */
	public static int getProgress() {
		return progress;
	}
	
	/**
	 * If close throws, the exception is dropped and input keeps its old value, because the null
	 * assignment comes after close.
	 */
	public static void closeInput() {
		if(input != null) {
			try {
				input.close();
				input = null;
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Non-zero while a frame is being read or dispatched.
	 */
	public static short getMessageType() {
		return messageType;
	}
	
	@Override
	public final void run() {
		int retry;
		// Each pass reads at most one frame and then sleeps 200 ms, so frames are handled at no
		// more than about five per second.
		while(running) {
			// Frames are not read while no stream is set or while PacketSender has a reconnect
			// pending.
			if(input != null && !PacketSender.needReconnect) {
				// Snapshot the retry counter before reading. The failure handler below flags a
				// reconnect only if Config.retryCount is still this value, so it does not start a
				// second reconnect when one has already begun.
				retry = Config.retryCount;
				try {
					// Frame header: a short message type followed by an int payload length.
					messageType = input.readShort();
					(new StringBuffer()).append(">> ").append(messageType).toString();
					progress = 0;
					int length = input.readInt();
					// The length is checked against the heap size before allocating; for example
					// -1, or 10 MB on a 2 MB heap, throws here and takes the reconnect path below.
					if(length < 0 || length > Runtime.getRuntime().totalMemory()) {
						throw new IOException("Invalid packet length: " + length);
					}
					// The buffer is filled in place; received is both the write offset and the
					// count of bytes read so far.
					byte[] data = new byte[length];
					// Shown total in kilobytes, never below 1; a 3000-byte frame gives 3000 / 1024
					// = 2, and a 500-byte frame gives 1 instead of 0.
					int totalKb = length / 1024 == 0 ? 1 : length / 1024;
					for(int received = 0; received < length; ) {
						// At most 1024 bytes are requested per read, with a smaller final chunk;
						// for 3000 bytes the requests are 1024, 1024 and 952 if every read fills
						// its request.
						int chunk = 1024;
						if(length - received < 1024) {
							chunk = length - received;
						}
						// read may return fewer bytes than asked, so received moves forward by the
						// actual count; -1 means the stream ended in the middle of a frame.
						int count = input.read(data, received, chunk);
						if(count < 0) {
							throw new EOFException();
						}
						received += count;
						// Type 100 frames are read without touching the progress display.
						if(messageType != 100) {
							// Percent of the frame received, for example 1536 of 3000 bytes gives
							// 51.
							BaseScreen.setHighlight(progress = received * 100 / length);
							BaseScreen.setStatus((new StringBuffer()).append(received / 1024).append("/").append(totalKb).append(Strings.get(Strings.KB_SUFFIX)).toString());
							Progress.update(progress);
							BaseScreen.needsRedraw = true;
							MainCanvas.instance.repaint();
						}
					}
					// The highlight is set to 100 once the whole payload is in, for every type.
					BaseScreen.setHighlight(100);
					// An empty payload skips decoding and reaches dispatch as a zero-length array.
					if(length > 0) {
						data = PayloadCodec.decode(data);
					}
					// dispatch runs on this reader thread, so a slow handler such as page parsing
					// or the file bundle holds up reading the next frame.
					dispatch(messageType, data);
					messageType = 0;
				} catch (EOFException ignored) {
					// The stream ending is handled apart from other errors: the connection is
					// marked down and the input closed, but needReconnect is left as it was, so
					// the loop idles until input is set again.
					BrowserScreen.reset();
					PacketSender.connected = false;
					closeInput();
				} catch (Exception ex) {
					// Any other failure flags a reconnect under PacketSender.lock, but only if the
					// retry counter has not moved since this frame started.
					BrowserScreen.reset();
					ex.printStackTrace();
					// The lock is shared with PacketSender, so the counter check and both flag
					// changes happen as one step from its point of view.
					synchronized (PacketSender.lock) {
						if(retry == Config.retryCount) {
							PacketSender.needReconnect = true;
							PacketSender.connected = false;
						}
					}
				}
			}
			// The sleep also runs when there is no input, which makes the idle loop a 200 ms poll.
			try {
				Thread.sleep(200L);
			} catch (InterruptedException ignored) {
			}
		}
		// Reached only after running becomes false.
		closeInput();
		this.watcher.stop();
	}
	
	/**
	 * Parses the reply to login packet 77 in this order: status byte, a UTF text, then on success
	 * the sequence, the timeout, a time zone name and, for guest logins, an account number and
	 * password.
	 */
	private static void handleInit(DataInputStream stream) throws IOException {
		// A status above 0 means success; 0 or a negative value takes the failure branch at the
		// end.
		byte status = stream.readByte();
		userName = stream.readUTF();
		if(status > 0) {
			// the server's int that PacketSender puts in every frame header
			Config.sequence = stream.readInt();
			Config.timeout = stream.readInt();
			// A bad or missing time zone is swallowed so that the rest of the init still runs.
			try {
				Config.timeZone = stream.readUTF();
				MainCanvas.instance.calendar.setTimeZone(TimeZone.getTimeZone(Config.timeZone));
			} catch (Exception ignored) {
			}
			// The two guest account fields are present only while Belrivex.guestLogin is set. Reading them in
			// any other state would shift every later field.
			if(Belrivex.guestLogin) {
				Config.userId = stream.readInt();
				Config.password = stream.readUTF();
				// Options 24 and 25 are the slots local command 95 reads back on its next guest
				// login.
				Navigator.put("Options", 24, Config.userId);
				Navigator.put("Options", 25, Config.password);
			}
			// Called on every successful init, both the first one and later ones.
			MainCanvas.onSessionStarted();
			// sessionStarted false marks the first successful init. It is set true here, so a later
			// init only refreshes the current page instead of resending device data.
			if(!Belrivex.sessionStarted) {
				// Resetting bookCount makes the next type 66 page request the contact list for
				// service 0.
				bookCount = 0;
				MainCanvas.emptyScene.clearHistory();
				Belrivex.sessionStarted = true;
				if(userName != null) {
					// The Progress screen is shown only when the reply carried a non-null text.
					MainCanvas.show(new Progress(userName));
				}
				Progress.update(1);
				// Packet 78 holds a flag byte (1 with device fields following, 0 without), then
				// imageIdBase, lastTime, total and free heap, the int 25 and each statistics value
				// in order.
				PacketWriter packet = new PacketWriter((short) 78);
				if(Config.sendDeviceInfo) {
					packet.writeByte((byte) 1);
					packet.writeInt(BaseScreen.screenWidth);
					packet.writeInt(BaseScreen.screenHeight);
					String platform;
					// A missing system property is sent as an empty string, so every string field
					// is always present in the packet.
					packet.writeString((platform = System.getProperty("microedition.platform")) == null ? "" : platform);
					String model;
					packet.writeString((model = System.getProperty("device.model")) == null ? "" : model);
					packet.writeInt(Config.installId);
					packet.writeString(DeviceInfo.getCapabilities());
					packet.writeString(DeviceInfo.getFeatures());
					packet.writeString(CellInfo.getImei());
					packet.writeString(CellInfo.getImsi());
					packet.writeByte(Config.cameraAvailable ? (byte) 1 : (byte) 0);
					packet.writeByte(MainCanvas.instance.hasPointerEvents() ? (byte) 1 : (byte) 0);
				} else {
					packet.writeByte((byte) 0);
				}
				packet.writeInt(Config.imageIdBase);
				packet.writeLong(Config.lastTime);
				Runtime runtime = Runtime.getRuntime();
				packet.writeLong(runtime.totalMemory());
				packet.writeLong(runtime.freeMemory());
				packet.writeInt(25);
				int[] statistics = DeviceInfo.getStatistics();
				// The statistics values are written one after another in array order; the loop
				// writes no count.
				for(int i = 0; i < statistics.length; ++i) {
					packet.writeInt(statistics[i]);
				}
				PacketSender.enqueue(packet);
			} else {
				// A later successful init sends nothing and only resets the browser state.
				BrowserScreen.reset();
			}
		} else {
			// On failure the session flag and saved credentials are cleared, the server text is
			// shown as a message and the login page is rebuilt.
			Belrivex.sessionStarted = false;
			Config.userId = 0;
			Config.password = "";
			MainCanvas.pushMessage(userName);
			MainCanvas.playSound(2);
			BaseScreen.menuOpen = false;
			showMainMenu();
		}
	}

	/** Reacts to the server's follow-up action code: 1 and 3 go back, 2 closes the current page. */
	private static void applyNavigation(byte action) {
		// Any other code, including 0, leaves the page stack unchanged; 1 and 3 both pop, with
		// false and true passed to popPage.
		switch(action) {
			case 1:
				MainCanvas.emptyScene.popPage(false);
				break;
			case 2:
				MainCanvas.emptyScene.closeCurrentStack();
				break;
			case 3:
				MainCanvas.emptyScene.popPage(true);
				break;
		}
	}
	
	/**
	 * Type 100 is handled on the raw bytes; every other type is parsed from a DataInputStream. An
	 * IOException such as a truncated payload is printed and dropped here, so run does not flag a
	 * reconnect, while runtime exceptions still reach run's handler.
	 */
	private static void dispatch(int type, byte[] data) {
		if(type == 100) {
			// Only the first byte matters: 1 sets the acknowledged flag, and 0 or any other value
			// changes nothing.
			switch(data[0]) {
				case 0:
					return;
				case 1:
					DeviceInfo.acknowledged = true;
					break;
			}
		} else {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				switch(type) {
					case 2:
						// Two strings for the popup, with no leading int, unlike local command 2.
						new Popup(stream.readUTF(), stream.readUTF(), true);
						break;
					case 3:
						// The received number is dialed by prefixing the "tel:" scheme.
						Belrivex.instance.platformRequest((new StringBuffer()).append("tel:").append(stream.readUTF()).toString());
						break;
					case 4: {
						MainCanvas.emptyScene.closeSubmenu();
						String first = stream.readUTF();
						String second = stream.readUTF();
						String third = stream.readUTF();
						String fourth;
						// An empty fourth string is passed to Screen as null.
						if((fourth = stream.readUTF()).equals("")) {
							fourth = null;
						}
						byte kind = stream.readByte();
						// The attachment is optional: a length of 0 or less, or a read that fails,
						// gives null without ending the frame.
						byte[] attachment = readOptionalBytes(stream);
						new Screen(first, second, kind, attachment, third, fourth);
						BaseScreen.menuOpen = false;
						MainCanvas.playSound(2);
						break;
					}
					case 7: {
						int imageId;
						byte[] image;
						// The local image is looked up by the received id minus
						// Config.imageIdBase. The reply 5502 echoes the received id unchanged,
						// followed by the length and the bytes.
						if((image = CameraCanvas.getSnapshot((imageId = stream.readInt()) - Config.imageIdBase)) != null && image.length > 0) {
							BaseScreen.needsRedraw = true;
							GraphicsHelper.pause(100L);
							PacketWriter packet;
							(packet = new PacketWriter((short) 5502)).writeInt(imageId);
							packet.writeInt(image.length);
							packet.writeBytes(image);
							PacketSender.enqueue(packet);
							BaseScreen.menuOpen = true;
						}
						break;
					}
					case 21: {
						short soundType = stream.readShort();
						int soundLength = stream.readInt();
						// A sound length outside what is left in the payload throws EOFException,
						// which the IOException handler below drops, so nothing plays.
						if(soundLength < 0 || soundLength > stream.available()) {
							throw new EOFException();
						}
						byte[] sound = new byte[soundLength];
						stream.read(sound);
						// An empty sound is skipped and menuOpen is left as it was.
						if(sound.length > 0) {
							BaseScreen.menuOpen = false;
							Belrivex.sounds.play(sound, soundType);
						}
						break;
					}
					case 36: {
						String first = stream.readUTF();
						String second = stream.readUTF();
						String third = stream.readUTF();
						// Both images are read with Component.readBytes, whose format must match
						// what the server writes for banners.
						byte[] image = Component.readBytes(stream);
						byte[] extraImage = Component.readBytes(stream);
						MainCanvas.pushMessage(new Banner(first, second, third, image, extraImage));
						try {
							// The trailing navigation byte is optional; if it is missing the
							// exception is swallowed and the banner still shows.
							applyNavigation(stream.readByte());
						} catch (Exception ignored) {
						}
						BrowserScreen.reset();
						break;
					}
					case 37: {
						String text = stream.readUTF();
						long time = stream.readLong();
						int duration = stream.readInt();
						MainCanvas.pushMessage(new Banner(text, time, duration));
						try {
							applyNavigation(stream.readByte());
						} catch (Exception ignored) {
						}
						BrowserScreen.reset();
						break;
					}
					case 38: {
						// A target of 0 or less sends the value and text to the current scene as a
						// string event; a positive target sends only the value to that widget, and
						// the text goes unused.
						int target = stream.readInt();
						int value = stream.readInt();
						String text = stream.readUTF();
						if(target <= 0) {
							MainCanvas.emptyScene.dispatchStringEvent(value, text);
						} else {
							MainCanvas.notifyWidget(target, value);
						}
						break;
					}
					// Type 55 loads a ScrollScreen and pushes it as a panel, while type 60 below
					// loads a ScrollPanel and shows it directly.
					case 55: {
						ScrollScreen screen;
						(screen = new ScrollScreen()).load(stream);
						MainCanvas.pushPanel(screen);
						break;
					}
					case 60: {
						ScrollPanel panel;
						(panel = new ScrollPanel()).load(stream);
						MainCanvas.show(panel);
						BrowserScreen.reset();
						break;
					}
					case 61: {
						// Type 61 adds each loaded sprite and type 62 replaces one; both then
						// flush the image cache and re-sort. A count of 0 or less loads nothing
						// but still flushes and sorts.
						short count = stream.readShort();
						for(int i = 0; i < count; ++i) {
							AnimatedSprite2 sprite;
							(sprite = new AnimatedSprite2(0, 0)).load(stream);
							ScrollPanel.addItem(sprite);
						}
						Belrivex.imageCache.requestFlush();
						ScrollPanel.sortItems();
						BrowserScreen.reset();
						break;
					}
					case 62: {
						short count = stream.readShort();
						for(int i = 0; i < count; ++i) {
							AnimatedSprite2 sprite;
							(sprite = new AnimatedSprite2(0, 0)).load(stream);
							ScrollPanel.replaceItem(sprite);
						}
						Belrivex.imageCache.requestFlush();
						ScrollPanel.sortItems();
						BrowserScreen.reset();
						break;
					}
					case 66: {
						// step records how far the page got, so the error screen can show it; for
						// example a failure in computeViewHeight shows step 2. The value 6 is
						// never used.
						int step = 0;
						try {
							long start = System.currentTimeMillis();
							// Service 0 connects only on the first page of a session. bookCount is
							// reset to 0 by a fresh init in handleInit or a user's login (local 99)
							// and counts pages shown since then.
							if(!Belrivex.guestLogin && bookCount == 0 && Belrivex.sessionStarted) {
								ProtocolService.getInstance((byte) 0).requestContactList();
							}
							// The page is built and parsed before it is added, so a parse failure
							// never leaves a half-built page in the scene.
							Page page = new Page(MainCanvas.emptyScene, null);
							step = 1;
							page.parse(stream);
							step = 2;
							MainCanvas.emptyScene.computeViewHeight();
							step = 3;
							long elapsed = System.currentTimeMillis() - start;
							// Config.timeout is used as a minimum display time in milliseconds
							// while progress is pending. For example, with 1500 and 400 ms already
							// spent, the thread sleeps another 1100 ms before adding the page.
							if(Progress.pendingCount() > 0 && elapsed < Config.timeout) {
								GraphicsHelper.pause(Config.timeout - elapsed);
							}
							step = 4;
							MainCanvas.emptyScene.addPage(page);
							// The menu root changes only when the parsed page has one.
							if(page.rootNode != null) {
								MainCanvas.emptyScene.setMenuRoot(page.rootNode);
							}
							step = 5;
							// Progress is updated only when something is still pending, which also
							// ends the wait condition above.
							if(Progress.pendingCount() > 0) {
								Progress.update(0);
							}
							// For book pages the whole raw payload is saved as "Book" 1 with
							// scroll 0 as "Book" 2, and the cached page is cleared so local
							// command 51 parses the saved copy again.
							if(page.bookMode) {
								Navigator.put("Book", 1, data);
								Navigator.put("Book", 2, 0);
								BrowserScreen.bookPage = null;
							}
							step = 7;
							// The count only grows after a page has been added without error.
							++bookCount;
						} catch (Exception ex) {
							ex.printStackTrace();
							BaseScreen.reset();
							// The error screen goes onto menuStack with the step number and the
							// exception text, and nothing is added to the page history.
							MainCanvas.menuStack.addElement(new Screen(Strings.get(Strings.PAGE_ERROR_TITLE), (new StringBuffer()).append("").append(step).append("\n").append(ex.toString()).toString(), (byte) 1));
							MainCanvas.playSound(2);
						}
						break;
					}
					case 67: {
						Component component;
						// A component that parses as null is skipped, but the browser reset and
						// image flush below still run.
						if((component = Page.parseComponent(stream, null)) != null) {
							(new StringBuffer()).append("Updating comp ID: ").append(component.id).toString();
							MainCanvas.emptyScene.notifyPages(component);
						}
						BrowserScreen.reset();
						Belrivex.imageCache.requestFlush();
						break;
					}
					case 68: {
						// The command is bound to the target id and marked as a popup before it is
						// added to the current page's commands.
						int targetId = stream.readInt();
						Command2 command;
						(command = new Command2("popup")).load(stream);
						command.targetId = targetId;
						command.popup = true;
						MainCanvas.emptyScene.getCurrentPage().addCommand(command);
						BrowserScreen.reset();
						break;
					}
					case 70: {
						short sentType;
						// 5502 is the upload packet sent by type 7 and local command 20; when it
						// is acknowledged, a single menuStack entry is removed and a file-sent
						// message is shown.
						if((sentType = stream.readShort()) == 5502) {
							if(MainCanvas.menuStack.size() == 1) {
								MainCanvas.menuStack.removeElementAt(0);
							}
							MainCanvas.pushMessage(Strings.get(Strings.FILE_SENT));
						}
						// Here the navigation byte is required: if it is missing, EOFException
						// ends the frame in the handler below and the browser reset is skipped.
						applyNavigation(stream.readByte());
						BrowserScreen.reset();
						break;
					}
					case 71: {
						short code = 0;
						// The error code is optional and stays 0 when the payload has no short.
						try {
							code = stream.readShort();
						} catch (Exception ignored) {
						}
						MainCanvas.pushMessage((new StringBuffer()).append(Strings.get(Strings.ERROR_CODE_PREFIX)).append(code).toString());
						BrowserScreen.reset();
						break;
					}
					case 72: {
						short count = stream.readShort();
						// All count ints are read, and the UI is reset once for every int equal to
						// 0.
						for(int i = 0; i < count; ++i) {
							if(stream.readInt() == 0) {
								Belrivex.ui.reset();
							}
						}
						break;
					}
					case 77:
						handleInit(stream);
						break;
					case 400: {
						short count = stream.readShort();
						for(int i = 0; i < count; ++i) {
							// Each entry is an image id and a length-prefixed array; a length of 0
							// or less or an unreadable array reaches the cache as null.
							int imageId = stream.readInt();
							byte[] image = readByteArray(stream);
							Belrivex.imageCache.onImageLoaded(imageId, image);
							// A 10 ms pause after each image slows down the loop.
							GraphicsHelper.pause(10L);
						}
						// The scene is refreshed and the cache saved once, after all entries.
						MainCanvas.emptyScene.refresh();
						BrowserScreen.reset();
						Belrivex.imageCache.requestSave();
						break;
					}
					case 401: {
						// The sender is stopped before the bundle is unpacked.
						PacketSender.instance.stop();
						int step = 0;
						// step is 0 before the count is read, -1 and -2 during setup, and
						// afterwards the index of the last finished entry, which the failure
						// banner shows.
						try {
							step = 0;
							short count = stream.readShort();
							Installer.userMessage = Strings.get(Strings.FILES_LOADING);
							progress = 0;
							step = -1;
							Belrivex.ui.startProgress(count * 30);
							System.gc();
							step = -2;
							boolean schemesLoaded = false;
							for(int i = 0; i < count; ++i) {
								int fileId = stream.readInt();
								// Entries are keyed by the String.hashCode of a file name. Two
								// names get their own handling here, and every other entry is
								// stored through Belrivex.ui.
								if("lang.txt".hashCode() == fileId) {
									int length;
									if((length = stream.readInt()) > 0) {
										// A declared length longer than what is left ends the
										// bundle through the failure banner below.
										if(length > stream.available()) {
											throw new EOFException();
										}
										byte[] bytes = new byte[length];
										stream.read(bytes);
										Strings.load(bytes);
										// The account names are rebuilt from the newly loaded
										// strings, so they follow the new text.
										ProtocolService.accountNames = new String[] {Strings.get(Strings.ACCOUNT_NAME_FIRST), Strings.get(Strings.ACCOUNT_NAME_SECOND)};
									}
								} else if("schemes.txt".hashCode() == fileId) {
									int length;
									if((length = stream.readInt()) > 0) {
										if(length > stream.available()) {
											throw new EOFException();
										}
										byte[] bytes = new byte[length];
										stream.read(bytes);
										Palette.load(bytes);
									}
									// The palette is applied, and the schemes entry counted as
									// loaded, even when its length is 0 or less.
									Palette.apply();
									schemesLoaded = true;
								} else {
									byte[] bytes;
									if((bytes = readByteArray(stream)) != null) {
										Belrivex.ui.store(fileId, bytes, 0L, 1, false);
									}
									// Only ordinary entries move the progress, capped at 99; for
									// example entry 3 of 4 gives 75. The value 100 is set only
									// after the loop.
									if((progress = i * 100 / count) > 99) {
										progress = 99;
									}
									BaseScreen.needsRedraw = true;
									GraphicsHelper.pause(10L);
								}
								step = i;
							}
							// Images are reloaded only when a schemes entry was part of the
							// bundle.
							if(schemesLoaded) {
								MainCanvas.loadImages();
							}
						} catch (Exception ex) {
							MainCanvas.pushMessage(new Banner((new StringBuffer()).append("Ошибка получения файлов\nшаг ").append(step).toString(), 10000));
						}
						// These steps run after success and after failure alike; bundleTime is
						// stored under Options 6 and sent in the login packet 77 by local commands
						// 95 and 99.
						Belrivex.ui.finishProgress();
						progress = 100;
						Config.filesLoading = false;
						Belrivex.bundleTime = System.currentTimeMillis();
						Navigator.put("Options", 6, Belrivex.bundleTime);
						BrowserScreen.reset();
						break;
					}
					case 670:
						try {
							// Any Throwable, errors included, is caught and shown as a message.
							Smiles.register(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readLong(), stream.readLong());
						} catch (Throwable t) {
							MainCanvas.pushMessage((new StringBuffer()).append(Strings.get(Strings.SMILES_ERROR)).append("\n").append(t.toString()).toString());
						}
						break;
					case 1001: {
						String url;
						// An empty address does nothing. If platformRequest returns true the app
						// quits; if it returns false, one more byte is read and the app quits only
						// when it is 1.
						if((url = stream.readUTF()).length() > 0) {
							try {
								if(!Belrivex.instance.platformRequest(url) && stream.readByte() != 1) {
									return;
								}
								Belrivex.instance.quit();
							} catch (Exception ignored) {
							}
						}
						break;
					}
					default: {
						BrowserScreen.reset();
						// The browser is reset before anything else, and the first byte picks the
						// service instance; if no instance exists for it, the frame is ignored.
						ProtocolService service;
						if((service = ProtocolService.getInstance(stream.readByte())) != null) {
							ListNode list;
							// Types 101, 103, 107 and 113 go straight to the service and 119 is
							// ignored; every other type needs a session screen, used as a
							// ListNode.
							switch(type) {
								case 101:
									service.handleResponse(stream);
									break;
								case 103:
									service.connect(stream);
									break;
								case 107:
									service.handleMyStatus(stream);
									break;
								case 113:
									service.handleStatusUpdate(stream);
									break;
								case 119:
									break;
								default:
									if((list = (ListNode) service.getSessionScreen()) != null) {
										switch(type) {
											case 104:
												list.readItems(stream);
												break;
											case 105:
												list.readItemStatus(stream);
												break;
											case 106:
												list.readGroups(stream);
												break;
											case 108:
												list.readHistory(stream);
												break;
											case 109:
												list.readRemoved(stream);
												break;
											case 110:
												list.readAdded(stream);
												break;
											case 111:
												list.readRenamed(stream);
												break;
											case 112:
												list.readMoved(stream);
												break;
											case 117:
												list.readDetails(stream);
												break;
											// The service is closed by type 125 only when it has a
											// session screen.
											case 125:
												service.close();
												break;
											case 151:
												list.readMessages(stream, false);
												break;
											case 152:
												list.readTyping(stream);
												break;
											case 171:
												list.readMessages(stream, true);
												break;
										}
									}
									// The browser is reset again after list updates, including for
									// types that match no case.
									BrowserScreen.reset();
							}
						}
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
	}
	
	/**
	 * The first byte picks the route: 0 queues the rest as a server packet, and anything else runs
	 * it as a local command. For example {1, 0, 95} leaves {0, 95}, whose short is 95, the guest
	 * login. Every exception is swallowed, and needsRedraw is only set when routing succeeds.
	 */
	public static void onPacket(byte[] data) {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			byte target = stream.readByte();
			byte[] payload = new byte[data.length - 1];
			stream.readFully(payload);
			if(target == 0) {
				PacketSender.enqueue(new PacketWriter(payload));
				BaseScreen.menuOpen = true;
			} else {
				handleLocalCommand(payload);
			}
			BaseScreen.needsRedraw = true;
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Reads a short command and its arguments. Several commands (2, 3, 76, 80, 160, 703, 1001)
	 * skip a leading int that their server counterparts lack; only 35 and a failed 670 break out
	 * of the switch to the unsupported page at the end.
	 */
	private static void handleLocalCommand(byte[] data) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		short command = stream.readShort();
		// Logs each command number to standard output.
		System.out.println((new StringBuffer()).append("CLIENT: ").append(command).toString());
		switch(command) {
			case 2: {
				// The leading int is read and discarded.
				stream.readInt();
				String title = stream.readUTF();
				String text = stream.readUTF();
				new Popup(title, text, true);
				BaseScreen.menuOpen = false;
				return;
			}
			case 3: {
				stream.readInt();
				String number = stream.readUTF();
				Belrivex.instance.platformRequest((new StringBuffer()).append("tel:").append(number).toString());
				return;
			}
			case 5:
				// Command 5 opens the camera, and command 6 adds the camera's upload screen as a
				// page.
				new CameraCanvas();
				return;
			case 6:
				MainCanvas.emptyScene.addPage(CameraCanvas.buildUploadScreen());
				return;
			case 8: {
				// After the scene reset, the history index becomes 1 when the history has more
				// than one entry and 0 otherwise.
				MainCanvas.resetScene();
				BrowserScreen browser;
				if((browser = MainCanvas.emptyScene).history.size() > 1) {
					browser.historyIndex = 1;
				} else {
					browser.historyIndex = 0;
				}
				return;
			}
			case 9: {
				// The five ints and the flag are forwarded in the same order as packet 5501.
				int first = stream.readInt();
				int second = stream.readInt();
				int third = stream.readInt();
				byte flag = stream.readByte();
				int fourth = stream.readInt();
				int fifth = stream.readInt();
				PacketWriter packet;
				(packet = new PacketWriter((short) 5501)).writeInt(first);
				packet.writeInt(second);
				packet.writeInt(third);
				packet.writeByte(flag);
				packet.writeInt(fourth);
				packet.writeInt(fifth);
				PacketSender.enqueue(packet);
				return;
			}
			case 10:
				// A negative account number routes to the login prompt instead of the top-up page.
				if(Config.userId < 0) {
					MainCanvas.pushMenu(Strings.get(Strings.LOGIN_LABEL), Strings.get(Strings.LOGIN_REQUIRED));
					return;
				}
				showTopUpMenu();
				return;
			case 11: {
				String number;
				// Index 2 is the phone field, the third component added by showTopUpMenu. Only a
				// number that GraphicsHelper accepts produces the popup and packet 69 with flag 1.
				if((number = ((Component) MainCanvas.emptyScene.getCurrentPage().components.elementAt(2)).getText()) != null && GraphicsHelper.isValidNumber(number)) {
					new Popup(number, "10000", Strings.get(Strings.TOP_UP_MESSAGE));
					PacketWriter packet;
					(packet = new PacketWriter((short) 69)).writeByte((byte) 1);
					packet.writeString(number);
					PacketSender.enqueue(packet);
				}
				return;
			}
			case 12:
				if(Config.userId < 0) {
					MainCanvas.pushMenu(Strings.get(Strings.LOGIN_LABEL), Strings.get(Strings.LOGIN_REQUIRED));
					return;
				}
				showTransferMenu();
				return;
			case 13: {
				String number = ((Component) MainCanvas.emptyScene.getCurrentPage().components.elementAt(2)).getText();
				// Index 4 is the message field added by showTransferMenu. Packet 69 sends
				// flag 0 here.
				String message = ((Component) MainCanvas.emptyScene.getCurrentPage().components.elementAt(4)).getText();
				// The message appears only in the popup; packet 69 carries just the flag and the
				// number.
				if(number != null && GraphicsHelper.isValidNumber(number)) {
					new Popup(number, message);
					PacketWriter packet;
					(packet = new PacketWriter((short) 69)).writeByte((byte) 0);
					packet.writeString(number);
					PacketSender.enqueue(packet);
				}
				return;
			}
			case 14: {
				Page page = MainCanvas.emptyScene.getCurrentPage();
				// Component id 1 on the current page must be a TableComponent; its selected option
				// is passed to the recorder.
				TableComponent choice = (TableComponent) page.findComponentById(1);
				Belrivex.sounds.record(choice.getOption(choice.getSelectedIndex()), 300000L);
				MainCanvas.emptyScene.addPage(Belrivex.sounds.getPage(true));
				return;
			}
			case 15:
				// Every sound-control command ends by adding the player page again so it shows the
				// new state.
				Belrivex.sounds.stop();
				MainCanvas.emptyScene.addPage(Belrivex.sounds.getPage(true));
				return;
			case 16: {
				int position = stream.readInt();
				Belrivex.sounds.seek(position);
				MainCanvas.emptyScene.addPage(Belrivex.sounds.getPage(true));
				return;
			}
			case 17:
				Belrivex.sounds.pause();
				MainCanvas.emptyScene.addPage(Belrivex.sounds.getPage(true));
				return;
			case 18: {
				Page page;
				(page = Belrivex.sounds.getPage(false)).visible = true;
				MainCanvas.emptyScene.addPage(page);
				return;
			}
			case 19: {
				Page page = Belrivex.sounds.getPage(true);
				MainCanvas.emptyScene.addPage(page);
				return;
			}
			case 20: {
				int soundId = stream.readInt();
				byte[] sound;
				// Same upload format as server type 7, except that the id is sent as received,
				// with no imageIdBase offset.
				if((sound = Belrivex.sounds.getData(soundId)) != null && sound.length > 0) {
					BaseScreen.needsRedraw = true;
					GraphicsHelper.pause(100L);
					PacketWriter packet;
					(packet = new PacketWriter((short) 5502)).writeInt(soundId);
					packet.writeInt(sound.length);
					packet.writeBytes(sound);
					PacketSender.enqueue(packet);
					BaseScreen.menuOpen = true;
				}
				return;
			}
			case 22: {
				// Java evaluates the arguments left to right, so the first int read is the first
				// factory argument.
				Command2 created = ComponentFactory.create(stream.readInt(), stream.readInt());
				MainCanvas.emptyScene.getCurrentPage().addCommand(created);
				BrowserScreen.reset();
				return;
			}
			case 23:
				Belrivex.sounds.setVolume(stream.readInt());
				MainCanvas.emptyScene.addPage(Belrivex.sounds.getPage(true));
				return;
			case 30:
				MainCanvas.shutdown();
				return;
			case 35:
				// Falls through to the unsupported page after the switch.
				break;
			case 36: {
				// Same layout as server type 36, but without the browser reset.
				String first = stream.readUTF();
				String second = stream.readUTF();
				String third = stream.readUTF();
				byte[] image = Component.readBytes(stream);
				byte[] extraImage = Component.readBytes(stream);
				MainCanvas.pushMessage(new Banner(first, second, third, image, extraImage));
				try {
					applyNavigation(stream.readByte());
				} catch (Exception ignored) {
				}
				return;
			}
			case 40: {
				// componentAt indices here match the ids assigned in showSettingsMenu. Font choices 0,
				// 1 and 2 map to sizes 0, 3 and 6, the reverse of the mapping there.
				MainCanvas.show(new Progress(null));
				Page page = MainCanvas.emptyScene.getCurrentPage();
				TableComponent fontChoice = (TableComponent) page.findComponentById(1);
				switch(fontChoice.getSelectedIndex()) {
					case 0:
						MainCanvas.setFontSize((short) 0);
						break;
					case 1:
						MainCanvas.setFontSize((short) 3);
						break;
					case 2:
						MainCanvas.setFontSize((short) 6);
						break;
				}
				Navigator.put("Options", 4, MainCanvas.getFontSize());
				ListComponent lightBox = (ListComponent) page.findComponentById(2);
				// The light stays off when the platform property contains the listed text;
				// String.valueOf turns a null property into "null", so the check never throws.
				Startup.lightEnabled = lightBox.checked && String.valueOf(System.getProperty("microedition.platform")).indexOf("SAGEM") < 0;
				Navigator.put("Options", 5, Startup.lightEnabled);
				if(Startup.lightEnabled) {
					String level = page.findComponentById(3).getText();
					// The choice text ends in "%"; for example "40%" loses its last character and
					// gives level 40.
					Startup.setLevel(Integer.parseInt(level.substring(0, level.length() - 1)));
				}
				TableComponent signatureChoice = (TableComponent) page.findComponentById(4);
				String signature;
				if((signature = signatureChoice.getText()) == null) {
					signature = "";
				}
				Navigator.put("Options", 21, signature);
				ListComponent notificationsBox = (ListComponent) page.findComponentById(5);
				Config.soundEnabled = notificationsBox.checked;
				Navigator.put("Options", 9, Config.soundEnabled);
				ListComponent vibrateBox = (ListComponent) page.findComponentById(6);
				Config.vibrationEnabled = vibrateBox.checked;
				Navigator.put("Options", 10, Config.vibrationEnabled);
				ListComponent rememberBox = (ListComponent) page.findComponentById(7);
				// Options 27 holds the inverse of the remember box, and local command 99 saves
				// credentials only when it is false.
				Navigator.put("Options", 27, !rememberBox.checked);
				ProtocolService service;
				if((service = ProtocolService.getCurrentService()) != null) {
					ListComponent hideOfflineBox = (ListComponent) page.findComponentById(8);
					ProtocolService.setHideOffline(hideOfflineBox.checked);
					// Box 9 is inverted as well: checked turns notifications off.
					service.setNotifyEnabled(!((ListComponent) page.findComponentById(9)).checked);
					ListComponent folderBox = (ListComponent) page.findComponentById(10);
					ListNode list;
					// Toggle only when the folded state disagrees with the box. Checked means
					// unfolded.
					// Box 10 exists only if the list was there when the page was built.
					if((list = service.getSession()) != null && folderBox != null && (list.isSelectable() && folderBox.checked || !list.isSelectable() && !folderBox.checked)) {
						service.toggleFolder();
					}
				}
				TableComponent themeChoice;
				(themeChoice = (TableComponent) page.findComponentById(11)).getText();
				int themeIndex = themeChoice.getSelectedIndex();
				// The selected index picks the scroll speed and is saved under Options 23, which
				// showSettingsMenu reads back.
				Config.scrollSpeed = Config.scrollSpeeds[themeIndex];
				Navigator.put("Options", 23, themeIndex);
				ListComponent showImagesBox = (ListComponent) page.findComponentById(12);
				Config.showImages = showImagesBox.checked;
				Navigator.put("Options", 26, Config.showImages);
				MainCanvas.loadImages();
				// The settings page's history entry is removed first, then every remaining page is
				// prepared again with its scroll at 0 so the new font and image settings take
				// effect.
				MainCanvas.emptyScene.history.removeElementAt(MainCanvas.emptyScene.historyIndex);
				for(int i = 0; i < MainCanvas.emptyScene.history.size(); ++i) {
					Vector pages = (Vector) MainCanvas.emptyScene.history.elementAt(i);
					for(int j = 0; j < pages.size(); ++j) {
						Page cached;
						(cached = (Page) pages.elementAt(j)).prepared = false;
						cached.scrollOffset = 0;
						cached.prepare();
					}
				}
				MainCanvas.pushMessage(Strings.get(Strings.SETTINGS_SAVED));
				MainCanvas.resetScene();
				return;
			}
			case 41:
				// Command 41 clears the image cache.
				ImageCache.reset();
				MainCanvas.pushMessage(Strings.get(Strings.CACHE_CLEARED));
				return;
			case 51:
				// The book page is kept in BrowserScreen.bookPage; while it is null, it is rebuilt
				// from the saved "Book" bytes, which must be longer than one byte.
				if(BrowserScreen.bookPage == null) {
					byte[] saved;
					if((saved = Navigator.getBytes("Book", 1)) != null && saved.length > 1) {
						Page page = new Page(MainCanvas.emptyScene, null);
						DataInputStream savedStream = new DataInputStream(new ByteArrayInputStream(saved));
						try {
							page.parse(savedStream);
							page.prepare();
							// The saved scroll position from "Book" 2 is restored after prepare.
							page.scrollOffset = Navigator.getInt("Book", 2);
							BrowserScreen.bookPage = page;
							MainCanvas.emptyScene.addPage(BrowserScreen.bookPage);
						} catch (Exception ignored) {
							// A saved copy that fails to parse returns silently, and no page is
							// added.
							return;
						}
					} else {
						Page page;
						(page = new Page(MainCanvas.emptyScene, Strings.get(Strings.BOOKMARKS_TITLE))).autoScroll = false;
						page.addComponent(new ImageComponent(Strings.get(Strings.BOOKMARKS_EMPTY)));
						MainCanvas.emptyScene.addPage(page);
					}
					return;
				}
				MainCanvas.emptyScene.addPage(BrowserScreen.bookPage);
				return;
			case 52:
				try {
					showSettingsMenu();
				} catch (Exception ex) {
					// A settings failure is logged and shown as a menu, and the app keeps running.
					Log.write((new StringBuffer()).append(ex.getMessage()).append("\n").append(ex.toString()).toString());
					MainCanvas.pushMenu(ex.getMessage(), ex.toString(), (byte) 1);
				}
				return;
			case 53:
				// Command 53 only raises the exit flag, and command 54 suspends everything.
				MainCanvas.exitRequested = true;
				return;
			case 54:
				Belrivex.suspendAll();
				return;
			case 76:
				// A leading int is skipped, and then one navigation byte is applied.
				stream.readInt();
				applyNavigation(stream.readByte());
				return;
			case 79:
				showMainMenu();
				return;
			case 80:
				// The first int is skipped, and the second is the chat id to open.
				stream.readInt();
				ProtocolService.openChat(stream.readInt());
				return;
			case 94:
				// The byte and the optional text are read but not used; the command always shows
				// the alert and the notification message.
				stream.readByte();
				try {
					if(stream.available() > 0) {
						stream.readUTF();
					}
				} catch (Exception ignored) {
				}
				MainCanvas.show(new Alert((byte) 1));
				MainCanvas.pushMessage(Strings.get(Strings.NOTIFICATION_RECEIVED));
				return;
			case 95: {
				int saved;
				// -1 from Options 24 means nothing is saved, so the account number becomes 0 and the text
				// becomes empty.
				Config.userId = (saved = Navigator.getInt("Options", 24)) != -1 ? saved : 0;
				Config.password = saved != -1 ? Navigator.getString("Options", 25) : "";
				// guestLogin is set before sending 77, so the reply's init handler reads the two
				// guest account fields.
				Belrivex.guestLogin = true;
				PacketWriter packet;
				(packet = new PacketWriter((short) 77)).writeInt(Config.userId);
				packet.writeString(Config.password);
				packet.writeByte((byte) 3);
				packet.writeByte((byte) 3);
				packet.writeString(Belrivex.build);
				packet.writeInt(Belrivex.refId);
				packet.writeLong(Belrivex.bundleTime);
				// The flag asks the sender to attach the local address to this packet.
				packet.needsLocalAddress = true;
				PacketSender.enqueue(packet);
				BaseScreen.menuOpen = true;
				return;
			}
			case 96: {
				Page page;
				(page = new Page(MainCanvas.emptyScene, "")).autoScroll = false;
				page.addComponent(new ImageComponent(Strings.get(Strings.BLANK_PAGE_TEXT)));
				MainCanvas.emptyScene.addPage(page);
				return;
			}
			case 97: {
				Page page;
				(page = new Page(MainCanvas.emptyScene, Strings.get(Strings.START_TITLE))).autoScroll = false;
				// The start page's menu text and action bytes depend on whether the UI store holds
				// an entry keyed by the hash of "splash.png".
				if(Belrivex.ui.contains("splash.png".hashCode())) {
					page.fallbackText = Strings.get(Strings.SPLASH_MENU_LABEL);
					page.extra = new byte[] {1, 0, 79};
					page.url = "";
					page.payload = new byte[] {1, 0, 100};
				} else {
					page.fallbackText = Strings.get(Strings.PLAIN_MENU_LABEL);
					page.extra = new byte[] {1, 0, 53};
					page.url = "";
					page.payload = new byte[] {1, 0, 100};
				}
				page.addComponent(new ImageComponent(Strings.get(Strings.START_TEXT)));
				MainCanvas.emptyScene.addPage(page);
				return;
			}
			case 98: {
				// length counts the 2-byte type and the 4-byte int along with the body, so the
				// body is length - 6; for example 10 gives 4 bytes. A length below 6 or longer
				// than the rest throws.
				int length = stream.readInt();
				short packetType = stream.readShort();
				stream.readInt();
				if(length < 6 || length - 6 > stream.available()) {
					throw new EOFException();
				}
				byte[] body = new byte[length - 6];
				stream.read(body);
				PacketWriter packet;
				(packet = new PacketWriter(packetType)).writeBytes(body);
				DataOutputStream out = packet.getStream();
				Page page;
				// The selected component comes from the top panel when one is open, and otherwise
				// from the current page.
				if(MainCanvas.hasPanels()) {
					page = MainCanvas.topPanel().getPage();
				} else {
					page = MainCanvas.emptyScene.getCurrentPage();
				}
				// Locking the components vector keeps the selection steady while its state is
				// appended after the body.
				synchronized (page.components) {
					Component selected;
					(selected = page.getSelected()).writeTo(out);
				}
				PacketSender.enqueue(packet);
				BaseScreen.menuOpen = true;
				MainCanvas.emptyScene.invalidate();
				return;
			}
			case 99: {
				// Component ids 1 and 2 are the account and password fields created by
				// showMainMenu.
				Page page = MainCanvas.emptyScene.getCurrentPage();
				try {
					// On a parse failure the account number becomes 0, while the password keeps whatever
					// was read before the failure.
					Config.userId = Integer.parseInt(page.findComponentById(1).getText());
					Config.password = page.findComponentById(2).getText();
				} catch (Exception ex) {
					Config.userId = 0;
				}
				// Credentials are saved under Options 2 and 3 only when Options 27 is false, that
				// is, when the remember box was checked.
				if(!Navigator.getBoolean("Options", 27)) {
					Navigator.put("Options", 2, Config.userId);
					Navigator.put("Options", 3, "" + Config.password);
				}
				// A normal login ends a guest session, so the reply carries no guest fields.
				Belrivex.guestLogin = false;
				// service 0 connects again on the new account's first page
				bookCount = 0;
				PacketWriter packet;
				(packet = new PacketWriter((short) 77)).writeInt(Config.userId);
				packet.writeString(Config.password);
				packet.writeByte((byte) 3);
				packet.writeByte((byte) 3);
				packet.writeString(Belrivex.build);
				packet.writeInt(Belrivex.refId);
				packet.writeLong(Belrivex.bundleTime);
				packet.needsLocalAddress = true;
				PacketSender.enqueue(packet);
				BaseScreen.menuOpen = true;
				return;
			}
			case 101: {
				// The session page's components are used by position: 1 is the login, 3 the
				// password and 4 the save-password box.
				GameScreen screen = (GameScreen) ProtocolService.getCurrentSession();
				Page page = screen.getPage();
				Component[] components = new Component[page.components.size()];
				for(int i = 0; i < components.length; ++i) {
					components[i] = (Component) page.components.elementAt(i);
				}
				boolean savePassword = ((ListComponent) components[4]).checked;
				String login = "";
				byte index = ProtocolService.getCurrentIndex();
				if(components[1].getText() != null) {
					login = components[1].getText();
				}
				Navigator.put("Options", index + 11, login);
				String password = "";
				if(components[3].getText() != null) {
					// The password is cut to at most 8 characters; for example "abcdefghij"
					// becomes "abcdefgh".
					int length = components[3].getText().length() > 8 ? 8 : components[3].getText().length();
					int end = length > 0 ? length : 0;
					password = components[3].getText().substring(0, end);
				}
				if(savePassword) {
					// Slots depend on the service index: index 0 uses Options 11 and 13, index 1
					// uses 12 and 14. Without the save box, an empty password is stored.
					Navigator.put("Options", index + 13, password);
				} else {
					Navigator.put("Options", index + 13, "");
				}
				ProtocolService service;
				(service = ProtocolService.getCurrentService()).sendLogin(login, password);
				BaseScreen.menuOpen = true;
				return;
			}
			case 120: {
				// Everything after the 2-byte command is forwarded raw.
				byte[] raw = new byte[data.length - 2];
				stream.read(raw);
				PacketSender.enqueueRaw(raw);
				BrowserScreen.reset();
				return;
			}
			case 160: {
				stream.readInt();
				int chatId;
				// The chat id's decimal text is used both as the item key and as its name.
				String key = Integer.toString(chatId = stream.readInt());
				ProtocolService service;
				ListNode list;
				if((list = (ListNode) (service = ProtocolService.getInstance((byte) 0)).getSessionScreen()) != null) {
					Item item;
					// A contact missing from the list is created in the not-in-list group with
					// kind 13 before it is selected and opened.
					if((item = list.findItem(key)) == null) {
						Category category = list.notInListGroup();
						item = new Item(service, key, key, category.getId(), (byte) 13);
						category.add(item);
					}
					if(item != null) {
						list.select(item);
						ProtocolService.setCurrentIndex(0);
						MainCanvas.show(new HomeScreen());
						service.open(item.getKey());
					}
				}
				// The scene change and menu flag apply even when service 0 has no session screen.
				MainCanvas.changeScene(2);
				BaseScreen.menuOpen = false;
				return;
			}
			case 161: {
				String pending = stream.readUTF();
				String title = stream.readUTF();
				String text = null;
				ProtocolService service;
				if((service = ProtocolService.getCurrentService()) != null) {
					// A positive byte prefills the box with the selected component's text, or with
					// its toString when that text is null.
					if(stream.readByte() > 0) {
						GameScreen holder;
						Page page;
						Component selected;
						if((selected = (page = (holder = (GameScreen) service.screen).getPage()).getSelected()) != null) {
							text = selected.getText();
						}
						if(text == null && selected != null) {
							text = selected.toString();
						}
					}
					// The service keeps the pending contact and listens to the box, so it handles
					// ok, clear and back.
					service.pendingContact = pending;
					// The box accepts up to 1024 characters of any kind.
					TextBox box;
					(box = new TextBox(title, text, 1024, TextField.ANY)).addCommand(Commands.ok);
					box.addCommand(Commands.clear);
					box.addCommand(Commands.back);
					box.setCommandListener(service);
					Belrivex.display.setCurrent(box);
				}
				return;
			}
			case 500:
				MainCanvas.show(new PimMenu());
				return;
			case 501:
			case 502:
			case 503:
			case 504:
			case 505:
			case 506:
			case 507:
			case 508: {
				PimMenu menu;
				(menu = (PimMenu) MainCanvas.currentScene()).handleCommand(command);
				return;
			}
			case 515: {
				// A URL entry box of up to 128 characters whose ok and cancel are handled by
				// commandAction.
				TextBox box = new TextBox(Strings.get(Strings.INPUT_PROMPT), "", 128, TextField.URL);
				Command okCommand = new Command(Strings.get(Strings.OK), Command.OK, 1);
				Command cancelCommand = new Command(Strings.get(Strings.CANCEL), Command.CANCEL, 2);
				box.addCommand(okCommand);
				box.addCommand(cancelCommand);
				box.setCommandListener(instance);
				Belrivex.display.setCurrent(box);
				return;
			}
			case 516:
				// Command 516 closes the current stack, 666 adds a null page and 667 does nothing.
				MainCanvas.emptyScene.closeCurrentStack();
				return;
			case 666:
				MainCanvas.emptyScene.addPage(null);
				return;
			case 667:
				return;
			case 670:
				// A failure here breaks to the unsupported page, unlike server type 670, which
				// only shows the message.
				try {
					Smiles.register(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readLong(), stream.readLong());
					return;
				} catch (Throwable t) {
					MainCanvas.pushMessage((new StringBuffer()).append(Strings.get(Strings.SMILES_ERROR)).append("\n").append(t.toString()).toString());
					break;
				}
			case 703: {
				// The first int is skipped, and the second is sent back in packet 703 along with
				// the current free heap.
				stream.readInt();
				PacketWriter packet;
				(packet = new PacketWriter((short) 703)).writeInt(stream.readInt());
				packet.writeLong(Runtime.getRuntime().freeMemory());
				PacketSender.enqueue(packet);
				BaseScreen.menuOpen = true;
				return;
			}
			case 1001: {
				// After a leading int this follows server type 1001: quit when the request returns
				// true, or when the extra byte is 1.
				stream.readInt();
				String url;
				if((url = stream.readUTF()).length() > 0) {
					try {
						if(Belrivex.instance.platformRequest(url) || stream.readByte() == 1) {
							Belrivex.instance.quit();
						}
					} catch (Exception ignored) {
					}
				}
				return;
			}
			default:
				// Unknown commands are ignored.
				return;
		}
		// command 35, and 670 when registering fails, end up on this page
		Page page;
		(page = new Page(MainCanvas.emptyScene, Strings.get(Strings.UNSUPPORTED_TITLE))).addComponent(new ImageComponent(Strings.get(Strings.UNSUPPORTED_TEXT)));
		MainCanvas.emptyScene.addPage(page);
	}
	
	/**
	 * Reads an int length and then the bytes. A length of 0 or less returns null without reading
	 * further; a length longer than what is left, or a failed read, shows a read-error message and
	 * also returns null.
	 */
	private static byte[] readByteArray(DataInputStream stream) throws IOException {
		byte[] bytes;
		int length;
		if((length = stream.readInt()) <= 0) {
			bytes = null;
		} else {
			try {
				if(length > stream.available()) {
					throw new EOFException();
				}
				stream.readFully(bytes = new byte[length]);
			} catch (Exception ex) {
				ex.printStackTrace();
				MainCanvas.pushMessage((new StringBuffer()).append(Strings.get(Strings.READ_ERROR)).append("\n").append(Strings.get(Strings.READ_ERROR_HINT)).toString());
				bytes = null;
			}
		}
		return bytes;
	}
	
	/**
	 * Like readByteArray, but silent: any failure, including reading the length itself, just gives
	 * null.
	 */
	private static byte[] readOptionalBytes(DataInputStream dataInputStream) {
		byte[] ret;
		try {
			int length;
			if((length = dataInputStream.readInt()) <= 0) {
				ret = null;
			} else {
				if(length > dataInputStream.available()) {
					throw new EOFException();
				}
				dataInputStream.read(ret = new byte[length]);
			}
		} catch (Exception ignored) {
			ret = null;
		}

		return ret;
	}
	
	public static void showMessage(String msg, String subtitle) {
		// Shows the text as a menu with style byte 0 and plays sound 2.
		MainCanvas.pushMenu(msg, subtitle, (byte) 0);
		MainCanvas.playSound(2);
	}
	
	/**
	 * Builds the login page after clearing the history. The account and password fields get ids 1
	 * and 2 for local command 99, and their saved values come from Options 2 and 3, which command
	 * 99 writes.
	 */
	public static void showMainMenu() {
		MainCanvas.emptyScene.clearHistory();
		Page page = new Page(MainCanvas.emptyScene, Config.gmtOffsetText);
		// the titled login box
		Block rootContainer = new Block(-1, -1, 3, 0);
		rootContainer.setTitle(Strings.get(Strings.LOGIN_HEADER));
		rootContainer.addChild(new ImageComponent(Strings.get(Strings.LOGIN_HINT)));
		rootContainer.addChild(new LabelItem(Strings.get(Strings.LOGIN_LABEL), new byte[]{1, 0, 95}));
		page.addComponent(rootContainer);
		LinkText registerLink = new LinkText(Strings.get(Strings.REGISTER_LINK), new byte[]{0, 6, -91, 0, 0, 0, 0});
		page.addComponent(registerLink);
		registerLink.hint = Strings.get(Strings.REGISTER_HINT);
		int account = Navigator.getInt("Options", 2);
		String saved;
		String password = (saved = Navigator.getString("Options", 3)) != null ? saved : "";
		page.addComponent(new ImageComponent(Strings.get(Strings.NUMBER_CAPTION)));
		// A saved account number is shown only when it is above 0.
		ButtonComponent accountButton = new ButtonComponent(Strings.get(Strings.NUMBER_FIELD), account > 0 ? Integer.toString(account) : "", TextField.NUMERIC);
		accountButton.id = 1;
		page.addComponent(accountButton);
		page.addComponent(new ImageComponent(Strings.get(Strings.PASSWORD_CAPTION)));
		ButtonComponent passwordButton = new ButtonComponent(Strings.get(Strings.PASSWORD_FIELD), password.length() > 0 ? password : "", TextField.PASSWORD);
		passwordButton.id = 2;
		// The password field accepts up to 32 characters.
		passwordButton.maxLength = 32;
		page.addComponent(passwordButton);
		page.addComponent(new LabelItem(Strings.get(Strings.LOGIN_BUTTON), new byte[]{1, 0, 99}));
		page.addComponent(new LinkText(Strings.get(Strings.RECOVER_LINK), new byte[]{0, 6, -79, 0, 0, 0, 0}));
		// Counting added components, index 6 is the login button and 3 the account field, so focus
		// jumps to the button when an account is already saved.
		page.selectedIndex = account > 0 ? 6 : 3;
		MainCanvas.emptyScene.addPage(page);
	}
	
	/**
	 * Builds the settings page. Component ids 1 to 12 match what local command 40 reads back, and
	 * its save label sends command 40.
	 */
	private static void showSettingsMenu() {
		Page page;
		(page = new Page(MainCanvas.emptyScene, Strings.get(Strings.SETTINGS_TITLE))).autoScroll = false;
		page.visible = true;
		Block rootBlock = new Block(new String[] {Strings.get(Strings.TAB_MAIN), Strings.get(Strings.TAB_EXTRA)});
		BlockTab accBlock = new BlockTab(rootBlock);
		String fontName = Strings.get(Strings.FONT_SMALL);
		// Font sizes 0, 3 and 6 preselect small, medium and large; any other size shows small.
		switch(MainCanvas.getFontSize()) {
			case 0:
				fontName = Strings.get(Strings.FONT_SMALL);
				break;
			case 3:
				fontName = Strings.get(Strings.FONT_MEDIUM);
				break;
			case 6:
				fontName = Strings.get(Strings.FONT_LARGE);
				break;
		}
		accBlock.addChild(new ImageComponent((new StringBuffer()).append(Strings.get(Strings.FONT_SIZE)).append(":").toString()));
		TableComponent fontChoice = new TableComponent(Strings.get(Strings.FONT_SIZE), fontName, 0, new String[] {Strings.get(Strings.FONT_SMALL), Strings.get(Strings.FONT_MEDIUM), Strings.get(Strings.FONT_LARGE)});
		fontChoice.id = 1;
		accBlock.addChild(fontChoice);
		ListComponent lightBox = new ListComponent(Strings.get(Strings.KEEP_LIGHT), Startup.lightEnabled);
		lightBox.id = 2;
		accBlock.addChild(lightBox);
		// The current level is preselected as text such as "40%", which command 40 turns back into
		// a number.
		TableComponent levelChoice = new TableComponent(Strings.get(Strings.LIGHT_LEVEL), (new StringBuffer()).append(Integer.toString(Startup.getLevel())).append("%").toString(), 0, new String[] {"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"});
		levelChoice.id = 3;
		accBlock.addChild(levelChoice);
		levelChoice.hint = Strings.get(Strings.LIGHT_LEVEL_HINT);

		accBlock.addChild(new RectItem(5, 5, -2));

		TableComponent signatureComp = new TableComponent(Strings.get(Strings.PHOTO_FORMAT), null, 0, CameraCanvas.getEncodings());
		signatureComp.id = 4;
		String currentSig;
		if((currentSig = Navigator.getString("Options", 21)) == null) {
			currentSig = "";
		}
		// The stored photo format from Options 21 is preselected, with an empty value when nothing
		// is saved.
		signatureComp.setValue(currentSig);
		signatureComp.hint = Strings.get(Strings.PHOTO_FORMAT_HINT);
		accBlock.addChild(signatureComp);
		ListComponent soundBox = new ListComponent(Strings.get(Strings.NOTIFICATION_SOUND), Config.soundEnabled);
		soundBox.id = 5;
		accBlock.addChild(soundBox);
		soundBox.hint = Strings.get(Strings.NOTIFICATION_SOUND_HINT);
		ListComponent vibro = new ListComponent(Strings.get(Strings.VIBRATE), Config.vibrationEnabled);
		vibro.id = 6;
		accBlock.addChild(vibro);
		ListComponent rememberBox = new ListComponent(Strings.get(Strings.REMEMBER_LOGIN), !Navigator.getBoolean("Options", 27));
		rememberBox.id = 7;
		accBlock.addChild(rememberBox);
		accBlock.addChild(new RectItem(5, 5, -2));

		accBlock.addChild(new ImageComponent(Strings.get(Strings.CHAT_SECTION)));
		ListComponent hideOfflineBox = new ListComponent(Strings.get(Strings.CHAT_OPTION_HIDE_OFFLINE), ProtocolService.isHideOffline());
		hideOfflineBox.id = 8;
		accBlock.addChild(hideOfflineBox);
		ListComponent newOnlyBox = new ListComponent(Strings.get(Strings.CHAT_OPTION_NEW_ONLY), ProtocolService.isNotifyOff());
		newOnlyBox.id = 9;
		accBlock.addChild(newOnlyBox);
		ProtocolService service;
		HeaderScreen sessionScreen;
		// getCurrentService is dereferenced here, so a null service throws, and command 52 shows
		// the error. Box 10 is added only when the session screen is a ListNode and is checked
		// when that list is not selectable.
		if((sessionScreen = (service = ProtocolService.getCurrentService()).getSessionScreen()) != null && sessionScreen instanceof ListNode) {
			ListComponent folderSetting = new ListComponent((new StringBuffer()).append(Strings.get(Strings.FOLDER_OPTION_PREFIX)).append(service.getServiceName()).append(")").toString(), !((ListNode) sessionScreen).isSelectable());
			folderSetting.id = 10;
			accBlock.addChild(folderSetting);
		}

		accBlock.addChild(new ImageComponent(Strings.get(Strings.APPEARANCE_SECTION)));
		String[] themeItems = new String[] {Strings.get(Strings.SCROLL_VERY_SLOW), Strings.get(Strings.SCROLL_SLOW), Strings.get(Strings.SCROLL_MEDIUM), Strings.get(Strings.SCROLL_FAST), Strings.get(Strings.SCROLL_VERY_FAST)};
		TableComponent themeComp = new TableComponent(Strings.get(Strings.SCROLL_SPEED), fontName, 0, themeItems);
		int themeIndex;
		// With nothing saved under Options 23, the fourth speed, index 3, is selected.
		if((themeIndex = Navigator.getInt("Options", 23)) < 0) {
			themeIndex = 3;
		}
		themeComp.setSelectedIndex(themeIndex);
		themeComp.id = 11;
		accBlock.addChild(themeComp);
		ListComponent showImages = new ListComponent(Strings.get(Strings.SHOW_IMAGES), Config.showImages);
		showImages.id = 12;
		accBlock.addChild(showImages);
		accBlock.addChild(new LabelItem(Strings.get(Strings.SAVE), new byte[] {1, 0, 40}));
		accBlock.addChild(new RectItem(20, 2, -2));
		accBlock.addChild(new ImageComponent(accBlock, Strings.get(Strings.SETTINGS_FOOTER)));
		// The clear-cache label sends command 41.
		accBlock.addChild(new LabelItem(Strings.get(Strings.CLEAR_CACHE), new byte[] {1, 0, 41}));
		rootBlock.addChild(accBlock);
		page.addComponent(rootBlock);
		page.selectedIndex = 0;
		MainCanvas.emptyScene.addPage(page);
	}
	
	/**
	 * Builds the top-up page; the phone field is component index 2, which command 11 reads, and it
	 * starts selected.
	 */
	private static void showTopUpMenu() {
		Page page = new Page(MainCanvas.emptyScene, Config.gmtOffsetText);
		page.addComponent(new ImageComponent(Strings.get(Strings.TOP_UP_TITLE)));
		page.addComponent(new ImageComponent(Strings.get(Strings.NUMBER_PROMPT)));
		page.addComponent(new ButtonComponent(Strings.get(Strings.NUMBER_INPUT), "", TextField.PHONENUMBER));
		page.addComponent(new RectItem(20, 3, -2));
		page.addComponent(new RectItem(BaseScreen.screenWidth - 5, 1, Palette.getColor(14)));
		page.addComponent(new LabelItem(Strings.get(Strings.SEND), new byte[] {1, 0, 11}));
		page.selectedIndex = 2;
		MainCanvas.emptyScene.addPage(page);
	}
	
	/**
	 * Builds the transfer page; index 2 is the phone field and index 4 the message field, both
	 * read by command 13.
	 */
	private static void showTransferMenu() {
		Page page = new Page(MainCanvas.emptyScene, Config.gmtOffsetText);
		page.addComponent(new ImageComponent(Strings.get(Strings.TRANSFER_TITLE)));
		page.addComponent(new ImageComponent(Strings.get(Strings.NUMBER_PROMPT)));
		page.addComponent(new ButtonComponent(Strings.get(Strings.NUMBER_INPUT), "", TextField.PHONENUMBER));
		page.addComponent(new ImageComponent(Strings.get(Strings.MESSAGE_PROMPT)));
		page.addComponent(new ButtonComponent("", "", TextField.ANY));
		page.addComponent(new RectItem(20, 3, -2));
		page.addComponent(new RectItem(BaseScreen.screenWidth - 5, 1, Palette.getColor(14)));
		page.addComponent(new LabelItem(Strings.get(Strings.SEND), new byte[] {1, 0, 13}));
		page.selectedIndex = 2;
		MainCanvas.emptyScene.addPage(page);
	}
	
	/**
	 * OK sends the box text as packet 5802 and goes back to the main canvas; cancel only goes
	 * back, and any other command type does nothing.
	 */
	@Override
	public final void commandAction(Command cmd, Displayable disp) {
		if(cmd.getCommandType() == Command.OK) {
			PacketWriter packet;
			(packet = new PacketWriter((short) 5802)).writeString(((TextBox) disp).getString());
			PacketSender.enqueue(packet);
			Belrivex.display.setCurrent(MainCanvas.instance);
		} else if(cmd.getCommandType() == Command.CANCEL) {
			Belrivex.display.setCurrent(MainCanvas.instance);
		}
	}
}
