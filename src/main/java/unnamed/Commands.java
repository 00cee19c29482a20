package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The commands of the message TextBox (local command 161), shared with ProtocolService's
 * command listener.
 */
public final class Commands {
	public static final Command ok = new Command(Strings.get(Strings.OK), Command.OK, 1);
	public static final Command clear = new Command("Очистить", Command.SCREEN, 2);
	public static final Command back = new Command(Strings.get(Strings.BACK), Command.BACK, 3);
}
