/*
 * Base for screens under a shared header: subclasses must supply getCommand and may override the
 * hooks, which by default refuse closing and going back and add no extra height. paint draws only
 * the header, which is the toolbar image below the scene's header area with three account names
 * centred in equal slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public abstract class HeaderScreen {
    protected void onEnter() {
    }

    public boolean canClose() {
        return false;
    }

    public boolean canGoBack() {
        return false;
    }

    public abstract Command2 getCommand();

    public static int getHeaderHeight() {
        return (BaseScreen.isFullScreen() ? 0 : MainCanvas.topBarHeight()) + MainCanvas.toolbarImage.getHeight() + 1;
    }

    public int getExtraHeight() {
        return 0;
    }

    public void paint(Graphics g) {
        paintHeader(g);
    }

    public static void paintHeader(Graphics g) {
        int yPos = MainCanvas.emptyScene.getHeaderHeight() + 1;
        g.drawImage(MainCanvas.toolbarImage, 0, yPos, 0);
        ++yPos;
        String label = null;

        for (int k = 0; k < 3; ++k) {
            int idx = ProtocolService.nextIndex(k);
            if (k == 0) {
                label = ProtocolService.accountNames[idx];
            }

            int textColor = k == 1 ? Palette.getColor(69) : Palette.getColor(70);
            // With fewer services than slots, the spare slots repeat the first slot's name.
            String text = k < ProtocolService.serviceCount ? ProtocolService.accountNames[idx] : label;
            // Centres the text in slot k of width defaultLimit and nudges the outer slots by
            // (k-1)*2 pixels: a limit of 60 and a text 40 wide put k 0 at 0+30-20-2 = 8 and k 2 at
            // 120+30-20+2 = 132.
            int xPos = k * ProtocolService.defaultLimit + ProtocolService.defaultLimit / 2 - MainCanvas.textWidth(text, MainCanvas.currentFont()) / 2 + (k - 1 << 1);
            MainCanvas.drawClippedText(g, xPos, yPos, ProtocolService.defaultLimit, text, false, textColor);
        }

    }
}
