/*
 * Lays out a vertical list of strings in a bitmap font, sized to its widest item, and keeps the
 * selected index for its owner to read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A column of centred items; each row is the font's line height plus a 2 px margin above and
 * below and the spacing between rows.
 */
public class OptionMenu {
    public int width;
    public int height;
    public int selected;
    private String[] items;
    private BitmapFont font;
    private int rowHeight;

    public OptionMenu(String title, String[] items, BitmapFont font, int spacing) {
        this.items = items;
        this.font = font;
        rowHeight = font.lineHeight + 4 + spacing;
        for (int ii = 0; ii < items.length; ii++) {
            // The widest item plus 10 px of padding sets the menu width.
            int itemWidth = font.textWidth(items[ii]) + 10;
            if (itemWidth > width) {
                width = itemWidth;
            }
        }
        height = items.length * rowHeight;
    }

    // key 0 moves the selection up and key 1 down, wrapping at the ends
    public void onKey(int key) {
        if (key == 0) {
            // Adding items.length before subtracting keeps the result non-negative: with 5 items,
            // 0 goes to 4.
            selected = (selected + items.length - 1) % items.length;
        } else if (key == 1) {
            selected = (selected + 1) % items.length;
        }
    }

    // returns {x, y, width, height} of the item's text inside the menu
    public int[] getItemBounds(int index) {
        int itemWidth = font.textWidth(items[index]);
        // Text is centred inside width: a 40 px item in a 60 px menu starts 10 px in.
        return new int[]{(width - itemWidth) >> 1, index * rowHeight, itemWidth, font.lineHeight};
    }

    public void draw(Graphics graphics, int x, int y) {
        for (int ii = 0; ii < items.length; ii++) {
            int[] bounds = getItemBounds(ii);
            // The added 2 px is the row's top margin.
            font.drawText(graphics, items[ii], x + bounds[0], y + bounds[1] + 2, 0);
        }
    }
}
