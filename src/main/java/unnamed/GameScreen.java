/*
 * Shows a Page below the screen header: it paints the page shifted by the page's scroll offset
 * into the area under the header, then the current scene's scrollbar, then the header. Input goes
 * to the page's root node while that node is open, and to the page otherwise. Many Container
 * members here are empty or return null or false, because the page holds the content.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class GameScreen
extends HeaderScreen
implements Container {
    private Page scene;

    public final Command2 getCommand() {
        if (this.scene != null) {
            return this.scene.rootNode;
        }
        return null;
    }

    /**
     * The page is prepared at most once, by the first setScene that finds it unprepared; scene
     * must not be null because it is dereferenced at once.
     */
    public final void setScene(Page scene) {
        this.scene = scene;
        if (!this.scene.prepared) {
            this.scene.prepare();
        }
    }

    public final void addCommand(Command2 background) {
    }

    public final int getWidth() {
        return BaseScreen.screenWidth;
    }

    public final int getMaxWidth() {
        return BaseScreen.screenWidth - 6;
    }

    public final int getHeightLimit() {
        return BaseScreen.screenHeight;
    }

    public final void paint(Graphics g) {
        g.setColor(this.scene.backgroundColor);
        g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        GraphicsHelper.saveClip(g);
        int height = this.getHeaderHeight();
        // Page y 0 lands just under the header, and scrolling moves it up; with a header 20 high
        // and scrollOffset 50, offsetY is -30.
        int offsetY = -this.scene.scrollOffset + height;
        g.setClip(0, height, BaseScreen.screenWidth, BaseScreen.screenHeight);
        g.translate(0, offsetY);
        this.scene.paint(g);
        g.translate(0, -offsetY);
        GraphicsHelper.restoreClip(g);
        MainCanvas.currentScene().paintScrollbar(g);
        // Drawn last, after the background fill and the scrollbar.
        this.paintHeader(g);
    }

    public final boolean isRangeVisible(int x, int y) {
        if (y > 0) {
            return true;
        }
        return false;
    }

    public final void adjustPositions(Component e) {
    }

    public final Component findComponentById(int i) {
        return null;
    }

    public final boolean handleInput(InputEvent event) {
        // A root node that captures input receives events before the scene
        if (this.scene != null && this.scene.rootNode != null && this.scene.rootNode.open) {
            return this.scene.rootNode.handleInput(event);
        }
        return this.scene.handleEvent(event);
    }

    public final void invalidate() {
    }

    public final void save(DataOutputStream out) {
    }

    public final Component getSelected() {
        return null;
    }

    public final Page getPage() {
        return this.scene;
    }

    public final boolean canClose() {
        return false;
    }

    public final boolean canGoBack() {
        return false;
    }

    public final void setSelected(int index) {
    }

    public final int getTopY() {
        return this.getHeaderHeight();
    }
}
