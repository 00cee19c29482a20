/*
 * Text field that sends what is typed as a byte packet to NetworkReader.onPacket, and draws itself
 * as a box with rounded corners and an optional search icon. openSearch opens an InputBox on this
 * field, and sendText takes the text. When the component carries data, the text is spliced into
 * that data at an offset held in its last four bytes, and the length in bytes 3 to 6 is rewritten.
 * Without data, the raw text bytes are sent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.MainCanvas;

public final class SearchField extends ButtonComponent {
    /**
     * Stays null when /search.png can't be loaded, and paintField then skips the gradient strip
     * and the icon.
     */
    private Image searchIcon;

    public SearchField(Container container) {
        super(container);

        try {
            searchIcon = Image.createImage("/search.png");
        } catch (Exception ex) {
            // Ignore missing icon.
        }
    }

    /**
     * Stores the text in every case, but sends nothing when the text is null or empty.
     */
    public final void sendText(String text) {
        this.value = text;
        if (this.value != null && this.value.length() > 0) {
            SearchField searchField = this;
            if (this.value == null || searchField.value.length() == 0) {
                return;
            }

            try {
                byte[] bytes = searchField.value.getBytes();
                int payloadOffset;
                if (searchField.data != null && searchField.data.length > 0) {
                    // A first data byte of 0 also pushes the empty scene onto the back stack
                    // before the send.
                    if (searchField.data[0] == 0) {
                        MainCanvas.emptyScene.pushToBackStack();
                    }

                    // The last four bytes hold the big-endian offset at which the text is inserted.
                    payloadOffset = searchField.data[searchField.data.length - 4] << 24
                            | (searchField.data[searchField.data.length - 3] & 0xFF) << 16
                            | (searchField.data[searchField.data.length - 2] & 0xFF) << 8
                            | (searchField.data[searchField.data.length - 1] & 0xFF);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(buffer);

                    // Writes the data before the offset, then the text with writeUTF (a two-byte
                    // length followed by modified UTF-8), then the rest of the data, including its
                    // four offset bytes. An offset outside the data makes write throw, and the
                    // catch below then drops the send.
                    dataOut.write(searchField.data, 0, payloadOffset);
                    dataOut.writeUTF(searchField.value);

                    dataOut.write(
                            searchField.data,
                            payloadOffset,
                            searchField.data.length - payloadOffset);

                    dataOut.flush();
                    buffer.flush();
                    bytes = buffer.toByteArray();
                    // Bytes 3 to 6 get the big-endian length of everything after the first 7
                    // bytes. For example, a 30-byte result stores 23.
                    int payloadLength = bytes.length - 7;
                    bytes[3] = (byte) (payloadLength >> 24);
                    bytes[4] = (byte) ((payloadLength >> 16) & 0xFF);
                    bytes[5] = (byte) ((payloadLength >> 8) & 0xFF);
                    bytes[6] = (byte) payloadLength;
                }

                NetworkReader.onPacket(bytes);
            } catch (Exception exception) {
                // Ignore send failures.
            }
        }
    }

    public final void openSearch() {
        new InputBox(this);
    }

    public final boolean accepts(long time) {
        return false;
    }

    /**
     * Draws the body first, then either the value or, when the field is unfocused and empty, the
     * hint in a dimmer palette colour. The icon and the border are drawn over these.
     */
    final void paintField(Graphics graphics, boolean focused) {
        String text = null;
        if (this.value != null && this.value.length() > 0) {
            text = this.value;
            // Because the test uses == on TextField.PASSWORD, masking happens
            // only when that flag is set alone. Each character shows as one asterisk.
            if (this.constraints == TextField.PASSWORD) {
                text = "";
                for (int i = 0; i < this.value.length(); i++) {
                    text = text + "*";
                }
            }
        }

        this.drawBody(graphics, this.x, this.y, this.width, this.height, focused);

        if (text != null && text.length() > 0) {
            MainCanvas.drawClippedText(graphics, this.x + 5, this.y + this.textOffsetY, getWidth() - 2, text, false,
                    Palette.getColor(38));
        } else if (!focused && this.hint != null) {
            MainCanvas.drawClippedText(graphics, this.x + 5, this.y + this.textOffsetY, getWidth() - 2, this.hint, false,
                    Palette.getColor(37));
        }

        if (this.searchIcon != null) {
            MainCanvas.drawGradient(graphics, this.x + this.width - this.searchIcon.getWidth(), this.y + 1,
                    this.searchIcon.getWidth() - 2, this.height - 2, 1, this.height - 2, Palette.getColor(24),
                    Palette.getColor(27));

            // The icon is centred half its width in from the right
            // edge, over the gradient strip.
            graphics.drawImage(
                    this.searchIcon,
                    this.x + this.width - (this.searchIcon.getWidth() >> 1),
                    this.y + (this.height >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        Graphics gr = graphics;
        int left = this.x;
        int top = this.y;
        int width = this.width - 1;
        int height = this.height - 1;
        Graphics g2 = gr;
        int leftX = left;
        int topY = top;
        int rightX = left + width;
        int bottomY = top + height;
        // The border is a rectangle whose four corners are cut by diagonal strokes. The corner
        // pixels are then painted in palette colour 50, the same colour PimMenu uses as its
        // background, so the corners look rounded.
        gr.setColor(Palette.getColor(focused ? 40 : 37));
        g2.drawRect(leftX, topY, width - 2, height - 2);
        g2.drawLine(leftX, topY + 2, leftX + 2, topY);
        g2.drawLine(rightX - 2, topY, rightX, topY + 2);
        g2.drawLine(leftX, bottomY - 2, leftX + 2, bottomY);
        g2.drawLine(rightX - 2, bottomY, rightX, bottomY - 2);
        g2.setColor(Palette.getColor(50));
        g2.drawLine(leftX, topY, leftX, topY);
        g2.drawLine(rightX, topY, rightX, topY);
        g2.drawLine(leftX, bottomY, leftX, bottomY);
        g2.drawLine(rightX, bottomY, rightX, bottomY);
    }

    @Override
    public final void paintBackground(Graphics graphics) {
    }
}
