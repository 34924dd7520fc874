/*
 * Lays out and draws a vertically scrolling list of styled text paragraphs with MIDP Graphics.
 * Text enters through appendText or insertText, which hand it to a Line; the Line splits it at
 * newlines and spaces and wraps the words into Rows of TextRuns, each measured with the system
 * font for its style and size, so all layout is fixed when the text is added. Three shared fields
 * form the scroll state: topIndex names the first paragraph drawn, pixelOffset is that paragraph's
 * y relative to the box top, and selectedIndex is the current paragraph. The scroll and page
 * methods move these fields, and scrollDown, pageDown and scrollToEnd finish by advancing topIndex
 * past paragraphs that have scrolled wholly above the box. paint clips to the box, fills it white,
 * draws the paragraphs from topIndex down, shifted by pixelOffset, and then draws a scrollbar
 * whose grip reflects the same state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollableTextBox {

    /**
     * Usable width. The constructor and setBounds store the given width minus 3, and the scrollbar
     * is drawn from this x offset. Rows accept text only while their total width stays below width
     * - 5; for example, a given width of 240 stores 237, and rows must stay under 232 px.
     */
    public int width;
    /**
     * Usable height: the given height minus 3. The scroll methods compare paragraph bottoms
     * against it, and paint clips to height + 1.
     */
    public int height;
    public int capacity;
    public int highlightMode = 0;                                    // 0 = None, 1 = Current line
    /**
     * Index of the current paragraph, highlighted when highlightMode is 1. The scroll methods move
     * it; scrollToEnd sets it to lines.size() - 1, which is -1 when there are no paragraphs.
     */
    public int selectedIndex = 0;
    /**
     * Index of the first paragraph drawn. scrollDown, pageDown and scrollToEnd advance it past
     * paragraphs lying wholly above the box top, folding their heights into pixelOffset.
     */
    public int topIndex = 0;
    /**
     * Y of the topIndex paragraph relative to the box top; it is zero or negative once scrolled,
     * so -30 means that paragraph's first 30 px are hidden above the box. The bottom of paragraph
     * i in box coordinates is pixelOffset + sumHeights(topIndex, i).
     */
    public int pixelOffset = 0;
    /**
     * Paragraphs as Line objects in display order. Each appendText call with non-empty text adds
     * one, and insertText with an existing index extends that paragraph instead.
     */
    public Vector lines;

    // A paragraph of text, laid out as wrapped rows
    private abstract static class Line {
        /**
         * Every string passed to appendText, concatenated as given with its carriage returns and
         * newlines still in it; getLine returns it.
         */
        public String text;
        /**
         * Sum of this paragraph's row heights, recomputed at the end of each appendText;
         * sumHeights and the scroll code read it.
         */
        public int height;

        /**
         * Adds s to the paragraph and wraps it into rows with the given colours, font style and
         * size; one paragraph can mix several styles across calls.
         */
        public abstract void appendText(String s, int colour, int bgColour, int style, int size);

        public abstract void paint(Graphics g, int x, int y);
    }

    // One wrapped row of a paragraph
    private abstract static class Row {
        /**
         * Sum of the widths of the runs in this row; tryAppend keeps it below the box width minus
         * 5.
         */
        public int width;
        /**
         * Height of the tallest font used in the row; every run in the row is given this height as
         * well.
         */
        public int height;

        /**
         * Adds s as one run and returns true if it fits on the row; otherwise returns false and
         * leaves the row unchanged.
         */
        public abstract boolean tryAppend(String s, int colour, int bgColour, int style, int size);

        public abstract void paint(Graphics g, int x, int y);
    }

    // A piece of text drawn with one font and colour
    private abstract static class TextRun {
        /**
         * Text drawn by this run; draw does nothing while it is null.
         */
        public String text = null;
        public int colour;
        public int bgColour;
        /**
         * Style and size are passed to Font.getFont with the system face, so the run re-creates
         * its font from these two values each time it is measured or drawn.
         */
        public int style;
        public int size;
        /**
         * Width of text in its font, set when the run is built; Row.paint advances x by it.
         */
        public int width;
        /**
         * Starts as the font height and is raised to the row height by tryAppend; draw uses the
         * difference to push shorter text down to the row's bottom.
         */
        public int height;

        /**
         * Only stores the values. Width and height are set by each subclass's initializer, which
         * runs after this constructor.
         */
        TextRun(String text, int colour, int bgColour, int style, int size) {
            this.text = text;
            this.colour = colour;
            this.bgColour = bgColour;
            this.style = style;
            this.size = size;
        }

        public abstract void draw(Graphics g, int x, int y);
    }

    /**
     * Starts with no paragraphs and the scroll state at zero; the given size is reduced by 3 in
     * each direction, as setBounds also does.
     */
    public ScrollableTextBox(int width, int height, int capacity, int highlightMode) {
        this.width = width - 3;
        this.height = height - 3;
        this.capacity = capacity;
        this.highlightMode = highlightMode;
        lines = new Vector();
    }

    /**
     * Changes size and highlight mode without touching paragraphs or scroll state. Rows were
     * wrapped against the width in force when their text was added, so existing paragraphs keep
     * their old wrapping after a width change.
     */
    public final void setBounds(int width, int height, int capacity, int highlightMode) {
        this.width = width - 3;
        this.height = height - 3;
        this.capacity = capacity;
        this.highlightMode = highlightMode;
    }

    /**
     * Returns the raw text of paragraph index, or an empty string for an index below 0 or at or
     * past the end.
     */
    public final String getLine(int index) {
        if (index > -1 && index < lines.size()) {
            return ((Line)lines.elementAt(index)).text;
        }
        return "";
    }

    /**
     * For non-empty s this always adds a new paragraph at the end, because an index of
     * lines.size() takes insertText's new-paragraph branch.
     */
    public final void appendText(String s, int colour, int bgColour, int style, int size) {
        insertText(s, colour, bgColour, style, size, lines.size());
    }

    /**
     * An index below lines.size() does not insert a paragraph; the text is appended to the
     * paragraph already at that index and wraps on from its last row. Any larger index is clamped
     * to lines.size(), and a new empty paragraph is added there first. A negative index reaches
     * Vector.elementAt, which throws ArrayIndexOutOfBoundsException.
     */
    public final void insertText(String s, int colour, int bgColour, int style, int size, int index) {
        // An empty string adds no paragraph and changes nothing.
        if (s.length() > 0) {
            if (index >= lines.size()) {
                index = lines.size();
                // The new paragraph starts with no text, height 0 and no rows; the appendText call
                // at the end of insertText fills it.
                lines.addElement((new Line() {
                    private Vector rows;
                    {
                        text = "";
                        height = 0;
                        rows = new Vector();
                    }
                    // Wraps s into this paragraph's rows. Newlines start new rows, words are
                    // placed one at a time on the last row or a fresh one, and a word wider than
                    // an empty row is cut into pieces by TextUtil.splitToWidth.
                    public void appendText(String s, int colour, int bgColour, int style, int size) {
                        text += s;

                        // Ensures a last row exists before any word is placed, so
                        // rows.lastElement() below cannot fail. The row is added only to a
                        // paragraph with no rows, so later calls continue on the last existing
                        // row.
                        if (rows.isEmpty()) {
                            rows.addElement((new Row() {
                                private Vector segments;
                                {
                                    width = 0;
                                    height = 0;
                                    segments = new Vector();
                                }
                                public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                    // The face is always the system face, so a run's font
                                    // depends only on style and size.
                                    Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                    // Strict test against the box width minus 5. With a stored
                                    // width of 237 and a row already 200 px wide, a 31 px word
                                    // fits (231 < 232), but a 32 px word does not.
                                    if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                        width += f.stringWidth(s);
                                        // The run measures itself in its initializer, which
                                        // re-creates the same font from style and size.
                                        segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                            {
                                                Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                width = f.stringWidth(s);
                                                height = f.getHeight();
                                            }

                                            // Draws the run's text at x, with its top placed so
                                            // that the text sits at the bottom of the row.
                                            public void draw(Graphics g, int x, int y) {
                                                if (text != null) {
                                                    Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                    g.setFont(f);
                                                    // A white background is not filled, because paint
                                                    // has already filled the whole box white; any other
                                                    // background colour is filled behind the text for
                                                    // the font's full height.
                                                    if (bgColour != 0x00FFFFFF) {
                                                        g.setColor(bgColour);
                                                        // height is the row height, so y + height - font
                                                        // height moves shorter text down. In a 20 px row, a
                                                        // run whose font is 14 px tall is drawn from y + 6,
                                                        // and every run ends on the row's bottom edge.
                                                        g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                    }
                                                    g.setColor(colour);
                                                    g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                }
                                            }
                                        }));

                                        // Keeps every run's height equal to the row's height. When
                                        // a taller font arrives, the row grows and all earlier
                                        // runs are raised to match; otherwise only the new run,
                                        // which starts at its own font height, is raised to the
                                        // row height.
                                        if (height < f.getHeight()) {
                                            height = f.getHeight();
                                            for (int i = 0; i < segments.size(); i++) {
                                                if (((TextRun)segments.elementAt(i)).height < height) {
                                                    ((TextRun)segments.elementAt(i)).height = height;
                                                }
                                            }
                                        } else {
                                            ((TextRun)segments.lastElement()).height = height;
                                        }
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                                // Draws the runs left to right from x, each one starting where the
                                // previous one ended, all at the row's top y.
                                public void paint(Graphics g, int x, int y) {
                                    if (!segments.isEmpty()) {
                                        for (int i = 0; i < segments.size(); i++) {
                                            ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                            x += ((TextRun)segments.elementAt(i)).width;
                                        }
                                    }
                                }
                            }));
                        }

                        // Carriage returns become newlines so the split below handles one
                        // separator only; a CR-LF pair becomes two newlines rather than one.
                        s = TextUtil.replace(s, "\r\n", "\n\n");
                        s = TextUtil.replace(s, "\r", "\n");
                        String[] pieces = TextUtil.split(s, "\n");

                        for (int i = 0; i < pieces.length; i++) {
                            // An empty piece starts no row and places no text.
                            if (pieces[i].equals("")) {
                                continue;
                            }

                            // When the split gives more than one piece, every non-empty piece
                            // starts on a new row, including the first; a single piece continues
                            // the current last row. For pieces "a" and "b" appended to a paragraph
                            // whose last row holds "x", "x" stays on its own row and "a" and "b"
                            // each get a row.
                            if (pieces.length > 1) {
                                // New empty row, built the same way as the first row above.
                                rows.addElement((new Row() {
                                    private Vector segments;
                                    {
                                        width = 0;
                                        height = 0;
                                        segments = new Vector();
                                    }
                                    public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                        if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                            width += f.stringWidth(s);
                                            segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                                {
                                                    Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                    width = f.stringWidth(s);
                                                    height = f.getHeight();
                                                }

                                                public void draw(Graphics g, int x, int y) {
                                                    if (text != null) {
                                                        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                        g.setFont(f);
                                                        if (bgColour != 0x00FFFFFF) {
                                                            g.setColor(bgColour);
                                                            g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                        }
                                                        g.setColor(colour);
                                                        g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                    }
                                                }
                                            }));

                                            if (height < f.getHeight()) {
                                                height = f.getHeight();
                                                for (int i = 0; i < segments.size(); i++) {
                                                    if (((TextRun)segments.elementAt(i)).height < height) {
                                                        ((TextRun)segments.elementAt(i)).height = height;
                                                    }
                                                }
                                            } else {
                                                ((TextRun)segments.lastElement()).height = height;
                                            }
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                    public void paint(Graphics g, int x, int y) {
                                        if (!segments.isEmpty()) {
                                            for (int i = 0; i < segments.size(); i++) {
                                                ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                                x += ((TextRun)segments.elementAt(i)).width;
                                            }
                                        }
                                    }
                                }));
                            }

                            // Words are split at single spaces, so two adjacent spaces give an
                            // empty word, which is handled below.
                            String[] words = TextUtil.split(pieces[i], " ");

                            // Every word but the last is placed with a trailing space. The last
                            // word is placed as is, so no space is added after the piece's final
                            // word.
                            for (int j = 0; j < words.length; j++) {
                                if (j != words.length - 1) {
                                    // The word is tried on the current last row first; if it fits
                                    // there, nothing else happens for it.
                                    if (!((Row)rows.lastElement()).tryAppend(words[j] + " ", colour, bgColour, style, size)) {
                                        // The word did not fit, so a fresh row is started for it.
                                        rows.addElement((new Row() {
                                            private Vector segments;
                                            {
                                                width = 0;
                                                height = 0;
                                                segments = new Vector();
                                            }
                                            public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                                Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                                    width += f.stringWidth(s);
                                                    segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                                        {
                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                            width = f.stringWidth(s);
                                                            height = f.getHeight();
                                                        }

                                                        public void draw(Graphics g, int x, int y) {
                                                            if (text != null) {
                                                                Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                g.setFont(f);
                                                                if (bgColour != 0x00FFFFFF) {
                                                                    g.setColor(bgColour);
                                                                    g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                                }
                                                                g.setColor(colour);
                                                                g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                            }
                                                        }
                                                    }));

                                                    if (height < f.getHeight()) {
                                                        height = f.getHeight();
                                                        for (int i = 0; i < segments.size(); i++) {
                                                            if (((TextRun)segments.elementAt(i)).height < height) {
                                                                ((TextRun)segments.elementAt(i)).height = height;
                                                            }
                                                        }
                                                    } else {
                                                        ((TextRun)segments.lastElement()).height = height;
                                                    }
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                            public void paint(Graphics g, int x, int y) {
                                                if (!segments.isEmpty()) {
                                                    for (int i = 0; i < segments.size(); i++) {
                                                        ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                                        x += ((TextRun)segments.elementAt(i)).width;
                                                    }
                                                }
                                            }
                                        }));
                                        // An empty word is kept as a single space on the new row,
                                        // so the gap between words is still drawn.
                                        if (words[j].length() == 0) {
                                            ((Row)rows.lastElement()).tryAppend(" ", colour, bgColour, style, size);
                                            continue;
                                        }
                                        // The word is retried on the empty row; this fails only
                                        // when the word with its space is wider than the row
                                        // limit.
                                        if (!((Row)rows.lastElement()).tryAppend(words[j] + " ", colour, bgColour, style, size)) {
                                            // Here width is the box's width, since Line has no
                                            // width field. The word is cut into pieces 10 px
                                            // narrower than the box, which is under the row limit
                                            // of width minus 5, so a piece of that width passes
                                            // tryAppend on an empty row. The word is cut with
                                            // its trailing space, so the last piece keeps it.
                                            String[] wordPieces = TextUtil.splitToWidth(words[j] + " ", Font.getFont(Font.FACE_SYSTEM, style, size), width - 10);

                                            for (int k = 0; k < wordPieces.length; k++) {
                                                // Each piece goes on the current row if it fits,
                                                // otherwise on a new row. The second tryAppend's
                                                // result is not checked, so a piece that does not
                                                // fit even an empty row is not added.
                                                if (!((Row)rows.lastElement()).tryAppend(wordPieces[k], colour, bgColour, style, size)) {
                                                    // Fresh row for a piece that does not fit the
                                                    // current row; the call after this row is added then
                                                    // places the piece on it.
                                                    rows.addElement((new Row() {
                                                        private Vector segments;
                                                        {
                                                            width = 0;
                                                            height = 0;
                                                            segments = new Vector();
                                                        }
                                                        public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                            if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                                                width += f.stringWidth(s);
                                                                segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                                                    {
                                                                        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                        width = f.stringWidth(s);
                                                                        height = f.getHeight();
                                                                    }

                                                                    public void draw(Graphics g, int x, int y) {
                                                                        if (text != null) {
                                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                            g.setFont(f);
                                                                            if (bgColour != 0x00FFFFFF) {
                                                                                g.setColor(bgColour);
                                                                                g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                                            }
                                                                            g.setColor(colour);
                                                                            g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                                        }
                                                                    }
                                                                }));

                                                                if (height < f.getHeight()) {
                                                                    height = f.getHeight();
                                                                    for (int i = 0; i < segments.size(); i++) {
                                                                        if (((TextRun)segments.elementAt(i)).height < height) {
                                                                            ((TextRun)segments.elementAt(i)).height = height;
                                                                        }
                                                                    }
                                                                } else {
                                                                    ((TextRun)segments.lastElement()).height = height;
                                                                }

                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                        public void paint(Graphics g, int x, int y) {
                                                            if (!segments.isEmpty()) {
                                                                for (int i = 0; i < segments.size(); i++) {
                                                                    ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                                                    x += ((TextRun)segments.elementAt(i)).width;
                                                                }
                                                            }
                                                        }
                                                    }));
                                                    ((Row)rows.lastElement()).tryAppend(wordPieces[k], colour, bgColour, style, size);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Last word of the piece, placed without a trailing space and
                                    // otherwise handled like the words above.
                                    if (!((Row)rows.lastElement()).tryAppend(words[j], colour, bgColour, style, size)) {
                                        // Fresh row, as above, when the last word does not fit the
                                        // current row.
                                        rows.addElement((new Row() {
                                            private Vector segments;
                                            {
                                                width = 0;
                                                height = 0;
                                                segments = new Vector();
                                            }
                                            public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                                Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                                    width += f.stringWidth(s);
                                                    segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                                        {
                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                            width = f.stringWidth(s);
                                                            height = f.getHeight();
                                                        }

                                                        public void draw(Graphics g, int x, int y) {
                                                            if (text != null) {
                                                                Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                g.setFont(f);
                                                                if (bgColour != 0x00FFFFFF) {
                                                                    g.setColor(bgColour);
                                                                    g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                                }
                                                                g.setColor(colour);
                                                                g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                            }
                                                        }
                                                    }));

                                                    if (height < f.getHeight()) {
                                                        height = f.getHeight();
                                                        for (int i = 0; i < segments.size(); i++) {
                                                            if (((TextRun)segments.elementAt(i)).height < height) {
                                                                ((TextRun)segments.elementAt(i)).height = height;
                                                            }
                                                        }
                                                    } else {
                                                        ((TextRun)segments.lastElement()).height = height;
                                                    }
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                            public void paint(Graphics g, int x, int y) {
                                                if (!segments.isEmpty()) {
                                                    for (int i = 0; i < segments.size(); i++) {
                                                        ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                                        x += ((TextRun)segments.elementAt(i)).width;
                                                    }
                                                }
                                            }
                                        }));
                                        // An empty last word is placed as one space, as for the
                                        // earlier words.
                                        if (words[j].length() == 0) {
                                            ((Row)rows.lastElement()).tryAppend(" ", colour, bgColour, style, size);
                                            continue;
                                        }

                                        // The word is retried on the new, empty row; only a word
                                        // wider than the row limit fails here.
                                        if (!((Row)rows.lastElement()).tryAppend(words[j], colour, bgColour, style, size)) {
                                            // The word is cut as in the branch above, but without
                                            // an added trailing space, because it is the piece's
                                            // last word.
                                            String[] wordPieces = TextUtil.splitToWidth(words[j], Font.getFont(Font.FACE_SYSTEM, style, size), width - 10);

                                            // Each piece goes on the last row or, failing that, on
                                            // a new row, as above.
                                            for (int k = 0; k < wordPieces.length; k++) {
                                                if (!((Row)rows.lastElement()).tryAppend(wordPieces[k], colour, bgColour, style, size)) {
                                                    // Fresh row for a piece that did not fit the current
                                                    // row.
                                                    rows.addElement((new Row() {
                                                        private Vector segments;
                                                        {
                                                            width = 0;
                                                            height = 0;
                                                            segments = new Vector();
                                                        }
                                                        public boolean tryAppend(String s, int colour, int bgColour, int style, int size) {
                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                            if (width + f.stringWidth(s) < ScrollableTextBox.this.width - 5) {
                                                                width += f.stringWidth(s);
                                                                segments.addElement((new TextRun(s, colour, bgColour, style, size) {
                                                                    {
                                                                        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                        width = f.stringWidth(s);
                                                                        height = f.getHeight();
                                                                    }

                                                                    public void draw(Graphics g, int x, int y) {
                                                                        if (text != null) {
                                                                            Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
                                                                            g.setFont(f);
                                                                            if (bgColour != 0x00FFFFFF) {
                                                                                g.setColor(bgColour);
                                                                                g.fillRect(x, (y + height - f.getHeight()), f.stringWidth(text), f.getHeight());
                                                                            }
                                                                            g.setColor(colour);
                                                                            g.drawString(text, x, (y + height - f.getHeight()), (Graphics.TOP | Graphics.LEFT));
                                                                        }
                                                                    }
                                                                }));

                                                                if (height < f.getHeight()) {
                                                                    height = f.getHeight();
                                                                    for (int i = 0; i < segments.size(); i++) {
                                                                        if (((TextRun)segments.elementAt(i)).height < height) {
                                                                            ((TextRun)segments.elementAt(i)).height = height;
                                                                        }
                                                                    }
                                                                } else {
                                                                    ((TextRun)segments.lastElement()).height = height;
                                                                }

                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                        public void paint(Graphics g, int x, int y) {
                                                            if (!segments.isEmpty()) {
                                                                for (int i = 0; i < segments.size(); i++) {
                                                                    ((TextRun)segments.elementAt(i)).draw(g, x, y);
                                                                    x += ((TextRun)segments.elementAt(i)).width;
                                                                }
                                                            }
                                                        }
                                                    }));
                                                    ((Row)rows.lastElement()).tryAppend(wordPieces[k], colour, bgColour, style, size);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The height is recomputed from all rows once the text is placed, so
                        // sumHeights and the scroll methods see the new size on their next call.
                        updateHeight();
                    }
                    // Rows are indented 3 px from x and stacked downward by each row's height. A
                    // row left empty, such as the first row when the first piece starts a new row,
                    // has height 0 and takes no space.
                    public void paint(Graphics g, int x, int y) {
                        x += 3;

                        if (!rows.isEmpty()) {
                            for (int i = 0; i < rows.size(); i++) {
                                ((Row)rows.elementAt(i)).paint(g, x, y);
                                y += ((Row)rows.elementAt(i)).height;
                            }
                        }
                    }
                    // Sums the row heights into the paragraph's height field.
                    private void updateHeight() {
                        height = 0;
                        for (int i = 0; i < rows.size(); i++) {
                            height += ((Row)rows.elementAt(i)).height;
                        }
                    }
                }));
            }

            ((Line)lines.elementAt(index)).appendText(s, colour, bgColour, style, size);
        }
    }

    /**
     * Moves the selection up one paragraph while it is below the top paragraph. Once the selection
     * is the top paragraph, the view scrolls instead: by 24 px while that paragraph's top is above
     * the box, otherwise by bringing in the previous paragraph as the new top and selecting it.
     * Does nothing with selection 0 and pixelOffset 0.
     */
    public final void scrollUp() {
        if (selectedIndex > 0 || pixelOffset < 0) {
            if (selectedIndex > topIndex) {
                selectedIndex--;
            } else {
                // The top paragraph is partly hidden above the box, so its hidden part scrolls in
                // 24 px at a time and stops at 0; from -30, one call gives -6 and the next gives
                // 0.
                if (pixelOffset < 0) {
                    pixelOffset += 24;
                    if (pixelOffset > 0) {
                        pixelOffset = 0;
                    } else {
                        return;
                    }

                } else {
                    // The top paragraph is fully in view, so the previous paragraph becomes both
                    // top and selected, first placed with its top at the box top.
                    pixelOffset = 0;
                    topIndex--;
                    selectedIndex--;

                    // A previous paragraph taller than the box is placed with its bottom at the
                    // box bottom instead, so further scrollUp calls move through it 24 px at a
                    // time. With height 197 and a 300 px paragraph, pixelOffset becomes -103.
                    if (((Line)lines.elementAt(selectedIndex)).height > height) {
                        pixelOffset = height - ((Line)lines.elementAt(selectedIndex)).height;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the selection down one paragraph while the selected paragraph's bottom is inside the
     * box. Once that bottom reaches the box bottom, the view scrolls so the paragraph, or the next
     * one, comes into view. It ends by advancing topIndex past paragraphs that have scrolled
     * wholly above the box.
     */
    public final void scrollDown() {
        // Does nothing when there are no paragraphs.
        if (selectedIndex < lines.size() && !lines.isEmpty()) {
            // sumHeights(topIndex, selectedIndex) + pixelOffset is the selected paragraph's bottom
            // in box coordinates. The selection advances only while that bottom is above the box
            // bottom, and it stays on the last paragraph.
            if (sumHeights(topIndex, selectedIndex) + pixelOffset < height) {
                if (selectedIndex < lines.size() - 1) {
                    selectedIndex++;
                }
            }

            // The selected paragraph, possibly just advanced, reaches or passes the box bottom, so
            // the view must scroll.
            if (sumHeights(topIndex, selectedIndex) + pixelOffset >= height) {
                // pixelOffset plus the selected paragraph's height is compared with the box
                // height. While it is larger, the view steps by 24 px; if a step makes it smaller,
                // pixelOffset is set to 2 px under the bound instead. For height 197 and a 250 px
                // paragraph, that gives 197 - 250 - 2 = -55.
                if (pixelOffset + ((Line)lines.elementAt(selectedIndex)).height > height) {
                    pixelOffset -= 24;
                    if (pixelOffset + ((Line)lines.elementAt(selectedIndex)).height < height) {
                        pixelOffset = height - ((Line)lines.elementAt(selectedIndex)).height - 2;
                    }
                } else {
                    // The selected paragraph ends exactly on the box bottom, so the selection
                    // moves to the next paragraph, if there is one, before the view scrolls.
                    if (sumHeights(topIndex, selectedIndex) + pixelOffset == height) {
                        if (selectedIndex < lines.size() - 1) {
                            selectedIndex++;
                        }

                        // A paragraph taller than that bound is scrolled into view 24 px at a
                        // time.
                        if (pixelOffset + ((Line)lines.elementAt(selectedIndex)).height > height) {
                            pixelOffset -= 24;
                        } else {
                            // Otherwise the view scrolls just far enough to put the selected
                            // paragraph's bottom 2 px above the box bottom. A bottom at 210 with
                            // height 197 moves pixelOffset by 15, leaving the bottom at 195.
                            pixelOffset -= (sumHeights(topIndex, selectedIndex) + pixelOffset) - height + 2;
                        }

                    } else {
                        // Same 2 px bottom alignment for a selected paragraph that runs past the
                        // box bottom.
                        pixelOffset -= (sumHeights(topIndex, selectedIndex) + pixelOffset) - height + 2;
                    }

                }
            }

            // Normalises the scroll state. While the top paragraph lies wholly above the box, its
            // height moves out of the offset and topIndex advances; pixelOffset -50 over a 40 px
            // top paragraph becomes -10, with topIndex one higher. topIndex never passes the last
            // paragraph.
            while (pixelOffset + ((Line)lines.elementAt(topIndex)).height <= 0 && topIndex < lines.size() - 1) {
                pixelOffset += ((Line)lines.elementAt(topIndex)).height;
                topIndex++;
            }
        }
    }

    /**
     * Scrolls down a whole box height, or, when less than two box heights of content remain, only
     * far enough to put the end of the content at the box bottom. It then moves the selection to
     * the first paragraph that reaches the box bottom. Does nothing when all content fits within
     * the box height minus 5.
     */
    public final void pageDown() {
        if (sumHeights(0, lines.size() - 1) > height - 5) {
            // sumHeights(topIndex, last) + pixelOffset is the bottom of all content in box
            // coordinates.
            if (sumHeights(topIndex, lines.size() - 1) + pixelOffset >= height * 2) {
                pixelOffset -= height;

                // Advances topIndex past paragraphs wholly above the box, but never past
                // lines.size() - 2. A paragraph ending exactly at the box top is kept here, unlike
                // in the branch below.
                while (pixelOffset + ((Line)lines.elementAt(topIndex)).height < 0 && topIndex < lines.size() - 2) {
                    pixelOffset += ((Line)lines.elementAt(topIndex)).height;
                    topIndex++;
                }
            } else {
                // Scrolls so the content bottom lands on the box bottom; with the bottom at 300
                // and height 197, pixelOffset moves by 103.
                pixelOffset -= (sumHeights(topIndex, lines.size() - 1) + pixelOffset) - height;
                while (pixelOffset + ((Line)lines.elementAt(topIndex)).height <= 0 && topIndex < lines.size() - 2) {
                    pixelOffset += ((Line)lines.elementAt(topIndex)).height;
                    topIndex++;
                }
            }

            // Moves the selection forward until the selected paragraph's bottom reaches the box
            // bottom, or until selectedIndex reaches lines.size() if no remaining paragraph does.
            while (pixelOffset + sumHeights(topIndex, selectedIndex) < height && selectedIndex < lines.size()) {
                selectedIndex++;
            }
        }
    }

    /**
     * Scrolls back by about one box height, with the new top paragraph's top at the box top, and
     * selects that paragraph.
     */
    public final void alignTop() {
        int originalTop = topIndex;

        // If paragraphs 0 to topIndex all fit within the box height, the view goes back to the
        // start.
        if (sumHeights(0, topIndex) > height) {
            pixelOffset = 0;

            // Steps topIndex back until the paragraphs from it through the old top reach the box
            // height together. With 50 px paragraphs, height 197 and topIndex 10, it stops at 7,
            // where four paragraphs make 200 px.
            while (sumHeights(topIndex, originalTop) < height && topIndex > 0) {
                topIndex--;
            }
        } else {
            pixelOffset = 0;
            topIndex = 0;
        }

        selectedIndex = topIndex;
    }

    /**
     * Selects the last paragraph. When the content is taller than the box, it scrolls so the
     * content bottom sits 2 px above the box bottom; otherwise the view stays at the start. With
     * no paragraphs, selectedIndex becomes -1.
     */
    public final void scrollToEnd() {
        topIndex = 0;
        selectedIndex = lines.size() - 1;
        if (sumHeights(0, selectedIndex) > height) {
            // The offset is computed from paragraph 0; content 500 px tall in a 197 px box gives
            // -305, which the loop then folds into topIndex.
            pixelOffset = height - sumHeights(0, selectedIndex) - 2;
            while (pixelOffset + ((Line)lines.elementAt(topIndex)).height <= 0 && topIndex < lines.size() - 2) {
                pixelOffset += ((Line)lines.elementAt(topIndex)).height;
                topIndex++;
            }
        }
    }

    /**
     * Returns to the first paragraph with no offset; the paragraphs themselves are kept.
     */
    public final void reset() {
        pixelOffset = 0;
        selectedIndex = 0;
        topIndex = 0;
    }

    /**
     * Both ends are inclusive; a start past the end gives 0, and indexes past the last paragraph
     * add nothing.
     */
    private int sumHeights(int startIndex, int endIndex) {
        int y = 0;
        for (int i = startIndex; i <= endIndex && i < lines.size(); i++) {
            y += ((Line)lines.elementAt(i)).height;
        }
        return y;
    }

    /**
     * Draws paragraphs from topIndex downward, with y already shifted by pixelOffset, and
     * highlights the selected paragraph when highlightMode is 1.
     */
    private void drawLines(Graphics g, int x, int y) {
        // Leaves a 2 px gap above the first paragraph drawn.
        y += 2;

        if (!lines.isEmpty()) {
            int i = topIndex;
            // y already includes pixelOffset, so y - boxTop starts at pixelOffset and grows with
            // each paragraph. Drawing stops once that reaches the box height, and the clip set in
            // paint trims the last, partly visible paragraph.
            int boxTop = y - pixelOffset;

            while (y - boxTop < height && i < lines.size()) {
                if (i == selectedIndex && highlightMode == 1) {
                    g.setColor(225, 245, 255);
                    g.fillRect(x + 3, y + 1, width - 6, ((Line)lines.elementAt(i)).height);
                    g.setColor(100, 200, 255);
                    g.drawLine(x + 2, y + 1, x + 2, (y + ((Line)lines.elementAt(i)).height - 1));
                    g.drawLine(x + 2, y, x + width - 3, y);
                    g.drawLine(x + 2, (y + ((Line)lines.elementAt(i)).height), x + width - 3, (y + ((Line)lines.elementAt(i)).height));
                    g.drawLine(x + width - 3, y + 1, x + width - 3, (y + ((Line)lines.elementAt(i)).height - 1));
                }

                ((Line)lines.elementAt(i)).paint(g, x, y);
                y += ((Line)lines.elementAt(i)).height;
                i++;
            }
        }
    }

    /**
     * Draws a track at the box's right edge and, when the content is taller than the box, a grip
     * sized and placed in proportion to the visible part.
     */
    private void drawScrollbar(Graphics g, int x, int y) {
        int scrollbarX = x + width;

        g.setColor(180, 180, 180);
        // Track: an outer grey rectangle starting at x + width - 1 and a lighter inner one, both
        // as tall as the box.
        g.drawRect(scrollbarX - 1, y, 4, height);
        g.setColor(230, 230, 230);
        g.drawRect(scrollbarX, y, 1, height);

        if (!lines.isEmpty()) {
            // Content height per box height, in thousandths, as an integer scale; 600 px of
            // content in a 200 px box gives 3000.
            int contentRatio = (sumHeights(0, lines.size() - 1) * 1000) / height;
            int grip = y;

            // A zero ratio, as with content of height 0, skips both divisions.
            if (contentRatio != 0) {
                // The scrolled distance is -pixelOffset plus the heights of the paragraphs before
                // topIndex (sumHeights up to topIndex minus the top paragraph itself), mapped into
                // track pixels. 300 px scrolled with a ratio of 3000 moves the grip 100 px down.
                grip += ((-pixelOffset + sumHeights(0, topIndex)) - ((Line)lines.elementAt(topIndex)).height) * 1000 / contentRatio;
            }

            int gripSize = 0;
            if (contentRatio != 0) {
                // Grip length is the box's share of the content: 200 * 1000 / 3000 = 66 px for the
                // example above.
                gripSize = (height * 1000) / contentRatio;
            }

            // The grip is skipped when it would fill the whole track, which happens for non-empty
            // content no taller than the box.
            if (gripSize < height) {
                g.setColor(170, 200, 250);
                g.fillRect(scrollbarX, grip, 2, gripSize);
                g.setColor(100, 130, 180);
                g.fillRect(scrollbarX + 1, grip, 1, gripSize);
                g.setColor(100, 100, 100);
                g.drawRect(scrollbarX - 1, grip, 3, gripSize);
            }
        }
    }

    /**
     * Draws the box at (x, y): the clip keeps text and highlight inside the box, the white fill
     * clears earlier content, and the scrollbar is drawn last, over anything beneath it.
     */
    public final void paint(Graphics g, int x, int y) {
        // The clip is width + 3 by height + 1, which is the given width and the given height minus
        // 2, so partly scrolled paragraphs are cut at the box edges.
        g.setClip(x, y, width + 3, height + 1);

        g.setColor(255, 255, 255);
        g.fillRect(x, y + 1, width + 3, height);

        // Paragraphs are drawn from y + pixelOffset, so a negative offset starts the top paragraph
        // above the box, and the clip hides its top part.
        drawLines(g, x, y + pixelOffset);

        // The scrollbar uses the unshifted y, one pixel down like the white fill, so it does not
        // move with the text.
        drawScrollbar(g, x, y + 1);
    }

}
