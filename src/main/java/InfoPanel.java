/*
 * Holds one text, wraps it on the first layout or draw, and shows it one page at a time; getState
 * reports whether a further page exists and setState turns to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text wrapped to the panel's width and cut into pages of as many lines as fit its maximum
 * height.
 */
public class InfoPanel {
    public int height;
    private String text;
    private int width;
    private int maxHeight;
    private BitmapFont font;
    private String[] lines;
    private int linesPerPage;
    private int page;

    public InfoPanel(String text, Image[] tileImages, int width, int maxHeight, BitmapFont font) {
        this.text = text;
        this.width = width;
        this.maxHeight = maxHeight;
        this.font = font;
    }

    public void layout() {
        // 2 px stay free on each side, which matches the x + 2 indent in draw.
        lines = font.wrapText(text, width - 4);
        // Each row is lineHeight + 2 px; with maxHeight 60 and lineHeight 10, five lines fit a
        // page.
        linesPerPage = maxHeight / (font.lineHeight + 2);
        int shown = lines.length < linesPerPage ? lines.length : linesPerPage;
        // The height covers only the lines shown, so a short text gets a shorter panel.
        height = shown * (font.lineHeight + 2);
        page = 0;
    }

    // bit 2 is set while a further page follows
    public int getState() {
        // With 12 lines and 5 per page, pages 0 and 1 return 2 and page 2 returns 0.
        if (lines != null && (page + 1) * linesPerPage < lines.length) {
            return 2;
        }
        return 0;
    }

    // state 2 turns to the next page
    public void setState(int state) {
        if ((state & 2) != 0 && (getState() & 2) != 0) {
            page++;
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        if (lines == null) {
            layout();
        }
        int first = page * linesPerPage;
        for (int li = first; li < lines.length && li < first + linesPerPage; li++) {
            font.drawText(graphics, lines[li], x + 2, y, 0);
            y += font.lineHeight + 2;
        }
    }
}
