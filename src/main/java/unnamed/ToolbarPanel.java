/*
 * Static strip under the header showing one small button per item, with the selected item drawn as
 * the selector image, plus an icon column for protocol services whose hasTyping is true. layout
 * must run first: it stores the count and selection, works out how many buttons fit, picks one of
 * three scroll modes and rebuilds the service list. paint draws the strip and records its top.
 * handlePointer uses that top to map taps to items, or to open and close the list of service
 * icons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ToolbarPanel {
    private static int itemCount = 0;
    private static int selectedIndex = 0;
    /**
     * -1 means no hovered item; it is reset whenever layout gets a new selection.
     */
    private static int hoverIndex = -1;
    /**
     * 0 means the selection is near the start and buttons begin at item 0; 1 keeps the selection
     * at a fixed middle slot; 2 shows the last halfVisible items.
     */
    private static int mode;
    private static int visibleCount = 0;
    private static int halfVisible;
    /**
     * Strip height, which is the font height plus a quarter and is raised to at least 18 by
     * layout; buttons are half this size.
     */
    private static int itemSize = MainCanvas.fontHeight() + (MainCanvas.fontHeight() / 4);
    private static int top;
    /**
     * 16 pixels per listed service, the row height of the expanded icon column.
     */
    private static int contentHeight = 0;
    private static boolean expanded = false;
    private static Vector items = new Vector();
    public static Image placeholderIcon = null;

    public ToolbarPanel() {
    }

    public static void layout(int total, int selected) {
        if (itemSize < 18) {
            itemSize = 18;
        }

        itemCount = total;
        if (selected != selectedIndex) {
            hoverIndex = -1;
        }

        selectedIndex = selected;
        // Buttons that fit are the screen width minus 38, divided by the selector width. A
        // 240-wide screen with a 20-wide selector gives 10, so halfVisible is 6; with 20 items,
        // selections 0 to 5 use mode 0, 6 to 14 use mode 1 and 15 to 19 use mode 2.
        visibleCount = (BaseScreen.screenWidth - 38) / (MainCanvas.selectorImage != null ? MainCanvas.selectorImage.getWidth() : itemSize);
        halfVisible = visibleCount / 2 + 1;
        if (selectedIndex < halfVisible) {
            mode = 0;
        } else if (selectedIndex > itemCount - halfVisible) {
            mode = 2;
        } else {
            mode = 1;
        }

        items.removeAllElements();
        contentHeight = 0;

        for (int i = 0; i < ProtocolService.getInstanceCount(); i++) {
            ProtocolService service = ProtocolService.getInstance((byte) i);
            if (service.hasTyping()) {
                items.addElement(service);
                contentHeight += 16;
            }
        }

    }

    public static void paint(Graphics g) {
        // top is set only here, so pointer events before the first paint are tested against 0.
        top = MainCanvas.emptyScene.getHeaderHeight();
        g.setColor(13948116);
        g.fillRect(0, top, BaseScreen.screenWidth, itemSize);
        g.setColor(Palette.getColor(4));
        g.drawLine(0, top + itemSize, BaseScreen.screenWidth, top + itemSize);
        g.setColor(11776947);
        g.drawLine(0, top, BaseScreen.screenWidth, top);
        // Without a selector image, only the background and border lines are drawn.
        if (MainCanvas.selectorImage == null) {
            return;
        }

        int xPos = 0;
        int xStart = 27;
        // Buttons are half the strip height and start a quarter down plus one pixel, so a strip of
        // 20 gets 10-pixel buttons at top+6, spaced 12 apart from x 27.
        int buttonHalf = itemSize >> 2;
        switch (mode) {
            case 0:
                int i = 0;

                // Draws items from 0 up to visibleCount-2 or the last item, whichever comes first.
                // The last item gets its own colours, and a right arrow follows when not all items
                // fit.
                while (i < visibleCount - 1 && i <= itemCount - 1) {
                    if (i == selectedIndex) {
                        g.drawImage(MainCanvas.selectorImage, xStart, top + itemSize + 1, Graphics.BOTTOM | Graphics.LEFT);
                        xPos = xStart;
                    } else if (i == itemCount - 1) {
                        drawButton(g, xStart, top + buttonHalf + 1, itemSize >> 1, 10541237, 2651728);
                    } else {
                        drawButton(g, xStart, top + buttonHalf + 1, itemSize >> 1, i == hoverIndex ? 11474709 : Palette.getColor(50), Palette.getColor(21));
                    }

                    xStart += (itemSize >> 1) + 2;
                    ++i;
                }

                if (itemCount >= visibleCount) {
                    g.drawImage(MainCanvas.arrowRightImage, xStart, top + (itemSize >> 1), Graphics.VCENTER | Graphics.LEFT);
                }
                break;
            case 1:
                g.drawImage(MainCanvas.arrowLeftImage, 25, top + (itemSize >> 1), Graphics.VCENTER | Graphics.LEFT);
                xStart += (itemSize >> 1) + 2;

                // The selected button stays at slot halfVisible - 1; slot j shows item
                // j + selectedIndex - halfVisible + 1.
                for (int j = 1; j < visibleCount - 1; ++j) {
                    if (j == halfVisible - 1) {
                        g.drawImage(MainCanvas.selectorImage, xStart, top + itemSize + 1, Graphics.BOTTOM | Graphics.LEFT);
                        xPos = xStart;
                    } else {
                        drawButton(g, xStart, top + buttonHalf + 1, itemSize >> 1, j + selectedIndex - halfVisible + 1 == hoverIndex ? 11474709 : Palette.getColor(50), Palette.getColor(21));
                    }

                    xStart += (itemSize >> 1) + 2;
                }

                g.drawImage(MainCanvas.arrowRightImage, xStart, top + (itemSize >> 1), Graphics.VCENTER | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(MainCanvas.arrowLeftImage, 25, top + (itemSize >> 1), Graphics.VCENTER | Graphics.LEFT);
                xStart += (itemSize >> 1) + 2;
                // With 20 items and halfVisible 6, items 14 to 19 are drawn after the left arrow.
                int first = itemCount - halfVisible;

                for (int k = first; k < itemCount; ++k) {
                    if (k == selectedIndex) {
                        g.drawImage(MainCanvas.selectorImage, xStart, top + itemSize + 1, Graphics.BOTTOM | Graphics.LEFT);
                        xPos = xStart;
                    } else if (k == itemCount - 1) {
                        drawButton(g, xStart, top + buttonHalf + 1, itemSize >> 1, 10541237, 2651728);
                    } else {
                        drawButton(g, xStart, top + buttonHalf + 1, itemSize >> 1, k == hoverIndex ? 11474709 : Palette.getColor(50), Palette.getColor(21));
                    }

                    xStart += (itemSize >> 1) + 2;
                }
        }

        int selW = MainCanvas.selectorImage.getWidth();
        g.setColor(14474460);
        // The two border lines break for the selector's width at xPos; xPos stays 0 when the
        // selected item is not drawn.
        g.drawLine(0, top + itemSize + 1, xPos, top + itemSize + 1);
        g.drawLine(xPos + selW, top + itemSize + 1, BaseScreen.screenWidth - 5, top + itemSize + 1);
        g.setColor(15198183);
        g.drawLine(0, top + itemSize + 2, xPos - 1, top + itemSize + 2);
        g.drawLine(xPos + selW + 1, top + itemSize + 2, BaseScreen.screenWidth - 5, top + itemSize + 2);
        if (!expanded) {
            // When collapsed, only the first service icon shows, or the placeholder when there are
            // none. When expanded, a 25-wide panel lists every icon 16 pixels apart.
            if (items.size() > 0) {
                g.drawImage(((ProtocolService) items.elementAt(0)).getMessageIcon(), 4, top + 3, Graphics.TOP | Graphics.LEFT);
            } else if (placeholderIcon != null) {
                g.drawImage(placeholderIcon, 0, top + 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(Palette.getColor(50));
            g.fillRect(0, top, 25, contentHeight + 4);
            g.setColor(Palette.getColor(22));
            g.drawRect(-1, top, 24, contentHeight + 3);

            for (int k = 0; k < items.size(); ++k) {
                g.drawImage(((ProtocolService) items.elementAt(k)).getMessageIcon(), 4, top + 3 + (k << 4), Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    private static void drawButton(Graphics g, int x, int y, int size, int fillColor, int strokeColor) {
        // round buttons for this build, square ones otherwise
        if (Belrivex.refId == 8001) {
            if (size % 2 > 0) {
                --size;
            }

            g.setColor(fillColor);
            g.fillArc(x, y, size, size, 0, 360);
            g.setColor(strokeColor);
            g.drawArc(x, y, size, size, 0, 360);
        } else {
            g.setColor(fillColor);
            // drawRect covers one pixel more than its width, so size-1 makes the fill and the
            // outline both span size by size.
            g.fillRect(x, y, size - 1, size - 1);
            g.setColor(strokeColor);
            g.drawRect(x, y, size - 1, size - 1);
        }

    }

    public static boolean handlePointer(InputEvent e) {
        // Returns true only for type-7 or type-9 events on the strip while collapsed; when
        // expanded, a type-7 event closes the list and still returns false.
        boolean handled = false;
        if (expanded) {
            if (e.type == 7) {
                if (e.x < 19 && e.y >= top && e.y < top + contentHeight) {
                    int index = 0;
                    // Rows are 16 pixels high from top, so top 30 and y 50 pick the second
                    // service. A single entry is taken directly.
                    if (contentHeight != 16) {
                        index = (e.y - top) / 16;
                    }

                    ProtocolService.selectService(((ProtocolService) items.elementAt(index)).getServiceId());
                }

                expanded = false;
            }
        } else if (e.y >= top && e.y <= top + itemSize) {
            switch (e.type) {
                case 7:
                    if (e.x < 19) {
                        // In the icon column, one service is selected at once, several open the
                        // list, and none does nothing.
                        if (items.size() > 0) {
                            if (items.size() == 1) {
                                ProtocolService.selectService(((ProtocolService) items.elementAt(0)).getServiceId());
                            } else {
                                expanded = true;
                            }
                        }
                    } else {
                        hoverIndex = indexFromX(e.x);
                    }

                    handled = true;
                    break;
                case 9:
                    if (e.x < 19) {
                        // A type-9 event on the icon column sets gameRunning only when no service
                        // is listed and a placeholder icon exists.
                        if (items.size() <= 0 && placeholderIcon != null) {
                            MainCanvas.gameRunning = true;
                        }
                    } else {
                        hoverIndex = indexFromX(e.x);
                        // A non-negative hovered item is also copied to the scene's historyIndex.
                        if (hoverIndex >= 0) {
                            MainCanvas.emptyScene.historyIndex = hoverIndex;
                        }
                    }

                    handled = true;
            }
        }

        return handled;
    }

    // The item under x: slots start at x 27 as paint draws them, and in modes 1 and 2 slot 0 is
    // the left arrow, which stands for the item before the first one shown.
    private static int indexFromX(int x) {
        int px = -1;
        switch (mode) {
            case 0:
                // With itemSize 20 the step is 12, so x 45 gives slot 1: item 1 in mode 0, item
                // 1+10-6+1 = 6 in mode 1 with selectedIndex 10 and halfVisible 6, and item
                // 1+20-6-1 = 14 in mode 2 with 20 items.
                px = (x - 27) / ((itemSize >> 1) + 2);
                break;
            case 1:
                px = (x - 27) / ((itemSize >> 1) + 2) + selectedIndex - halfVisible + 1;
                break;
            case 2:
                px = (x - 27) / ((itemSize >> 1) + 2) + itemCount - halfVisible - 1;
                break;
        }

        return px;
    }
}
