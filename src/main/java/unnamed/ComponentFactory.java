package unnamed;

/**
 * Builds the popup command NetworkReader local 22 attaches to a page item.
 */
public final class ComponentFactory {
	/**
	 * Popup for the item with id targetId holding one entry that runs local command `command`.
	 * The entry is labelled with the string whose id is the command number.
	 */
	public static Command2 create(int targetId, int command) {
		Command2 menu = new Command2(null);
		menu.popup = true;
		menu.targetId = targetId;
		menu.add(new Command2(Strings.get(command), new byte[] {1, (byte) (command >> 8), (byte) command}));
		return menu;
	}
}
