/*
 * Draws text from a single glyph-sheet image, where each supported character maps to a cell index
 * and its own pixel width from a table. charIndex turns a character into that index, and
 * charAdvance adds the spacing to get how far the pen moves. measureUpTo and measureRange sum
 * those advances over a string. drawString uses the same measuring to shift its start for the
 * anchor, then clips to each glyph's cell and offsets the sheet so only that glyph shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public Image		image;
	public int			cellWidth, cellHeight;
	public int 		spacing;
	public byte[]		glyphWidths;
        public int             key;

        /**
         * The colour key is split into red, green and blue bytes at indices 1 to 3 of a four-byte
         * array, with index 0 left zero, and passed with the path to Rocky.loadPngImage.
         * widthTable is kept by reference and must have an entry for every index charIndex can
         * return, up to 125.
         */
        public BitmapFont(String path, int cellWidth, int cellHeight, int spacing, byte[] widthTable, int key) {
                 this.key = key;

                 System.gc();
                 byte[] cRGB = new byte[4];
                 cRGB[ 1 ]=( byte )( ( this.key >> 16 ) & 0xff );
                 cRGB[ 2 ]=( byte )( ( this.key >> 8 ) & 0xff );
                 cRGB[ 3 ]=( byte )( this.key & 0xff );
                 image = Rocky.loadPngImage( path, cRGB, 1 );           
		
                 this.cellWidth = cellWidth;
                 this.cellHeight = cellHeight;
                 this.spacing = spacing;
		
                 glyphWidths = widthTable;
                 
	}

	/**
	 * Maps '!' through 'Z' to 0..57 and 'a' through 'z' to 58..83, then the listed accented
	 * letters to fixed slots from 84 to 125. Anything else, including space, gives -1. For example
	 * 'b' gives 58 + 1 = 59.
	 */
	private static int charIndex(int ch) {
		if (ch >= '!' && ch <= 'Z') { 
			return (ch - '!');
		} else if (ch >= 'a' && ch <= 'z') { 
			return (58 + (ch - 'a'));
		} else {
			switch (ch) {
				case 0x00A1:
					return (112);			// ¡
				case 0x00BF:
					return (113);			// ¿
				case 0x00C0:
					return (111);			// À
				case 0x00C1:
					return (88);			// Á
				case 0x00C3:
					return (84);			// Ã
				case 0x00C4:
					return (118);			// Ä
				case 0x00C7:
					return (87);			// Ç
				case 0x00C8:
					return (103);			// È
				case 0x00C9:
					return (89);			// É
				case 0x00CA:
					return (90);			// Ê
				case 0x00CC:
					return (105);			// Ì
				case 0x00CD:
					return (86);			// Í
				case 0x00CE:
					return (114);			// Î
				case 0x00D2:
					return (107);			// Ò
				case 0x00D3:
					return (91);			// Ó
				case 0x00D4:
					return (123);			// Ô
				case 0x00D5:
					return (85);			// Õ
				case 0x00D6:
					return (124);			// Ö
				case 0x00D9:
					return (109);			// Ù
				case 0x00DC:
					return (117);			// Ü
				case 0x00DF:
					return (122);			// ß
				case 0x00E0:
					return (93);			// à
				case 0x00E1:
					return (92);			// á
				case 0x00E2:
					return (95);			// â
				case 0x00E3:
					return (94);			// ã
				case 0x00E4:
					return (119);			// ä
				case 0x00E7:
					return (102);			// ç
				case 0x00E8:
					return (104);			// è
				case 0x00E9:
					return (96);			// é
				case 0x00EA:
					return (97);			// ê
				case 0x00EC:
					return (106);			// ì
				case 0x00ED:
					return (98);			// í
				case 0x00EE:
					return (115);			// î
				case 0x00F1:
					return (116);			// ñ
				case 0x00F2:
					return (108);			// ò
				case 0x00F3:
					return (99);			// ó
				case 0x00F5:
					return (100);			// õ
				case 0x00F6:
					return (121);			// ö
				case 0x00F9:
					return (110);			// ù
				case 0x00FA:
					return (101);			// ú
				case 0x00FB:
					return (125);			// û
				case 0x00FC:
					return (120);			// ü
			}
			return (-1);
		}
	}
	
	/**
	 * A space advances by spacing plus half the cell width, so with cellWidth 10 and spacing 1 it
	 * moves 6 pixels. Characters with no glyph advance 0.
	 */
	public final int charAdvance(int ch) {
		if (32 == ch) {			// eww, "magic numbers"
			return (spacing + (cellWidth >> 1));
		}
		int v = charIndex(ch);
		return ( (-1 == v) ? (0) : ((spacing) + glyphWidths[v]));
	}

	private int measureUpTo(String str, int n) {
		int w = 0;
		// A count of -1 means the whole string; any other n must not exceed the string length.
		if (-1 == n) {
			n = str.length();
		}
		for (int i = 0; i < n; ++i) {
			w += charAdvance( str.charAt(i) );
		}
		return w;
	}
	
	/**
	 * Sums advances over the half-open range from startIndx up to but not including endIndx; an
	 * empty or reversed range gives 0.
	 */
	public final int measureRange(String str, int startIndx, int endIndx) {
		int w = 0;
		for (int i = startIndx; i < endIndx; ++i) {
			w += charAdvance( str.charAt(i) );
		}
		return w;
	}

	/**
	 * Anchor bits: 1 means n already holds the string width and the whole string is drawn; 2
	 * shifts left by half the width and 4 by the full width; 8 shifts up by half the cell height
	 * and 16 by the full height. Returns the total horizontal advance drawn, or 0 when no image is
	 * loaded.
	 */
	public final int drawString(Graphics gr, int x, int y, String str, int n, int anchor) {
		int v;
		int x0;
		char ch;
		int glyph;
		int cx, cy;
		int cw, ch0;
		int striwh;

		if (null == image) {
			return (0);
		}

		striwh = 0;

		v = n;
		// The character count is clamped to the string length, and n is ignored as a count when
		// bit 1 is set because it then carries the width.
		if (-1 == n || 0 != (1 & anchor) || v > str.length()) {
			v = str.length();
		}

		//
		//  calc. width
		//
		if (0 != (1 & anchor)) {
			striwh = n;
		}
		else if (0 != (6 & anchor)) {
			// The string is measured only when a horizontal anchor bit needs its width.
			striwh = measureUpTo(str, v);
		}

		//
		//  adjust for justification
		//
		if (0 != (2 & anchor)) {
			x = x - (striwh / 2);
		}
		else if (0 != (4 & anchor)) {
			x = x - striwh;
		}

		//
		//  adjust for alignment
		//
		striwh = cellHeight;
		if (0 != (8 & anchor)) {
			y = y - (striwh / 2);
		}
		else if (0 != (16 & anchor)) {
			y = y - striwh;
		}

		// The caller's clip is saved so each glyph can narrow it and it can be put back after the
		// loop.
		x0 = x;
		cx = gr.getClipX();
		cy = gr.getClipY();
		cw = gr.getClipWidth();
		ch0 = gr.getClipHeight();
		for ( int i = 0; i < v; ++i) {
			ch = str.charAt(i);
			glyph = charIndex(ch);
			// Unmapped characters other than space draw nothing and do not move the pen, matching
			// charAdvance.
			if (-1 == glyph) {
				if (' ' != ch) {
					continue;
				}
				x = x + (spacing + (cellWidth >> 1));
			}
			else {
				// Restoring the full clip before clipRect is needed because clipRect only
				// intersects; without it each glyph would also be cut to the previous glyph's
				// cell.
				gr.setClip(cx, cy, cw, ch0);
				gr.clipRect(x, y, glyphWidths[glyph], cellHeight);
				// The sheet holds 28 glyphs per row. 'A' is index 32, so it sits in column 4 and
				// row 1, and the sheet is drawn 4 cell widths left and one cell height up so that
				// cell lands at x, y.
				gr.drawImage(image, x - (cellWidth * (glyph % 28)), y - (cellHeight * (glyph/28)), (Graphics.TOP | Graphics.LEFT));

				x = x + (spacing + glyphWidths[glyph]);
			}
		}

		gr.setClip(cx, cy, cw, ch0);

		return (x - x0);
	}
	
        /**
         * True when tk equals the colour key this font was loaded with.
         */
        public final boolean hasKey( int tk ) {
                if ( key == tk )
                        return true;
                return false;
        }

}
