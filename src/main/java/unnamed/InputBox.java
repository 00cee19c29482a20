package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * The phone's own text editor for a text field: opened on the field's text with its
 * constraints; OK hands the text to the field's sendText, Back leaves it unchanged; both
 * return to the main canvas.
 */
public final class InputBox extends TextBox implements CommandListener {
	private final ButtonComponent field;
	private final Command ok = new Command(Strings.get(Strings.OK), Command.OK, 1);
	private final Command back = new Command(Strings.get(Strings.BACK), Command.BACK, 2);

	public InputBox(ButtonComponent field) {
		super(field.hint == null ? "" : field.hint, "", field.maxLength > 0 ? field.maxLength : 255, field.constraints);
		this.field = field;
		String text = field.getText();
		if (text != null) {
			if (text.length() > getMaxSize()) setMaxSize(text.length());
			try {
				setString(text);
			} catch (IllegalArgumentException e) {
				// text the constraints refuse (e.g. letters in a NUMERIC field) starts empty
			}
		}
		addCommand(ok);
		addCommand(back);
		setCommandListener(this);
		Belrivex.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		Belrivex.display.setCurrent(MainCanvas.instance);
		if (c == ok) {
			field.sendText(getString());
		}
	}
}
