/*
 * Draws strings in a proportional bitmap font whose glyphs are cut from one image strip. The
 * constructor reads the glyph table and builds stripX, the running sum of the widths, so each
 * glyph's left edge in the strip is known. textWidth and wrapText measure with the same widths
 * that drawText advances by. drawText narrows the clip to one glyph's cell and slides the whole
 * strip under it. The static charOffsets is shared by every font and read on each drawText call,
 * so while it is set it shifts every string drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from a glyph strip. The font file holds the characters it covers (UTF), the line
 * height, one width byte per character, then the strip as an int length and PNG bytes; glyphs
 * stand side by side in the strip in the order of the characters.
 */
public class BitmapFont {
    // when set, character i of the drawn text is shifted charOffsets[i] px sideways
    public static int[] charOffsets;
    public int lineHeight;
    private String chars;
    private int[] widths;
    /**
     * Left edge of each glyph in the strip: for widths 5, 3, 7 it holds 0, 5, 8.
     */
    private int[] stripX;
    private Image strip;

    public BitmapFont(String resource) throws IOException {
        DataInputStream stream = new DataInputStream(resource.getClass().getResourceAsStream(resource));
        chars = stream.readUTF();
        lineHeight = stream.readUnsignedByte();
        int count = chars.length();
        widths = new int[count];
        stripX = new int[count];
        int x = 0;
        for (int ci = 0; ci < count; ci++) {
            widths[ci] = stream.readUnsignedByte();
            stripX[ci] = x;
            x += widths[ci];
        }
        // The image length is read only after every width byte, so the file's fields must come in
        // exactly this order.
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        stream.close();
        strip = Image.createImage(png, 0, png.length);
    }

    // characters the font lacks take no room
    private int charWidth(char c) {
        int index = chars.indexOf(c);
        // indexOf searches the covered characters one by one, so measuring costs the text length
        // times the number of characters in the font.
        return index < 0 ? 0 : widths[index];
    }

    public int textWidth(String text) {
        int width = 0;
        for (int ci = 0; ci < text.length(); ci++) {
            width += charWidth(text.charAt(ci));
        }
        return width;
    }

    // splits the text into lines no wider than width; a newline always breaks
    public String[] wrapText(String text, int width) {
        String[] lines = new String[8];
        int lineCount = 0;
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Using <= makes the position just past a final newline scan as an empty word, which adds
        // an empty last line; empty text gives one empty line.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            // A word breaks the line only when the line already holds something, so a word wider
            // than width still gets a line of its own.
            if (line.length() > 0 && textWidth(line.toString() + " " + word) > width) {
                lines = addLine(lines, lineCount++, line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end == text.length() || text.charAt(end) == '\n') {
                lines = addLine(lines, lineCount++, line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    // stores the line at index, growing the array when it is full
    private static String[] addLine(String[] lines, int index, String line) {
        if (index == lines.length) {
            String[] grown = new String[index * 2];
            System.arraycopy(lines, 0, grown, 0, index);
            lines = grown;
        }
        lines[index] = line;
        return lines;
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawText(graphics, text.toCharArray(), x, y, anchor);
    }

    public void drawText(Graphics graphics, char[] text, int x, int y, int anchor) {
        int width = textWidth(new String(text));
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        // The caller's clip is saved because each glyph narrows it; it is restored before each
        // glyph and once at the end, so later drawing is not confined to the last glyph's cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int ci = 0; ci < text.length; ci++) {
            int index = chars.indexOf(text[ci]);
            if (index < 0) {
                continue;
            }
            int drawX = x;
            // An offset moves only where the glyph is drawn; x still advances by the glyph width,
            // so offsets never add up along the string.
            if (charOffsets != null && ci < charOffsets.length) {
                drawX += charOffsets[ci];
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(drawX, y, widths[index], lineHeight);
            // Drawing the strip shifted left by stripX places the wanted glyph under the clip at
            // drawX; the rest of the strip falls outside the clip.
            graphics.drawImage(strip, drawX - stripX[index], y, Graphics.TOP | Graphics.LEFT);
            x += widths[index];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
