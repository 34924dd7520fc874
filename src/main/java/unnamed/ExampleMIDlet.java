/*
 * Shows a full-screen ScrollableTextBox filled with sample paragraphs and drives it from the
 * keypad. The first startApp builds one anonymous Canvas. Its instance initializer sizes the box
 * to the canvas and adds the text, mixing colours, styles, sizes, each kind of line break and a
 * word too long for a row. Each key press calls one box navigation method and then repaints, so
 * paint always shows the state that the key left behind.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example: a full-screen ScrollableTextBox. UP and DOWN scroll, RIGHT pages down, LEFT aligns the
 * top, FIRE goes to the end and 0 resets.
 */
public class ExampleMIDlet extends MIDlet {

    /**
     * Kept across startApp calls, so a resumed MIDlet shows the same box at the same scroll
     * position.
     */
    private Canvas canvas;

    protected void startApp() {
        // startApp can run again after pauseApp, and this check builds the canvas and its text
        // only once.
        if (canvas == null) {
            canvas = new Canvas() {
                private ScrollableTextBox box;
                {
                    // Sized from getWidth and getHeight while the Canvas is being constructed, so
                    // the box keeps the size the canvas reported at that moment.
                    box = new ScrollableTextBox(getWidth(), getHeight(), 20, 1);
                    box.appendText("ScrollableTextBox", 0x000080, 0xFFFFFF, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    box.appendText("Rows wrap at the box width, and each call adds a paragraph.", 0x000000, 0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    // Holds \n, \r\n and \r breaks, and each piece after a break starts a row of
                    // its own.
                    box.appendText("Line breaks:\nfirst row\r\nsecond row\rthird row", 0x006000, 0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    box.appendText("A background colour other than white.", 0xFFFFFF, 0x804000, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
                    box.appendText("Averyveryverylongwordthatcannotfitinonerowatall is cut over rows.", 0x800000, 0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    for (int i = 1; i <= 8; i++) {
                        box.appendText("Paragraph " + i + ": UP and DOWN scroll, RIGHT pages down, LEFT aligns the top, FIRE goes to the end, 0 resets.", 0x000000, 0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    }
                    // Index 0 is an existing paragraph, so this grey text joins the bold title
                    // paragraph rather than starting a new one.
                    box.insertText(" (added with insertText)", 0x808080, 0xFFFFFF, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0);
                }

                protected void paint(Graphics g) {
                    // The box leaves its top row and the rows below it unpainted.
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    box.paint(g, 0, 0);
                }

                protected void keyPressed(int keyCode) {
                    // Key 0 is matched by raw key code before the game-action mapping is
                    // consulted.
                    if (keyCode == KEY_NUM0) {
                        box.reset();
                    } else {
                        // getGameAction turns device-specific key codes into directions; a key
                        // with no mapped action matches no case and only causes a repaint.
                        switch (getGameAction(keyCode)) {
                            case UP:
                                box.scrollUp();
                                break;
                            case DOWN:
                                box.scrollDown();
                                break;
                            case RIGHT:
                                box.pageDown();
                                break;
                            case LEFT:
                                box.alignTop();
                                break;
                            case FIRE:
                                box.scrollToEnd();
                                break;
                        }
                    }
                    repaint();
                }
            };
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
