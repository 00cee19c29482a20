package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class Page implements Container {
	/** автопрокрутка */
	public boolean autoScroll = true;
	/** режим книги: позиция прокрутки сохраняется */
	public boolean bookMode = false;
	public boolean locked = false;
	/** эта страница при добавлении заменяет верхнюю страницу стека */
	public boolean replacesTop = false;
	public boolean visible = false;
	public Command2 cursor = null;
	/** корневое меню страницы */
	public Command2 rootNode = null;
	/** смещение по вертикали (в пикселях), на которое прокручена страница */
	public int scrollOffset = 0;
	/** скорость скроллинга по вертикали */
	public int scrollVelocity;
	/** размер страницы в высоту в пикселях */
	public int contentHeight = 0;
	public long nextEventTime = Long.MAX_VALUE;
	/** индекс выбранного компонента, -1 на пустой странице */
	public int selectedIndex = -1;
	/** url страницы */
	public String url;
	/** текст, возвращаемый, если у выделенного компонента нет своего */
	public String fallbackText;
	/** действие левой софт-клавиши (вместо меню) */
	public byte[] payload;
	public byte[] extra;
	/** последняя нажатая на странице клавиша или 0 */
	private int pendingKey = 0;
	/** ширина, в которую укладываются компоненты */
	private int contentWidth;
	/** название страницы */
	public String name = null;
	/** цвет фона страницы */
	public int backgroundColor = Palette.getColor(50);
	/** вектор компонентов, расположенных на странице */
	public final Vector components = new Vector();
	/** подготовлена ли страница к отображению (вычислены размеры компонентов) */
	public boolean prepared = false;
	/** тип страницы */
	public byte kind;
	/** номер сервиса (ProtocolService.serviceType), к которому относится страница */
	public byte serviceType = 0;
	public int count = 0;
	public byte[] data = null;
	/** контейнер, содержащий страницу */
	public Container parent = null;
	/** позиция нажатия (начало drag-скроллинга) */
	private int pressX = -1;
	private int pressY = -1;
	/** позиция нажатия, с которой сравнивается отпускание */
	private int lastY = -1;
	public int lastX = -1;

	/**
	 * конструктор.
	 * @param parent компонент-контейнер, содержащий страницу.
	 * @param name название страницы
	 */
	public Page(Container parent, String name) {
		this(parent, name, (byte) 1, (byte) 0);
	}

	/**
	 * конструктор.
	 * @param parent содержащий компонент
	 * @param name название страницы
	 * @param t тип страницы
	 * @param serviceType номер сервиса страницы
	 */
	public Page(Container parent, String name, final byte t, byte serviceType) {
		this.parent = parent;
		// contentWidth is fixed from the parent at construction, so the parent must not be null
		// here.
		this.contentWidth = this.parent.getMaxWidth();
		this.name = name;
		this.kind = t;
		this.serviceType = serviceType;
		this.parent = parent;
	}

	/**
	 * парсинг страницы. исключение ловится и показывается пользователю.
	 *
	 * @param input поток с байтовым кодом страницы
	 */
	public final void parse(DataInputStream input) {
		try {
			byte id;
			input.available();
			// Fields are tagged bytes ending with a 0 tag. Unknown tags go to Component.skipField.
			while ((id = input.readByte()) != 0) {
				switch (id) {
					case -122: {
						final short num = input.readShort();

						for (int i = 0; i < num; ++i) {
							final Component c;
							// A null result, from an unknown kind or a bookmark, is not added.
							if ((c = parseComponent(input, this)) != null) {
								addComponent(c);
							}
						}
						break;
					}

					case -89:
						Command2 rn = new Command2("root");
						rn.load(input);
						this.rootNode = rn;
						break;

					case 19:
						this.autoScroll = input.readByte() > 0;
						break;

					case 20:
						this.bookMode = input.readByte() > 0;
						break;

					case 21:
						this.visible = input.readByte() > 0;
						break;

					case 24: {
						// Read and discarded so the following tags stay aligned.
						input.readByte();
						break;
					}

					case 50:
						this.backgroundColor = input.readInt();
						break;

					case 63:
						// Read and discarded so the following tags stay aligned.
						input.readInt();
						break;

					case 65:
						this.name = input.readUTF();
						break;

					default:
						Component.skipField(id, input);
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MainCanvas.pushMenu(Strings.get(Strings.PARSE_ERROR),
					"Ошибка в page.parse:\n" + ex.toString());
		}

		// Runs after a parse error too, so the page always has a root menu.
		if (rootNode == null) {
			rootNode = MainCanvas.emptyScene.buildCommand();
		}

		BaseScreen.reset();
	}

	/**
	 * парсинг дочернего компонента
	 * @param in входной поток
	 * @param p страница или родительский контейнер
	 * @return распарсенный компонент или null
	 */
	public static Component parseComponent(DataInputStream in, Container p) {

		Component c = null;
		byte kind = 0;
		try {
			kind = in.readByte();

			switch (kind) {
				case 1:
					c = new TextComponent(p);
					break;

				case 2:
					c = new ImageComponent(p);
					break;

				case 3:
					c = new LinkText(p);
					break;

				case 4:
					c = new ButtonComponent(p);
					break;

				case 5:
					c = new TableComponent(p);
					break;

				case 6:
					c = new ListComponent(p);
					break;

				case 7:
					c = new ImageElement(p);
					break;

				case 8:
					c = new LabelItem(p);
					break;

				case 10:
					c = new RectItem(p);
					break;

				case 11:
					c = new InputComponent(p);
					break;

				case 12:
					c = new ListComponent(p);
					break;

				case 13:
					c = new FrameComponent(p);
					break;

				case 14:
					c = new Block(p);
					break;

				case 15:
					c = new ListItemComponent(p);
					break;

				case 16:
					c = new ChoiceComponent(p);
					break;

				case 17:
					c = new ScrollComponent(p);
					break;

				case 18:
					c = new ImageComponent2(p);
					break;

				case 19:
					c = new AudioComponent(p);
					break;

				case 20:
					c = new VideoComponent(p);
					break;

				case 21:
					// компонент не добавляется на страницу, а активируется
					c = new BookmarkComponent(p);
					c.load(in);
					(MainCanvas.gameScreen = (BookmarkComponent) c).activate();
					c = null;
					break;

				case 22:
					c = new ImageBlock(p);
					break;

				case 23:
					c = new SearchField(p);
					break;

				// An unknown kind consumes only its kind byte and yields null.
				default:
					break;
			}

			if (c != null) {
				c.load(in);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			MainCanvas.pushMenu(Strings.get(Strings.PARSE_ERROR),
					"parseComponent(" + kind + "):\n"
					+ e.toString());
		}

		// If load throws, the component created before the failure is still returned.
		return c;
	}

	/**
	 * добавить компонент к контейнеру. содержит синхронизацию.
	 * @param c добавляемый компонент
	 */
	public final void addComponent(final Component c) {
		synchronized (components) {
			// Ownership passes to this page regardless of the parent passed at construction.
			c.parent = this;
			components.addElement(c);
		}
	}

	/**
	 * текстовое представление страницы для отладки
	 * @return строка в формате "[тип] имя"
	 */
	final public String toString() {
		return "[" + kind + "] " + name;
	}

	/**
	 * возвратить текущий выделенный текст
	 * (или null, если ничего нет, или Strings.MENU_TITLE, если открыто меню)
	 * @return текст активного компонента
	 */
	public final String getSelectedText() {
		String res = null;
		// An open menu takes priority over the selected component's text.
		if (MainCanvas.emptyScene.submenu != null
				&& MainCanvas.emptyScene.submenu.open) {
			res = Strings.get(Strings.MENU_TITLE);
		} else {
			final Component s = getSelected();
			if (s != null) {
				res = s.getSelectedText();
			}
			if (res == null && fallbackText != null) {
				res = fallbackText;
			}
		}
		return res;
	}

	/**
	 * пересчитать размеры страницы в связи с изменением компонента.
	 * @param source измененный компонент-источник
	 */
	public final void adjustPositions(Component source) {
		final int comIndex = components.indexOf(source);
		final int height = source.getHeight();

		// Every component after the changed one shifts by the same delta, and the page grows by
		// that delta.
		if (comIndex < components.size() - 1) {
			// компонент имеет следующие за ним

			Component next = (Component) components.elementAt(comIndex + 1);
			// The next component is moved to 3 pixels below the new bottom: y = 100, height = 50
			// and next.y = 140 give a delta of 13, so next moves to 153.
			int yDelta = source.y + height - next.y + 3;

			for (int i = comIndex + 1; i < components.size(); ++i) {
				Component com = (Component) components.elementAt(i);
				com.shiftY(yDelta);
			}

			contentHeight += yDelta;
		} else {
			// последний компонент на странице
			contentHeight = source.y + source.getHeight() + 3;
		}

		int maxHeight = parent.getHeightLimit();

		// для слишком высоких компонентов не двигаем
		if (height < maxHeight) {
			// пытаемся прокрутить страницу на его начало
			if (scrollOffset > source.y) {
				scrollOffset = source.y;
			}

			// либо увидеть конец
			if (source.y + height - scrollOffset > maxHeight) {
				// Scrolls so the bottom plus a 3-pixel margin fits in the view.
				scrollOffset = source.y - maxHeight + height + 3;
			}

			// либо последнюю строку в конце экрана
			if (scrollOffset + maxHeight > contentHeight && maxHeight < contentHeight) {
				// When content is taller than the view, this keeps empty space from showing below
				// the last line.
				scrollOffset = contentHeight - maxHeight;
			}
		}
	}

	/**
	 * перекомпоновать страницу, сохранив выделение и прокрутку
	 * @see prepare()
	 */
	public synchronized final void refresh() {
		prepared = false;
		// prepare() may pick a first selectable item when the index is negative. Restoring keeps
		// the previous selection and scroll, including -1.
		int si = selectedIndex,
				so = scrollOffset;
		prepare();
		selectedIndex = si;
		scrollOffset = so;
	}

	/**
	 * делегирование от компонента вышестоящему контейнеру. каждый контейнер
	 * переводит к себе оффсет и делегирует выше.
	 * @param t0 начальный пиксель диапазона
	 * @param t1 конечный пиксель диапазона
	 * @return true если диапазон попадает во вьюпорт страницы
	 */
	public final boolean isRangeVisible(final int t0, final int t1) {
		if (parent == null) {
			parent = MainCanvas.currentScene();
		}
		// Each container subtracts its own scroll before asking its parent.
		return parent.isRangeVisible(t0 - scrollOffset, t1 - scrollOffset);
	}

	/**
	 * вернуть выделенный в данный момент компонент. рекурсивный метод - у
	 * контейнера-потомка посмотреть своего активного ребенка.
	 * @return текущий выделенный компонент или null
	 */
	public final Component getSelected() {
		try {
			// A negative or stale index throws, which is caught and turned into null.
			final Component c = (Component) components.elementAt(selectedIndex);
			if (c instanceof Container) {
				return ((Container) c).getSelected();
			}
			return c;
		} catch (Exception ex) {
			return null;
		}
	}

	public final Page getPage() {
		return this;
	}

	public final void setSelected(int pos) {
		selectedIndex = pos;
	}

	public final int getTopY() {
		return 0;
	}

	public final Component findComponentById(int id) {
		try {
			for (int i = 0; i < components.size(); ++i) {
				final Component p = (Component) components.elementAt(i);
				if (p.id == id) {
					return p;
				}
				final Component r;
				if (p instanceof Container
						&& (r = ((Container) p).findComponentById(id)) != null) {
					return r;
				}
			}

			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	public final void invalidate() {
		parent.invalidate();
	}

	/**
	 * сохранить все компоненты страницы в поток
	 *
	 * @param out
	 * @exception java.io.IOException
	 */
	public final void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			c.save(out);
		}
	}

	public final int getViewHeight() {
		return parent.getHeightLimit();
	}

	/**
	 * обработать событие от пользователя
	 * @param evt текущее событие
	 * @return true - обработано, false - событие можно обрабатывать по
	 * умолчанию
	 */
	final public boolean handleEvent(InputEvent evt) {
		boolean handled = false;
		BaseScreen screen = MainCanvas.currentScene();
		try {
			// переводим пиксель тача в смещение от начала страницы
			final int offsetY = evt.y - parent.getTopY() + scrollOffset;

			switch (evt.type) {
				case 1:
				case 4:
				case 6:
					if (selectedIndex >= 0) {
						final Component c = (Component) components.elementAt(selectedIndex);

						// A type 6 event with key 2 or 5 on an InputComponent goes to that
						// component without page navigation.
						if (evt.type == 6
								&& (evt.y == Canvas.LEFT || evt.y == Canvas.RIGHT)
								&& c instanceof InputComponent) {
							return c.handleInput(evt);
						}

						if (c instanceof Container && c.handleInput(evt)) {
							return true;
						}

						// On a container, key 2 or 5 of type 1 is remembered and consumed. A type
						// 3 or 5 event with the same key performs the move later.
						if (c instanceof Container &&
								evt.type == 1 &&
								(evt.y == Canvas.LEFT || evt.y == Canvas.RIGHT)) {
							pendingKey = evt.y;
							return true;
						}

						// A type 4 event with the remembered key clears it and leaves the event to
						// default handling.
						if (pendingKey == evt.y &&
								(c instanceof Container) &&
								evt.type == 4 &&
								(evt.y == Canvas.LEFT || evt.y == Canvas.RIGHT)) {
							pendingKey = 0;
							return false;
						}
					}

					switch (evt.y) {
						case Canvas.UP:
							handled = findPrevious(this, components, selectedIndex);
							break;
						case Canvas.LEFT:
							handled = moveLeft(this, components, selectedIndex);
							break;
						case Canvas.RIGHT:
							handled = moveRight(this, components, selectedIndex);
							break;
						case Canvas.DOWN:
							handled = findNext(this, components, selectedIndex);
							break;
						default:
							handled = false;
							break;
					}

					if (!handled
							&& evt.type != 1
							&& evt.type != 6
							&& evt.type == 3
							&& (evt.y == Canvas.UP || evt.y == Canvas.DOWN)) {
						handled = true;
					}
					break;

				case 3:
				case 5:
					if (selectedIndex < 0) {
						return false;
					}

					if (pendingKey == evt.y) {
						pendingKey = 0;
						switch (evt.y) {
							case Canvas.UP:
								handled = findPrevious(this, components, selectedIndex);
								break;

							case Canvas.LEFT:
								handled = moveLeft(this, components, selectedIndex);
								break;

							case Canvas.RIGHT:
								handled = moveRight(this, components, selectedIndex);
								break;

							case Canvas.DOWN:
								handled = findNext(this, components, selectedIndex);
								break;

							default:
								handled = false;
								break;
						}
					}

					if (!handled) {
						handled = ((Component) components.elementAt(selectedIndex)).handleInput(evt);
					}
					MainCanvas.setIdleTimer();
					break;

				// начало drag-операции
				case 7:
					pressX = evt.x;
					pressY = evt.y;
					lastY = pressY;
					lastX = pressX;

					Component p = (Component) findComponentAt(evt.x, offsetY);
					if (p != null && p.isSelectable()) {
						selectedIndex = components.indexOf(p);
						handled = p.handleInput(new InputEvent(evt.type, evt.x, offsetY, evt.time));
					}
					break;

				case 8:
					// A move without a recorded press, either before any press or after a release,
					// is consumed and ignored.
					if (pressX < 0 || pressY < 0) {
						return true;
					}

					// Content shorter than the view never drag-scrolls.
					if (contentHeight < screen.computeViewHeight()) {
						return true;
					}

					Component s = (Component) findComponentAt(evt.x, offsetY);
					if (s != null && s.isSelectable()) {
						selectedIndex = components.indexOf(s);
						handled = s.handleInput(new InputEvent(evt.type, evt.x, offsetY, evt.time));
					}

					if (!handled) {
						// Scrolls by the finger's movement since the last event: a press at 200
						// and a move to 180 scroll down 20. pressY is updated below so the next
						// step is incremental.
						scrollOffset += pressY - evt.y;

						// Clamped to the range from 0 to contentHeight minus the view height. The
						// check above keeps that upper bound non-negative.
						if (scrollOffset < 0) {
							scrollOffset = 0;
						} else if (scrollOffset > contentHeight - screen.computeViewHeight()) {
							scrollOffset = contentHeight - screen.computeViewHeight();
						}

						pressY = evt.y;
						handled = true;
					}
					break;

				case 9:
					Component p1 = null;
					// отпускание считается нажатием, только если палец почти не сдвинулся
					if (Math.abs(lastY - evt.y) < 4
						&& Math.abs(lastX - evt.x) < 10) {
						p1 = (Component) findComponentAt(evt.x, offsetY);
					}

					if (p1 != null) {
						handled = p1.handleInput(new InputEvent(evt.type, evt.x, offsetY, evt.time));
					}
					pressX = -1;
					pressY = -1;
					break;

				default:
					if (selectedIndex < 0) {
						break;
					}
					// Other event types go straight to the selected component, if any.
					return ((Component) components.elementAt(selectedIndex)).handleInput(evt);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return handled;
	}

	/**
	 * подготовка к рендерингу: расчет размеров компонентов и их размещение
	 * по строкам. исключение перехватывается, чтобы показать пользователю.
	 */
	public final void prepare() {
		// _step records how far the last item got and is shown in the error menu.
		int _step = 0;
		try {
			int x = 2, y = 2, pad = 0;

			synchronized (components) {

				Enumeration en = components.elements();

				int ttl = 0;

				// компоненты, растягиваемые на свободное место по высоте
				final Vector wideElements = new Vector();
				// компоненты текущей строки
				final Vector line = new Vector();

				while (en.hasMoreElements()) {
					final Component item = (Component) en.nextElement();

					// A new line starts when breakBefore is false or fewer than 10 pixels remain
					// before contentWidth.
					if (!item.breakBefore || x + 10 > contentWidth) {
						// начало новой строки
						x = 2;
						y += pad;

						// RectItem and unselectable Block items get no 3-pixel gap above them.
						if (!(item instanceof RectItem)
								&& (!(item instanceof Block) || item.isSelectable())) {
							y += 3; // отступ между строками
						}

						// ttl is the lowest bottom (top plus padding) seen so far, so a new line
						// never starts above a taller item from the previous line.
						if (y < ttl) {
							y = ttl;
						}

						pad = 0;
						line.removeAllElements();
					}

					// A RectItem keeps its own x. Only y is assigned by the flow.
					if (!(item instanceof RectItem)) {
						item.x = x;
					}

					item.y = y;
					item.measure();
					_step = 1;

					// layout may move the item, so the position and padding are read back through
					// getTop and getRight.
					item.layout(x, y, line, contentWidth);
					if (item.expandable) {
						wideElements.addElement(item);
					}
					_step = 2;
					int padding = (item).getPadding();
					_step = 3;
					int itemY = (item).getTop();
					_step = 4;

					// Within one line, pad keeps the largest padding. It restarts when layout
					// moved the item to another y.
					if (y != itemY || pad < padding) {
						pad = padding;
					}
					x = (item).getRight();
					y = itemY;
					_step = 5;

					if (y + padding > ttl) {
						ttl = y + padding;
					}

					if (itemY > ttl) {
						ttl = itemY;
					}

					line.addElement(item);

				}

				// Page height is the last line's top plus its padding and a 3-pixel bottom margin.
				contentHeight = y + pad + 3;
				prepared = true;
				int free = getViewHeight() - contentHeight;

				if (free > 0 && wideElements.size() > 0) {
					final int delta = free / wideElements.size();
					final int last = free % wideElements.size();

					// распределяем свободное место и сдвигаем нижележащие компоненты
					for (int j = 0; j < wideElements.size(); ++j) {
						Component l = (Component) wideElements.elementAt(j);
						// The remainder goes to the last expandable item: free = 10 over 3 items
						// gives heights +3, +3 and +4.
						l.adjustHeight(0, delta + (j < wideElements.size() - 1 ? 0 : last));
						int index = components.indexOf(l);

						// Everything after the grown item moves down by delta, so later expandable
						// items are shifted before their own growth.
						for (int i = index + 1, k = components.size() - 1; i <= k; ++i) {
							Component c = (Component) components.elementAt(i);
							c.shiftY(delta);
						}
					}
				}

			}

			// компоненты расставлены - теперь выделить первый выделяемый
			if (selectedIndex < 0) {
				// Starting at -1, this checks elements from index 0 and selects the first
				// selectable one. If none is selectable, selectedIndex stays negative.
				for (int i = selectedIndex; i < components.size() - 1; ++i) {
					Component fo = (Component) components.elementAt(i + 1);
					if (fo.isSelectable()) {
						selectedIndex = i + 1;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			MainCanvas.pushMenu(Strings.get(Strings.PREPARE_ERROR),
					"Ошибка в Page.prepare():\n "
					+ _step + "\n" + ex.toString(),
					(byte) 1);
		}

		// Runs even when layout failed and the error menu was pushed.
		Belrivex.imageCache.requestFlush();
	}

	/**
	 * отрисовка страницы на экране: проверка видимости компонентов
	 * с учетом смещения прокрутки.
	 * @param g графический контекст
	 */
	final public void paint(Graphics g) {
		final int scrollHeight = parent.getHeightLimit();
		if (components.size() > 0) {
			synchronized (components) {
				int i = 0;
				try {
					for (; i < components.size(); ++i) {
						// The selected component is skipped here and drawn last, so its focus
						// frame lies over its neighbours.
						if (i == selectedIndex) {
							continue;
						}

						final Component p = (Component) components.elementAt(i);
						final int y0 = p.y - scrollOffset;
						final int y1 = p.y + p.getHeight() - scrollOffset;

						if (parent.isRangeVisible(y0, y1)) {
							p.paint(g);
						}
					}

					// оверлеи компонентов, попадающих в экран хотя бы частично
					for (int n = 0; n < components.size(); ++n) {
						if (n == selectedIndex) {
							continue;
						}

						final Component p = (Component) components.elementAt(n);
						// An overlay is drawn when the item crosses the top edge, crosses the
						// bottom edge, or lies fully inside. An item taller than the view that
						// covers it matches the first case.
						if ((p.y < scrollOffset && p.y + p.getHeight() > scrollOffset)
								|| (p.y < scrollOffset + scrollHeight
								&& p.y + p.getHeight() > scrollOffset + scrollHeight)
								|| (p.y >= scrollOffset
								&& p.y + p.getHeight() <= scrollOffset + scrollHeight)) {
							p.paintOverlay(g);
						}
					}

					if (selectedIndex >= 0) {
						final Component p = (Component) components.elementAt(selectedIndex);

						// точно так же с выделенным
						if ((p.y < scrollOffset && p.y + p.getHeight() > scrollOffset)
								|| (p.y < scrollOffset + scrollHeight
								&& p.y + p.getHeight() > scrollOffset + scrollHeight)
								|| (p.y >= scrollOffset
								&& p.y + p.getHeight() <= scrollOffset + scrollHeight)) {
							p.paintFocused(g);
							p.paintOverlay(g);

							// Debug output is drawn only outside a game and while idleTimer is
							// between 0 and 3000.
							if (!MainCanvas.gameRunning
									&& MainCanvas.idleTimer > 0
									&& MainCanvas.idleTimer < 3000) {
								p.paintHint(g);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					String s = "Page.paint(): " + ex.toString();
				}
			}
		}
	}

	/**
	 * обработчик таймеров. если ничего не происходит - вернуть false.
	 * @param t0 время, прошедшее с предыдущего вызова
	 * @return true если требуется перерисовка
	 */
	final public boolean update(long t0) {

		boolean result = false;
		for (int i = 0; i < components.size(); ++i) {
			final Component p = (Component) components.elementAt(i);
			// The right-hand `|| result` keeps every component's updateTimers call running;
			// putting result first would skip the remaining timers after the first true.
			result = p.updateTimers(t0) || result;
		}

		if (scrollVelocity > 0) {
			// Step in pixels for this tick: t0 = 50 and Config.scrollSpeed = 400 give 20. It is capped at
			// the remaining velocity so the velocity reaches exactly 0.
			long delta = t0 * Config.scrollSpeed / 1000;
			if (scrollVelocity < delta) {
				delta = scrollVelocity;
			}

			scrollVelocity -= delta;
			scrollOffset += delta;

			if (scrollOffset + getViewHeight() > contentHeight) {
				scrollOffset = contentHeight - getViewHeight();
			}

			if (bookMode) {
				Navigator.put("Book", 2, scrollOffset);
			}

			// Returns true while any velocity is left, so repainting continues until the scroll
			// has finished.
			return true;

		} else if (scrollVelocity < 0) {
			long delta = t0 * Config.scrollSpeed / 1000;
			if (-scrollVelocity < delta) {
				delta = -scrollVelocity;
			}

			scrollVelocity += delta;
			scrollOffset -= delta;

			if (scrollOffset < 0) {
				scrollOffset = 0;
			}

			if (bookMode) {
				Navigator.put("Book", 2, scrollOffset);
			}

			return true;
		}

		return result;

	}

	/**
	 * вернуть компонент, находящийся на данном пикселе, null, если ничего нет
	 * @param x
	 * @param y
	 * @return
	 */
	private Selectable findComponentAt(int x, int y) {
		for (int j = 0; j < components.size(); ++j) {
			final Component p = (Component) components.elementAt(j);
			// The first hit in vector order wins when items overlap.
			if (p.hitTest(x, y)) {
				return p;
			}
		}

		return null;
	}

	public final int getWidth() {
		return BaseScreen.screenWidth;
	}

	/**
	 * Макс. размер по ширине
	 */
	public final int getMaxWidth() {
		return BaseScreen.screenWidth - 6;
	}

	public final int getHeightLimit() {
		return -1;
	}

	/**
	 * заместить компонент на странице новым с тем же id
	 * @param q новый компонент
	 * @see addComponent
	 */
	public final void replaceComponent(Component q) {
		synchronized (components) {
			outer:
			for (int i = 0; i < components.size(); ++i) {
				final Component c = (Component) components.elementAt(i);
				// A nested replacement through replaceChild is tried before the top-level id
				// match. Only the first match is replaced.
				if (c.replaceChild(q)) {
					prepared = false;
					prepare();
					break outer;
				} else if (c.id == q.id) {
					components.setElementAt(q, i);
					// The new component takes over the parent of the one it replaces.
					q.parent = c.parent;

					if (i == selectedIndex && !q.isSelectable()) {
						// шаг 1 - найти предыдущий выделяемый
						int k = (selectedIndex > 0) ? selectedIndex - 1 : selectedIndex;

						for (; k >= 0; --k) {
							Component prev = (Component) components.elementAt(k);
							if (prev.isSelectable()) {
								selectedIndex = k;
								break;
							}
						}

						// шаг 2 - иначе следующий выделяемый
						if (!((Component) components.elementAt(selectedIndex)).isSelectable()) {
							for (int v = selectedIndex + 1; v < components.size(); ++v) {
								Component g = (Component) components.elementAt(v);
								if (g.isSelectable()) {
									selectedIndex = v;
									break;
								}
							}
						}
					}

					prepared = false;
					prepare();
					break outer;
				}
			}
		}
	}

	public final void addCommand(Command2 node) {
		MainCanvas.idleTimer = 0;
		synchronized (components) {
			for (int i = 0; i < components.size(); ++i) {
				Component c = (Component) components.elementAt(i);
				// A top-level match ends the loop. Containers are searched recursively on the way.
				if (c.id == node.targetId) {
					node.target = c;
					MainCanvas.emptyScene.showMenu(node);
					break;
				} else if (c instanceof Container) {
					((Container) c).addCommand(node);
				}
			}
		}
	}

	public final String getUrl() {
		return url;
	}

	public final void handleCommand(int id, String data) {
		synchronized (components) {
			for (int i = 0; i < components.size(); ++i) {
				final Component p = (Component) components.elementAt(i);
				// The first component that accepts the command stops delivery.
				if (p.onCommand(id, data)) {
					break;
				}
			}
		}
	}

	/**
	 * перейти к предыдущему компоненту от текущего. если подходящего нет -
	 * прокрутить страницу вверх.
	 * @return было ли выполнено перемещение
	 * @see findNext(Container, Vector, int)
	 */
	public final static boolean findPrevious(Container container, Vector components, int pos) {
		int height, top, ny = -1, na = -1, nn = -1, k = pos;

		if (pos >= 0) {
			Component s = ((Component) components.elementAt(pos));

			// isAtTop returning true means the selected item keeps the key, and selection does not
			// move.
			if (s.isAtTop()) {
				return true;
			}

			while (k > 0) {
				final Component iter = (Component) components.elementAt(--k);
				height = iter.getHeight();
				top = iter.y + height;

				// достаточно того, что нижняя граница попадает в экран
				if (iter.isSelectable() && iter.parent.isRangeVisible(top, top)) {
					if (iter.y < s.y) {
						if (overlaps(s.getX(), s.getWidth(), iter.getX(), iter.getWidth())) {
							nn = k;
							break;

						} else if (iter.y > s.y + s.getHeight()
								&& na < 0
								&& overlaps(0, iter.parent.getWidth(), iter.x, iter.getWidth())
								&& ny > iter.y) {
							na = k;
							ny = iter.y;
							new StringBuffer().append("setting maybe to ").append(k).append(" (selected = ").append(pos).append(")").toString();
						}
					}
				}
			}
		}

		if (nn < 0 && na >= 0) {
			nn = na;
		}

		int nn2 = nn;
		Page p = container.getPage();

		if (nn2 > -1) {
			final Component c = (Component) components.elementAt(nn2);

			if (-1 > c.getHeight()
					&& !container.isRangeVisible(c.y, c.y)
					&& p.scrollOffset > 0) {
				p.scrollVelocity -= 40;

			} else {
				container.setSelected(nn2);
			}

			return true;

		} else if (p.scrollOffset > 0) {
			// When nothing is found and the page is not at the top, it scrolls up instead and
			// returns false.
			p.scrollVelocity = -40;
		}

		return false;
	}

	/**
	 * перейти к следующему компоненту от текущего. если подходящий не виден -
	 * прокрутить страницу вниз.
	 * @param container контейнер, в котором идет поиск
	 * @param pos текущий номер компонента
	 * @return было ли выполнено перемещение
	 * @see findPrevious(Container, Vector, int)
	 */
	public final static boolean findNext(Container container, Vector components, int pos) {

		int next = pos, i, nn = -1, ny = -1, na = -1;

		Page p = container.getPage();

		final int scrollHeight = p.parent.getHeightLimit();

		// ничего не выбрано - выбрать первый выделяемый
		if (pos < 0) {
			while (next < components.size() - 1) {
				if (((Component) components.elementAt(++next)).isSelectable()) {
					nn = next;
					container.setSelected(nn);
					break;
				}
			}
		} else {
			Component s = ((Component) components.elementAt(pos));

			if (s.isAtBottom()) {
				return true;
			}

			while (next < components.size() - 1) {
				final Component iter = (Component) components.elementAt(++next);
				iter.getHeight();
				i = iter.y;

				// Only selectable items whose top is inside the viewport are candidates.
				if (!iter.isSelectable()
						|| !iter.parent.isRangeVisible(i, i)) {
					continue;
				}

				// Once a full-width fallback row is known, later rows end the search.
				if (ny > 0 && iter.y > ny) {
					break;
				}

				if (s.y < iter.y) {
					if (overlaps(s.getX(), s.getWidth(), iter.getX(), iter.getWidth())) {
						nn = next;
						break;

					} else if (iter.y > s.y + s.getHeight()
							&& na < 0
							&& overlaps(0, iter.parent.getWidth(), iter.x, iter.getWidth())
							&& ny < iter.y) {
						// кандидат на всю ширину экрана
						na = next;
						ny = iter.y;
						new StringBuffer().append("setting maybe to ").append(next).append(" (selected = ").append(pos).append(")").toString();
					}
				} else if (s.y == iter.y
						&& iter.getX() <= s.x
						&& (s.y + s.getHeight() < iter.y + iter.getHeight())) {
					nn = next;
					break;
				}
			}

			if (nn < 0 && na >= 0) {
				nn = na;
			}
		}

		int nn2 = nn;

		if (nn2 > -1) {
			final Component y0 = (Component) components.elementAt(nn2);
			// Visibility is tested at the bottom or 40 pixels below the top, whichever is smaller:
			// y = 500 with height 300 tests 540, so a tall item needs only its first 40 pixels on
			// screen.
			final int y1 = Math.min(y0.y + y0.getHeight(), y0.y + 40);

			// Scrolls instead of selecting when the target is not yet visible enough. It still
			// returns true because the key was used.
			if (!p.isRangeVisible(y1, y1)) {
				p.scrollVelocity = 40;

			} else {
				container.setSelected(nn2);
			}

			return true;

		} else if (p.contentHeight - p.scrollOffset > scrollHeight
				&& p.contentHeight > scrollHeight) {
			p.scrollVelocity += 40;
		}

		return false;
	}

	/**
	 * проверить, пересекаются ли отрезки [start, start+width) и
	 * [start2, start2+width2) или совпадают ли их концы
	 */
	private static boolean overlaps(int start, int width, int start2, int width2) {

		boolean result = false;
		// Equal starts or equal ends count as overlapping even for zero widths. Segments that only
		// touch do not: overlaps(0, 10, 10, 5) is false.
		if (start == start2 || (start + width == start2 + width2)) {
			result = true;
		} else {
			result = (start < start2) && (start + width > start2);
		}

		return result || (start > start2) && (start2 + width2 > start);
	}

	public final static boolean moveLeft(Container t, Vector vec, int pos) {
		int j = -1,
				i = pos;
		Component s;

		if (i < 0) {
			return false;
		}

		if ((s = ((Component) vec.elementAt(i))).atLeftBound()) {
			return true;
		}

		while (i > 0) {
			iter : {
				final Component c = (Component) vec.elementAt(--i);

				c.getHeight();
				if (!c.isSelectable()) {
					break iter;
				}

				// The scan stops at the first selectable item that starts at or beyond the right
				// edge of s.
				if (s.x + s.getWidth() <= c.getX()) {
					break;
				}

				// The first selectable item whose bottom reaches the top of s is chosen.
				if (c.y + c.getHeight() >= s.y) {
					j = i;
					break;
				}

				if (c.y < s.y) {
					break;
				}
			}
		}

		if (j >= 0) {
			t.setSelected(j);

			final Component d = (Component) vec.elementAt(j);
			// Selection changes first. If the new item's bottom is off screen, velocity is added
			// to scroll toward it.
			if (!t.isRangeVisible(d.y + d.getHeight(), d.y + d.getHeight())) {
				final Page p = t.getPage();
				p.scrollVelocity += 40;
			}

			return true;
		}

		return false;
	}

	public final static boolean moveRight(Container t, Vector vec, int pos) {
		int j = -1,
				i = pos;
		Component s;

		if (i < 0) {
			return false;
		}

		if ((s = ((Component) vec.elementAt(i))).atRightBound()) {
			return true;
		}

		while (i < vec.size() - 1) {

			iter : {
				final Component c = (Component) vec.elementAt(++i);

				c.getHeight();
				if (!c.isSelectable()) {
					break iter;
				}

				// The scan stops at the first selectable item that starts at or left of s.
				if (s.getX() >= c.x) {
					break;
				}

				// The first selectable item whose top falls within the vertical span of s is
				// chosen.
				if (c.y >= s.y && c.y <= s.y + s.getHeight()) {
					j = i;
					break;
				}

				if (c.y > s.y) {
					break;
				}
			}
		}

		if (j >= 0) {
			t.setSelected(j);

			final Component d = (Component) vec.elementAt(j);
			if (!t.isRangeVisible(d.y + d.getHeight(), d.y + d.getHeight())) {
				final Page p = t.getPage();
				p.scrollVelocity += 40;
			}

			return true;
		}

		return false;
	}

}
