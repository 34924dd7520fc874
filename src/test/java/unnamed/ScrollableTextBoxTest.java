/*
 * Unit tests for ScrollableTextBox that run on a headless MicroEmulator J2SE device, so that Font
 * and Image work outside a phone. The tests drive the box through its public methods. They then
 * check its package-visible fields for the view (topIndex, pixelOffset, selectedIndex, width,
 * height, lines) and read row and run text through reflection. The cases cover wrapping,
 * insertion, line-by-line scrolling, paging, jumping to the top or end, painting, and rewrapping
 * after setBounds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class ScrollableTextBoxTest {

    @BeforeClass
    public static void setUpDevice() {
        System.setProperty("java.awt.headless", "true");
        // A minimal emulator context: a J2SE input method, display and font manager, no display
        // component, and platform requests that always return false.
        EmulatorContext context = new EmulatorContext() {
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // Registers the device globally; Font and Image calls in the tests go through the device
        // set here.
        DeviceFactory.setDevice(device);
    }

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * The wrapped rows of a paragraph, each as the text of its runs.
     */
    private static String[] rows(ScrollableTextBox box, int index) throws Exception {
        // Reads the private "rows" field of a paragraph and the "segments" of each row, then the
        // run's public "text" field, because getField only finds public fields.
        Vector rows = (Vector)field(box.lines.elementAt(index), "rows");
        String[] result = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Vector runs = (Vector)field(rows.elementAt(i), "segments");
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < runs.size(); j++) {
                text.append(runs.elementAt(j).getClass().getField("text").get(runs.elementAt(j)));
            }
            result[i] = text.toString();
        }
        return result;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int paragraphHeight(ScrollableTextBox box, int index) throws Exception {
        Object line = box.lines.elementAt(index);
        // getField finds only public fields, so each paragraph's height must be public.
        return line.getClass().getField("height").getInt(line);
    }

    /**
     * Pixels of content above the box top: the paragraphs above topIndex and the hidden part of
     * the top one.
     */
    private static int scrolled(ScrollableTextBox box) throws Exception {
        // pixelOffset is zero or negative, so negating it adds the hidden part: topIndex 2 with
        // offset -24 gives both paragraph heights plus 24.
        int y = -box.pixelOffset;
        for (int i = 0; i < box.topIndex; i++) {
            y += paragraphHeight(box, i);
        }
        return y;
    }

    private static void append(ScrollableTextBox box, String s) {
        box.appendText(s, BLACK, WHITE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Twelve paragraphs of three rows in a box two and a third paragraphs high.
     */
    private static ScrollableTextBox twelveParagraphs() {
        int paragraph = 3 * FONT.getHeight();
        // With a font height of 16, a paragraph is 48 px and the box is 96 + 16 + 3 = 115 px, so
        // two paragraphs fit whole and a third is cut.
        ScrollableTextBox box = new ScrollableTextBox(200, 2 * paragraph + paragraph / 3 + 3, 12, 1);
        for (int i = 0; i < 12; i++) {
            append(box, "a" + i + "\nb\nc");
        }
        return box;
    }

    private static void assertView(ScrollableTextBox box, int topIndex, int pixelOffset, int selectedIndex) {
        assertEquals("topIndex", topIndex, box.topIndex);
        assertEquals("pixelOffset", pixelOffset, box.pixelOffset);
        assertEquals("selectedIndex", selectedIndex, box.selectedIndex);
    }

    @Test
    public void appendTextWrapsWordsBreaksAndLongWords() throws Exception {
        // Room for two "word " runs a row: this.width is 2w + 6 and a row must stay under 2w + 1.
        int w = FONT.stringWidth("word ");
        // For example, w = 30 gives a box width of 69, so box.width is 66; two runs take 60 < 61
        // and fit, while a third would need 90.
        ScrollableTextBox box = new ScrollableTextBox(2 * w + 9, 100, 10, 0);

        append(box, "word word word word word");
        assertArrayEquals(new String[] {"word word ", "word word ", "word"}, rows(box, 0));
        assertEquals(3 * FONT.getHeight(), paragraphHeight(box, 0));

        // Several pieces: the first row stays empty and each piece starts a row of its own.
        append(box, "one\ntwo\r\nthree\rfour");
        assertArrayEquals(new String[] {"", "one", "two", "three", "four"}, rows(box, 1));
        assertEquals(4 * FONT.getHeight(), paragraphHeight(box, 1));

        append(box, "");
        // Appending an empty string adds no paragraph.
        assertEquals(2, box.lines.size());

        // The word too wide for a row keeps the space before the next word.
        String word = "Averyveryverylongwordthatcannotfitinonerowatall end";
        append(box, word);
        String[] cut = rows(box, 2);
        assertTrue(cut.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            assertTrue(FONT.stringWidth(cut[i]) < box.width - 5);
            joined.append(cut[i]);
        }
        // Joining the rows gives back the whole string, so cutting the long word loses no
        // characters, not even the space.
        assertEquals(word, joined.toString());

        // getLine returns the paragraph's text with its original breaks, and an index out of range
        // gives "".
        assertEquals("one\ntwo\r\nthree\rfour", box.getLine(1));
        assertEquals("", box.getLine(-1));
        assertEquals("", box.getLine(3));
    }

    @Test
    public void insertTextAddsToAParagraphOrStartsOne() {
        ScrollableTextBox box = new ScrollableTextBox(200, 100, 10, 0);
        append(box, "first");
        // An index that names an existing paragraph appends to the end of it.
        box.insertText(" more", BLACK, WHITE, Font.STYLE_BOLD, Font.SIZE_SMALL, 0);
        assertEquals(1, box.lines.size());
        assertEquals("first more", box.getLine(0));

        // An index equal to the paragraph count starts a new paragraph, and so does any index past
        // the end.
        box.insertText("second", BLACK, WHITE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 1);
        assertEquals(2, box.lines.size());
        assertEquals("second", box.getLine(1));

        box.insertText("past", BLACK, WHITE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 5);
        assertEquals(3, box.lines.size());
        assertEquals("past", box.getLine(2));
    }

    @Test
    public void scrollDownAndUpMoveSelectionThenView() throws Exception {
        int fh = FONT.getHeight();
        // Three and a half rows high, one row a paragraph.
        ScrollableTextBox box = new ScrollableTextBox(200, 3 * fh + fh / 2 + 3, 10, 1);
        for (int i = 0; i < 6; i++) {
            append(box, "p" + i);
        }
        box.scrollDown();
        box.scrollDown();
        // While the selected paragraph is fully visible, scrollDown moves only the selection.
        assertView(box, 0, 0, 2);

        // Paragraph 3 reaches the bottom, so the view scrolls until it ends 2 px above it.
        box.scrollDown();
        // Paragraph 3 ends at 4 * fh + pixelOffset, so this offset puts its bottom at height - 2.
        assertView(box, 0, box.height - 4 * fh - 2, 3);

        box.scrollUp();
        // Moving up inside the visible area changes only the selection.
        assertView(box, 0, box.height - 4 * fh - 2, 2);
        box.scrollUp();
        box.scrollUp();
        box.scrollUp();
        assertView(box, 0, 0, 0);

        // A paragraph taller than the box scrolls 24 px a step, and back.
        ScrollableTextBox tall = new ScrollableTextBox(200, 3 * fh + fh / 2 + 3, 10, 1);
        append(tall, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12");
        append(tall, "after");
        tall.scrollDown();
        // Selection stays on the tall paragraph; only the view moves.
        assertView(tall, 0, -24, 0);
        tall.scrollUp();
        assertView(tall, 0, 0, 0);
        tall.scrollUp();
        // At the very top, scrollUp leaves everything unchanged.
        assertView(tall, 0, 0, 0);
    }

    @Test
    public void pageDownMovesOnlyWhenContentIsTaller() throws Exception {
        ScrollableTextBox box = twelveParagraphs();
        // One box height, selecting paragraph 4, which crosses the bottom.
        box.pageDown();
        // One press moves the view by exactly box.height pixels.
        assertEquals(box.height, scrolled(box));
        assertEquals(4, box.selectedIndex);

        // Until the last paragraph ends at the bottom; a press at the end changes nothing.
        int paragraph = 3 * FONT.getHeight();
        for (int i = 0; i < 4; i++) {
            box.pageDown();
        }
        // Unlike scrollToEnd, paging stops with the last paragraph flush against the bottom,
        // without the 2 px gap.
        assertEquals(12 * paragraph - box.height, scrolled(box));
        assertEquals(11, box.selectedIndex);
        int topIndex = box.topIndex;
        int pixelOffset = box.pixelOffset;
        box.pageDown();
        assertView(box, topIndex, pixelOffset, 11);

        ScrollableTextBox shortBox = new ScrollableTextBox(200, 100, 10, 1);
        append(shortBox, "one");
        append(shortBox, "two");
        shortBox.pageDown();
        // Two one-row paragraphs fit inside 100 px, so paging neither scrolls nor moves the
        // selection.
        assertView(shortBox, 0, 0, 0);
    }

    @Test
    public void alignTopScrollToEndAndReset() throws Exception {
        int paragraph = 3 * FONT.getHeight();
        ScrollableTextBox box = twelveParagraphs();

        // The last paragraph ends 2 px above the bottom.
        box.scrollToEnd();
        assertEquals(12 * paragraph - box.height + 2, scrolled(box));
        // The scrolled amount is about 9.67 paragraphs, more than the 9 full paragraphs above it,
        // so paragraph 9 is the top one and partly hidden.
        assertEquals(9, box.topIndex);
        assertEquals(11, box.selectedIndex);

        // Paragraphs 7 to 9 are the fewest that fill the box.
        box.alignTop();
        assertView(box, 7, 0, 7);

        box.reset();
        assertView(box, 0, 0, 0);

        // An empty box: alignTop, and scrollDown after scrollToEnd, leave the view where it is.
        ScrollableTextBox empty = new ScrollableTextBox(200, 100, 10, 0);
        empty.alignTop();
        assertView(empty, 0, 0, 0);
        empty.scrollToEnd();
        empty.scrollDown();
        // With no paragraphs, scrollToEnd leaves the selection at -1.
        assertView(empty, 0, 0, -1);
    }

    @Test
    public void paintFillsBoxHighlightsSelectionAndDrawsGrip() {
        ScrollableTextBox box = twelveParagraphs();
        int[] rgb = paint(box);
        // The image is 3 px wider than the box, and rgb uses that width as its row stride.
        int w = box.width + 3;
        // Row 4 near the right edge of a box built with last argument 1 shows the selection colour
        // behind paragraph 0.
        assertEquals(0xE1F5FF, rgb[4 * w + box.width - 8] & 0xFFFFFF);
        // Column box.width, just right of the text area, holds the grip colour when the content is
        // taller than the box.
        assertTrue(columnHas(rgb, w, box.width, 0xAAC8FA));

        ScrollableTextBox plain = new ScrollableTextBox(200, 100, 10, 0);
        append(plain, "one");
        rgb = paint(plain);
        w = plain.width + 3;
        assertEquals(WHITE, rgb[4 * w + plain.width - 8] & 0xFFFFFF);
        // With last argument 0 nothing is highlighted, and the box's bottom row is white.
        assertEquals(WHITE, rgb[(plain.height - 1) * w + 10] & 0xFFFFFF);
        assertFalse(columnHas(rgb, w, plain.width, 0xAAC8FA));
    }

    private static int[] paint(ScrollableTextBox box) {
        int w = box.width + 3;
        // The extra columns and row leave room for anything drawn just past the box's width or
        // height, such as the grip column.
        int h = box.height + 1;
        Image image = Image.createImage(w, h);
        box.paint(image.getGraphics(), 0, 0);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private static boolean columnHas(int[] rgb, int w, int x, int colour) {
        // Steps one whole image row at a time, so only column x is checked, top to bottom.
        for (int i = x; i < rgb.length; i += w) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setBoundsWrapsLaterTextAtTheNewWidth() throws Exception {
        int w = FONT.stringWidth("word ");
        ScrollableTextBox box = new ScrollableTextBox(2 * w + 9, 100, 10, 0);
        // setBounds widens the box before any text is added, so the same five words wrap four to a
        // row instead of two.
        box.setBounds(4 * w + 9, 100, 10, 0);
        append(box, "word word word word word");
        assertArrayEquals(new String[] {"word word word word ", "word"}, rows(box, 0));
    }
}
