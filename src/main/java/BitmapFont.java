/*
 * Draws text from one font image: each character maps to a glyph slot, the image is clipped to
 * that glyph's rectangle and shifted so the glyph lands at the pen position, and the pen then
 * moves right by the glyph width plus spacing. Glyph metrics are read through TextStore.instance
 * when the font is built, so that instance must exist first. The width methods sum the same
 * advances that drawing uses, alignOffsets turns Graphics anchor flags into pen shifts, and
 * renderLines draws several lines into a new bordered image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Indexed [metric][slot]: rows 0 and 1 are the glyph's source x and y in the font image, 2 its
	 * width, 3 its height, and 4 and 5 its x and y offsets from the pen.
	 */
	int[][] glyphMetrics;
	int bgColor;
	Image fontImage;
	int charSpacing;
	int lineGap;
	/**
	 * Number of slots read from the resource and accepted by charIndex; the metric rows are
	 * allocated two entries longer, and those extra entries stay zero.
	 */
	int glyphCount = 127;
	int borderColor;

	public BitmapFont() {
		charSpacing = 1;
		lineGap = 1;
		borderColor = 0;
		bgColor = 0xffffff;
		if (glyphMetrics == null) {
			loadMetrics();
		}
		if (fontImage == null) {
			loadImage();
		}
	}

	/**
	 * Returns {dx, dy}, each shift computed on its own, so combined flags add up; for a
	 * 20-pixel-wide range, HCENTER gives dx = -10 and RIGHT gives dx = -20.
	 */
	private final int[] alignOffsets(String text, int align, int start, int count) {
		int[] offsets = new int[2];
		int lineHeight = getLineHeight();
		int width = measureRange(text, start, count);

		if ((align & Graphics.BOTTOM) > 0) {
			offsets[1] -= lineHeight;
		}
		if ((align & Graphics.VCENTER) > 0) {
			offsets[1] -= lineHeight >> 1;
		}
		if ((align & Graphics.RIGHT) > 0) {
			offsets[0] -= width;
		}
		if ((align & Graphics.HCENTER) > 0) {
			offsets[0] -= width >> 1;
		}
		return offsets;
	}

	public final int getCharAdvance(char c) {
		int advance = charSpacing + glyphMetrics[2][charIndex(c)];
		// Line breaks take no width, so they add nothing to measurements or to the pen movement
		// while drawing.
		if (c == '\n' | c == '\r') {
			advance = 0;
		}
		return advance;
	}

	private final void loadMetrics() {
		// Six bytes per slot, in metric-row order; the read size comes from TextStore.textLength.
		byte[] data = TextStore.instance.readResource("cf", TextStore.textLength);
		int i = 0;

		glyphMetrics = new int[6][glyphCount + 2];

		for (int idx = 0; idx < glyphCount; idx++) {
			for (int col = 0; col < 6; col++) {
				glyphMetrics[col][idx] = data[i];
				i++;
			}
			// Source coordinates can exceed 127, so these two rows are made unsigned: a stored
			// byte of -56 becomes 200. The other rows stay signed.
			if (glyphMetrics[0][idx] < 0) {
				glyphMetrics[0][idx] += 256;
			}
			if (glyphMetrics[1][idx] < 0) {
				glyphMetrics[1][idx] += 256;
			}
		}
	}

	private final void loadImage() {
		try {
			fontImage = Image.createImage("/fnt.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * The glyph's bottom sits row 5 above y. clipRect intersects with the caller's clip, and the
	 * saved clip is restored afterwards so the next glyph starts from the caller's clip rather
	 * than this one.
	 */
	private int drawChar(Graphics g, char c, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int idx = charIndex(c);
		int glyphHeight = glyphMetrics[3][idx];
		int left = x + glyphMetrics[4][idx];
		int top = y - glyphMetrics[5][idx] - glyphHeight;

		g.clipRect(left, top, glyphMetrics[2][idx], glyphMetrics[3][idx]);
		g.drawImage(fontImage,
				x - glyphMetrics[0][idx] + glyphMetrics[4][idx],
				y - glyphMetrics[1][idx] - glyphMetrics[5][idx] - glyphHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipW, clipH);
		return getCharAdvance(c);
	}

	public final void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int align) {
		// Moves y from the line top to the line's bottom reference, since drawChar places glyphs
		// upward from y.
		int startY = y + getLineHeight() - lineGap;
		// The copied range starts at index 0 of the new string, so it is measured from 0 rather
		// than from offset.
		int[] offsets = alignOffsets(new String(chars, offset, count), align, 0, count);
		int curX = x + offsets[0];
		int curY = startY + offsets[1];

		for (int i = offset; i < offset + count; i++) {
			curX += drawChar(g, chars[i], curX, curY);
		}
	}

	public final void drawString(Graphics g, String str, int x, int y, int align) {
		int len = str.length();
		int startY = y + getLineHeight() - lineGap;
		int[] offsets = alignOffsets(str, align, 0, len);
		int curX = x + offsets[0];
		int curY = startY + offsets[1];

		for (int i = 0; i < len; i++) {
			curX += drawChar(g, str.charAt(i), curX, curY);
		}
	}

	public final Image renderLines(String[] text) {
		int lineCount = text.length;
		int lineHeight = getLineHeight();
		int totalHeight = lineHeight * lineCount;
		int maxWidth = 0;

		for (int i = 0; i < lineCount; i++) {
			int w = getStringWidth(text[i]);
			if (maxWidth < w) {
				maxWidth = w;
			}
		}

		// Three pixels of margin on every side, with the one-pixel border drawn on the outer edge
		// of that margin.
		Image img = Image.createImage(maxWidth + 6, totalHeight + 6);
		Graphics g = img.getGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(borderColor);
		g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);

		int yOff = 0;
		for (int i = 0; i < lineCount; i++) {
			drawString(g, text[i], 3, 3 + yOff,
					Graphics.TOP | Graphics.LEFT);
			yOff += lineHeight;
		}
		return img;
	}

	public static BitmapFont newInstance() {
		return new BitmapFont();
	}

	public final int getLineHeight() {
		// 1049 maps to slot 73 (1049 - 848 = 201, 201 - 96 = 105, 105 - 32 = 73), and that glyph's
		// height plus lineGap sets the line height.
		return lineGap + glyphMetrics[3][charIndex(1049)];
	}

	// Maps a character code (Cyrillic shifted by 848) to its glyph slot; lower case folds to upper case.
	private int charIndex(int code) {
		int c = code;
		if (c > 848) {
			c -= 848;
		}
		// 'a' (97) becomes 65 and then slot 33; 1040 is first shifted to 192, then to 96 and then
		// to slot 64.
		if (c >= 97 & c <= 122) {
			c -= 32;
		} else if (c >= 192 & c <= 223) {
			c -= 96;
		} else if (c >= 224 & c <= 255) {
			c -= 128;
		}
		c -= 32;
		// Codes outside the table fall back to slot 0.
		if (c < 0 | c >= glyphCount) {
			c = 0;
		}
		return c;
	}

	public final int getStringWidth(String str) {
		int len = str.length();
		int total = 0;
		for (int i = 0; i < len; i++) {
			total += getCharAdvance(str.charAt(i));
		}
		return total;
	}

	private int measureRange(String text, int start, int count) {
		int total = 0;
		for (int i = 0; i < count; i++) {
			total += getCharAdvance(text.charAt(i + start));
		}
		return total;
	}
}
