package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * команда меню: узел дерева меню (меню левой софт-клавиши, корневое меню страницы,
 * всплывающее меню компонента). Лист хранит байты действия, которые выполняет
 * NetworkReader.onPacket; узел с детьми открывает подменю.
 * Поток команды (load): short n, затем n раз: UTF label, int len + bytes action
 * (len <= 0 - без действия), и снова поток детей этого пункта.
 */
public class Command2 {
	/** надпись пункта */
	public String label;
	/** байты действия (NetworkReader.onPacket), null - ничего */
	public byte[] action;
	/** доступен ли пункт */
	public boolean enabled = true;
	/** открыто ли меню на экране */
	public boolean open = false;
	/** всплывающее меню компонента (пакет 68) */
	public boolean popup = false;
	/** id компонента, к которому привязана команда */
	public int targetId = -1;
	/** компонент, у которого показывается всплывающее меню */
	public Component target = null;
	/** подпункты */
	private final Vector items = new Vector();
	/** меню верхнего уровня (null у корня) */
	private Command2 owner = null;
	/** открытое подменю или null */
	private Command2 child = null;
	/** выделенный пункт */
	private int selected = 0;
	/** положение и размер меню на экране */
	private int posX, posY, boxWidth, boxHeight;

	public Command2(String label) {
		this(label, null, true);
	}

	public Command2(String label, byte[] action) {
		this(label, action, true);
	}

	public Command2(String label, byte[] action, boolean enabled) {
		this.label = label;
		this.action = action;
		this.enabled = enabled;
	}

	public final void add(Command2 c) {
		items.addElement(c);
	}

	public final int size() {
		return items.size();
	}

	public final Command2 get(int i) {
		return (Command2) items.elementAt(i);
	}

	/** загрузить подпункты из потока */
	public final void load(DataInputStream in) throws IOException {
		short n = in.readShort();
		for (int i = 0; i < n; ++i) {
			String l = in.readUTF();
			int len = in.readInt();
			byte[] a = null;
			if (len > 0) {
				in.readFully(a = new byte[len]);
			}
			Command2 c = new Command2(l, a);
			c.load(in);
			add(c);
		}
	}

	private static int itemHeight() {
		return MainCanvas.fontHeight() + 4;
	}

	/** y, при котором меню стоит над нижней панелью */
	public final int getDefaultY() {
		return BaseScreen.screenHeight - MainCanvas.bottomBarHeight() - items.size() * itemHeight() - 4;
	}

	/** открыть меню; x, y - левый верхний угол (для всплывающего - центр компонента) */
	public final void show(int x, int y) {
		int w = 0;
		for (int i = 0; i < items.size(); ++i) {
			int tw = MainCanvas.textWidth(get(i).label + " >", MainCanvas.currentFont());
			if (tw > w) {
				w = tw;
			}
		}
		boxWidth = Math.min(w + 10, BaseScreen.screenWidth - 2);
		boxHeight = items.size() * itemHeight() + 4;
		if (popup) {
			x -= boxWidth / 2;
			y -= boxHeight / 2;
		}
		// меню целиком на экране
		posX = Math.max(1, Math.min(x, BaseScreen.screenWidth - boxWidth - 1));
		posY = Math.max(1, Math.min(y, BaseScreen.screenHeight - MainCanvas.bottomBarHeight() - boxHeight));
		selected = 0;
		child = null;
		open = true;
		BaseScreen.needsRedraw = true;
	}

	/** закрыть меню со всеми уровнями */
	private void closeAll() {
		Command2 c = this;
		while (c.owner != null) {
			c = c.owner;
		}
		for (; c != null; c = c.child) {
			c.open = false;
		}
		BaseScreen.needsRedraw = true;
	}

	/** выполнить пункт */
	private void activate(int i) {
		Command2 c = get(i);
		if (!c.enabled) {
			return;
		}
		if (c.size() > 0) {
			c.owner = this;
			c.show(posX + boxWidth / 2, posY + i * itemHeight());
			child = c;
			return;
		}
		closeAll();
		if (c.action != null) {
			NetworkReader.onPacket(c.action);
		}
	}

	public final void paint(Graphics g) {
		if (!open) {
			return;
		}
		int ih = itemHeight();
		g.setColor(Palette.getColor(50));
		g.fillRect(posX, posY, boxWidth, boxHeight);
		g.setColor(Palette.getColor(22));
		g.drawRect(posX, posY, boxWidth - 1, boxHeight - 1);
		for (int i = 0; i < items.size(); ++i) {
			Command2 c = get(i);
			int y = posY + 2 + i * ih;
			if (i == selected) {
				GraphicsHelper.drawPanel(g, posX + 2, y, boxWidth - 4, ih, Palette.getColor(22));
			}
			String s = c.size() > 0 ? c.label + " >" : c.label;
			if (c.enabled) {
				MainCanvas.drawTextDefault(g, posX + 5, y + 2, s);
			} else {
				MainCanvas.drawTextColor(g, posX + 5, y + 2, s, 0xA1A2A2);
			}
		}
		if (child != null && child.open) {
			child.paint(g);
		}
	}

	/**
	 * клавиши (тип 3 - клик, 6 - повтор) и касания (7, 9) открытого меню.
	 * @return true, если событие съедено меню
	 */
	public final boolean handleInput(InputEvent e) {
		if (child != null && child.open) {
			return child.handleInput(e);
		}
		if (!open || items.size() == 0) {
			open = false;
			return false;
		}
		BaseScreen.needsRedraw = true;
		switch (e.type) {
			case 3:
			case 5:
			case 6:
				if (e.type != 6 && (e.x == Config.leftSoftKey || e.y == Canvas.FIRE || e.x == '5')) {
					activate(selected);
				} else if (e.type != 6 && e.x == Config.rightSoftKey) {
					open = false;
				} else if (e.y == Canvas.UP || e.x == '2') {
					selected = (selected + items.size() - 1) % items.size();
				} else if (e.y == Canvas.DOWN || e.x == '8') {
					selected = (selected + 1) % items.size();
				} else if (e.y == Canvas.RIGHT && get(selected).size() > 0) {
					activate(selected);
				} else if (e.y == Canvas.LEFT && owner != null) {
					open = false;
				}
				return true;
			case 7:
			case 9: {
				int i = (e.y - posY - 2) / itemHeight();
				boolean inside = e.x >= posX && e.x < posX + boxWidth && e.y >= posY && i >= 0 && i < items.size();
				if (!inside) {
					if (e.type == 9) {
						closeAll();
					}
				} else {
					selected = i;
					if (e.type == 9) {
						activate(i);
					}
				}
				return true;
			}
			default:
				return true;
		}
	}
}
