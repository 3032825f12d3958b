/*
 * Loads a packed sprite and font resource from a byte array, unpacks each page's palette indices
 * on demand and wraps them in small PNG byte streams built by hand, so the platform's
 * Image.createImage can decode them. Pages are drawn through groups of parts: each part places a
 * page or nests another group. Frames pick a group together with an offset and flip bits. Text
 * uses group 0 as its glyph table: measureLine and drawText map each character to a part, and
 * drawWrappedText passes line ranges to them through the static lineStart and lineEnd fields. The
 * scratch, outBuffer, cursor, line range and last-header fields are static, so every instance
 * shares them and the calls are not reentrant. load must run before any other method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	/**
	 * decodeFrame unpacks one page here as one byte per pixel, and encodePng reads it straight
	 * afterwards; it holds 2048 pixels.
	 */
	public static byte[] scratch = new byte[0x800];
	public int pageCount;
	public byte [] widths;
	public byte [] heights;
	public byte [] groupSizes;
	public short[] groupOffsets;
	public byte [] offsets;
	/**
	 * Four bytes per part: [0] low 8 bits of a page or group index, [1] x offset, [2] y offset,
	 * [3] flags whose top two bits extend the index and whose low four bits are XORed into the
	 * flip flags.
	 */
	public byte [] parts;
	public byte [] indices;
	public short[] frameStarts;
	/**
	 * Five bytes per frame: [0] low index byte, [1] read by getCellIndex, [2] and [3] signed
	 * offsets, [4] high index bits in bits 6-7 and flip bits in 0-3.
	 */
	public byte [] frames;
	/**
	 * When activeMap is 0 or more, drawImage draws indexMaps[activeMap][a] in place of page a; -1
	 * turns remapping off.
	 */
	public int [][]indexMaps;
	public int activeMap;
	public int bitMask;
	public int [][]palettes;
	public int frameCount;
	public int currentPalette;
	public short codec;
	public int unitMask;
	public int unitShift;
	public byte []pixels;
	public int []rowOffsets;
	public Image [][]imageCache;
	public byte [][]encodedFrames;
	public boolean hasAlpha = false;
	public byte []alphaMap;
	public byte alphaFlag = 0;
	public static int []lineBreaks = new int[100];
	public static int lineStart = -1;
	public static int lineEnd = -1;
	public static int lineWidth;
	public static int lineHeight;
	public static int clipStart = -1;
	public static int clipEnd = -1;
	public static byte []charMap;
	// Where the last drawn text ended: x after its last glyph, y at the top of its line. Read
	// after a wrapped draw to place a cursor.
	public static int cursorX;
	public static int cursorY;
	public int lineSpacing;
    /**
     * Turns flip bits into drawRegion transform values: 1 (horizontal mirror) becomes
     * TRANS_MIRROR, 2 becomes TRANS_MIRROR_ROT180 (vertical flip), and 3 becomes TRANS_ROT180.
     */
    public static final int []flipTable = { 0,2,1,3,5,7,4,6 };
    public static final byte []pngTemplate = { 0x49,0x48,0x44,0x52,0x50,0x4C,0x54,0x45,0x74,0x52,0x4E,0x53,
								  0x49,0x44,0x41,0x54,0x49,0x45,0x4E,0x44,0x8,0x3,0x0,0x0,
								  0x0,(byte)0x89,
								  0x50,0x4E,0x47,0xD,0xA,0x1A,0xA,0x0,0x0,0x0,0x0,0x49,
								  0x45,0x4E,0x44,(byte)0xAE,0x42,0x60,(byte)0x82 };
	
	/**
	 * Reads fields in a fixed order starting 6 bytes past pos: page sizes, parts, groups, group
	 * bounds, frames and frame indices. If there are pages, it then reads palettes, the pixel
	 * codec and the page data, and pre-encodes each palette's chunks. Every count is a
	 * little-endian 16-bit value, and a count of 0 leaves its array null.
	 */
	public final void load(byte []b,int pos)
	{
		System.gc();
                pos += 6;
		int p = pos;

	        pageCount = ByteReader.read16(b,p); p += 2;
		if (pageCount > 0) {
	        	widths = new byte[pageCount];
		        heights = new byte[pageCount];
		        for (int i=0;i<pageCount;i++) {
				widths[i] = b[p++];
	        		heights[i] = b[p++];
			}
		}
	        short NUM_PARTS = ByteReader.read16(b,p); p += 2;
		if (NUM_PARTS > 0) {
        		parts = new byte[NUM_PARTS << 2];
        		for (int i=0;i<parts.length;i++)
        			parts[i] = b[p++];
        	}

        	short NUM_GROUPS = ByteReader.read16(b,p); p += 2;
        	if (NUM_GROUPS > 0) {
        		groupSizes = new byte[NUM_GROUPS];
			groupOffsets = new short[NUM_GROUPS];
			int i;
        		for (i=0;i<NUM_GROUPS;i++) {
        			groupSizes[i] = b[p++];
				// One byte between the group size and its 16-bit first-part index is skipped.
				p++;
				groupOffsets[i] = ByteReader.read16(b,p); p += 2;
			}
        		// The offsets table comes straight after the group table and holds four bytes per
        		// group.
        		int NUM_OFFSETS = NUM_GROUPS << 2;
        		offsets = new byte[NUM_OFFSETS];
        		for (i=0;i<NUM_OFFSETS;i++)
        			offsets[i] = b[p++];
        	}
		// alphaMap is indexed by each part's low index byte and collects bits 0-1 of its flags
		// together with alphaFlag.
		if (hasAlpha) {
			if (alphaMap == null)
				alphaMap = new byte[pageCount+1];
			for (int i=0;i<(parts.length>>2);i++)
				alphaMap[parts[i << 2]] |= (byte)((parts[(i << 2)+3]&3)|alphaFlag);
		}
    		// frames
        	int NUM_FRAMES = ByteReader.read16(b,p); p += 2;
        	if (NUM_FRAMES > 0) {
        		frames = new byte[NUM_FRAMES*5];
        		for (int i=0;i<frames.length;i++)
        			frames[i] = b[p++];
        	}

        	// indices
        	int NUM_INDICES = ByteReader.read16(b,p); p += 2;
        	if (NUM_INDICES > 0) {
			indices = new byte[NUM_INDICES];
			frameStarts = new short[NUM_INDICES];
        		for (int i=0;i<NUM_INDICES;i++) {
				indices[i] = b[p++];
				p++;
				frameStarts[i] = ByteReader.read16(b,p); p += 2;
			}
		}

		// Without pages the stream ends after the index table, so no palettes or pixel data are
		// read.
		if (pageCount <= 0) {
			System.gc();
			return;
		}

        	// frame palettes
        	int PALETTE_CODEC = ByteReader.read16(b,p); p += 2;
        	frameCount = (int) (b[p++] & 0xFF);
        	int PALETTE_SIZE = (int) (b[p++] & 0xFF);
        	// There is room for 8 palettes; frameCount, read from one byte, gives how many load
        	// fills.
        	palettes = new int[8][];
        	int i,j;
        	for (i=0;i<frameCount;i++) {
        		palettes[i] = new int[PALETTE_SIZE];
			// With any other codec value the palette entries stay 0.
			switch (PALETTE_CODEC) {
				case 0x4444: // 4444
					for (j=0;j<PALETTE_SIZE;j++) {
						short v = ByteReader.read16(b,p); p += 2;
						// Each 4-bit channel is doubled to 8 bits, top nibble first as alpha. For
						// example, 0xF80C becomes 0xFF8800CC.
						palettes[i][j] =
							(v & 0xF000) << 16 |
							(v & 0xF000) << 12 |
							(v & 0x0F00) << 12 |
							(v & 0x0F00) << 8 |
							(v & 0x00F0) << 8 |
							(v & 0x00F0) << 4 |
							(v & 0x000F) << 4 |
							(v & 0x000F);
					}
					break;
				case (short) 0x8888: // 8888
					for (j=0;j<PALETTE_SIZE;j++,p+=4)
						palettes[i][j] = ByteReader.read32(b,p);
					break;
			}
        	}

    		// image data
    		short codec = ByteReader.read16(b,p); p += 2;
		this.codec = codec;
		// A codec of 0xFFFF sets bitMask to the smallest all-ones mask that covers the highest
		// palette index. For 16 entries, 15 shifts down four times, giving 16-1 = 15.
		if (codec == -1) {
                    PALETTE_SIZE--;
                    bitMask = 1;
                    while (PALETTE_SIZE != 0) {
        			PALETTE_SIZE >>= 1;
                        bitMask <<= 1;
		            }
                bitMask--;
		}
		// The same mask is built here, and unitShift counts its bits; decodeFrame splits each run
		// byte with them. For 16 entries that gives mask 15 and shift 4.
		if (codec == 0x64F0) {
                    PALETTE_SIZE--;
                    unitMask = 1;
                    unitShift = 0;
                    while (PALETTE_SIZE != 0) {
        			PALETTE_SIZE >>= 1;
                        unitMask <<= 1;
		            unitShift++;
                    }
                    unitMask--;
		}

		// The first pass only sums each page's length-prefixed block, to size pixels and record
		// where each page starts. The second pass copies the blocks end to end.
		if (pageCount > 0) {
			rowOffsets = new int[pageCount];
	        	int totalRowSize = 0;
			int pTmp = p;
	        	for (i=0;i<pageCount;i++) {
		        	short rLen = ByteReader.read16(b,pTmp); pTmp += 2;
				rowOffsets[i] = totalRowSize;
	        		pTmp += rLen;
	        		totalRowSize += rLen;
	        	}
	        	pixels = new byte[totalRowSize];
	        	for (i=0;i<pageCount;i++) {
		        	short rLen = ByteReader.read16(b,p); p += 2;
		        	System.arraycopy(b,p,pixels,rowOffsets[i],rLen);
	        		p += rLen;
	        	}
		}

		indexMaps = new int[9][];
		activeMap = -1;

		System.gc();

		// build the PLTE (and tRNS) chunks of each palette
		initCrcTable();
		// Clearing lastPalette forces the next encodePng to write a fresh header and palette.
		lastPalette = null;
		int[] palette;
		encodedFrames = new byte[frameCount][];
		for (i=0;i<frameCount;i++) {
			palette = palettes[i];
			// Each palette's chunks are built at the start of outBuffer and then copied out, so
			// encodePng can splice them in after the header.
			outPos = 0;
	        	writeChunk(4,palette.length*3);
			boolean transparent = false;
			byte[] alpha = new byte[palette.length];
	        	for (j=0;j<palette.length;j++) {
		        	int col = palette[j];
		           	outBuffer[outPos++] = (byte)((col >> 16) & 0xFF);
		            	outBuffer[outPos++] = (byte)((col >> 8) & 0xFF);
		            	outBuffer[outPos++] = (byte)(col & 0xFF);
				// The top byte of each colour is its alpha. A single fully transparent entry is
				// enough to add a second chunk with one alpha byte per entry.
				alpha[j] = (byte)(col >> 24);
		      	if (alpha[j] == 0)
					transparent = true;
		      }
		      // The CRC covers the 4 type bytes and the data, starting at chunkStart.
		      writeInt(crc32(outBuffer,chunkStart,outPos-chunkStart,0));
			if (transparent) {
				writeChunk(8,palette.length);
	        		System.arraycopy(alpha,0,outBuffer,outPos,alpha.length);
	        		outPos += alpha.length;
		        writeInt(crc32(outBuffer,chunkStart,outPos-chunkStart,0));
			}
			encodedFrames[i] = new byte[outPos];
			System.arraycopy(outBuffer,0,encodedFrames[i],0,outPos);
		}
	}

	/**
	 * Once the pixels are gone, decodeFrame returns null, so only pages already in imageCache can
	 * still be drawn.
	 */
	public final void release()
	{
		pixels = null;
		rowOffsets = null;
		System.gc();
	}

	/**
	 * Builds images for pages r to a (a = -1 means the last page) with palette p and flip mode b,
	 * then returns imageCache. currentPalette is switched to p for the duration because encodePng
	 * reads encodedFrames[currentPalette].
	 */
	public final Image[][] buildImages(int p,int r,int a,int b)
	{
		if (a == -1) a = pageCount-1;
		if (b == -1) b = 0;
		int i,j;
		int oldPalette;
		Image[][] images = null;
		oldPalette = currentPalette;
		currentPalette=p;
		for (i=r;i<=a;i++) {
			// A page that can't be decoded is skipped, and the cache is returned as it is.
			if (decodeFrame(i) == null) {
				images = imageCache;
				continue;
			}
			// The body runs once per page: without alpha, j jumps straight to 4; with alpha, j
			// values 1 to 3 are skipped.
			for (j=0;j<4;j++) {
				if (!hasAlpha || alphaMap == null)
					j = 4;
				if (j != 0 && j != 4)
					continue;
				if (imageCache == null)
					imageCache = new Image[frameCount][];
 				if (imageCache[currentPalette] == null)
 					imageCache[currentPalette] = new Image[pageCount];
				// A cached image is kept, so b only takes effect for pages being built for the
				// first time. encodePng reads the scratch data that decodeFrame just filled.
				if ((images = imageCache)[currentPalette][i] == null) {
 					images[currentPalette][i] = encodePng(palettes[currentPalette],scratch,widths[i] & 0xFF,heights[i] & 0xFF,b);
				}
			}
		}
		currentPalette = oldPalette;
		return images;
	}

	public final int getCellIndex(int a,int b) {

		// The frame's position n is used as n*5, written as (n<<2)+n, and byte 1 of that record is
		// returned.
		return frames[((frameStarts[a]+b) << 2) + (frameStarts[a]+b) + 1] & 0xFF;

	}

	public final int getFlag(int a) {

		return indices[a] & 0xFF;

	}
	
	private int getGroupSize(int a) {

		return groupSizes[a] & 0xFF;

	}

	public final void computeFrameBounds(int []r,int a,int b,int x,int y,int flags,int sx,int sy)
	{

		// The index combines frame byte 0 with bits 6-7 of byte 4, so it can reach 1023.
		int p = (frameStarts[a]+b) * 5;
		a = frames[p] & 0xFF;
		a |= (frames[p+4] & 0xC0) << 2;
		// With flag 32 the frame's own offsets move the anchor, in the direction given by the flip
		// bits.
		if ((flags & 32) != 0) {
			if ((flags & 1) != 0)
				sx += frames[p+2];
			else
				sx -= frames[p+2];
			if ((flags & 2) != 0)
				sy += frames[p+3];
			else
				sy -= frames[p+3];
		}
		// The flags passed on are the caller's flags XORed with the frame's own flip bits.
		computeCornerPoints(r,a,x,y,flags ^ (frames[p+4] & 0x0F),sx,sy);

	}

	public final void computeCornerPoints(int []r,int a,int x,int y,int flags,int sx,int sy) {

		// Bytes 0 and 1 are signed shifts, and bytes 2 and 3 are the unsigned width and height.
		// The results are x and y minus the anchor times 256, so r is in the same 8-bit fixed
		// point as x and y. For example, x = 0, sx = 0, top = -3 and width 10 give r[0] = -768 and
		// r[2] = 1792.
		int p = a << 2;
		byte top = offsets[p++];
		byte left = offsets[p++];
		int width = offsets[p++] & 0xFF;
		int height = offsets[p] & 0xFF;
		if ((flags & 1) != 0)
			sx += width+top;
		else
			sx -= top;
		if ((flags & 2) != 0)
			sy += height+left;
		else
			sy -= left;
		r[0] = x-(sx << 8);
		r[1] = y-(sy << 8);
		r[2] = r[0]+((width & 0xFF) << 8);
		r[3] = r[1]+((height & 0xFF) << 8);

	}

	/**
	 * x and y are already fixed point, so only the page size is shifted by 8.
	 */
	public final void computeRect(int []r,int a,int x,int y) {

		r[0] = x;
		r[1] = y;
		r[2] = x+((widths[a] & 0xFF) << 8);
		r[3] = y+((heights[a] & 0xFF) << 8);
	}

	public final void drawFrame(Graphics g,int a,int b,int x,int y,int flags,int sx,int sy)
	{

		int p = (frameStarts[a]+b) * 5;
		a = frames[p] & 0xFF;
		a |= (frames[p+4] & 0xC0) << 2;
		// The offsets are scaled by 11/16. Shifting binds looser than +, so the whole 11v sum is
		// shifted: v = 16 gives 176 >> 4 = 11.
		if ((flags & 32) != 0) {
			if ((flags & 1) != 0)
				sx += (frames[p+2] << 3) + (frames[p+2] << 1) + frames[p+2] >> 4;
			else
				sx -= (frames[p+2] << 3) + (frames[p+2] << 1) + frames[p+2] >> 4;
			if ((flags & 2) != 0)
				sy += (frames[p+3] << 3) + (frames[p+3] << 1) + frames[p+3] >> 4;
			else
				sy -= (frames[p+3] << 3) + (frames[p+3] << 1) + frames[p+3] >> 4;
		}
		drawFrame(g,a,x-sx,y-sy,flags ^ (frames[p+4] & 0x0F),sx,sy);

	}

	public final void drawFrame(Graphics g,int a,int x,int y,int flags,int sx,int sy)
	{

		// Parts are drawn in order, so later parts paint over earlier ones.
		int c = groupSizes[a] & 0xFF;
		for (int i=0;i<c;i++)
			drawPart(g,a,i,x,y,flags,sx,sy);

	}

	private void drawPart(Graphics g,int a,int b,int x,int y,int flags,int sx,int sy) {

		// + binds tighter than <<, so this computes (groupOffsets[a]+b)*4.
		int p = groupOffsets[a] + b << 2;
		int p3 = parts[p+3] & 0xFF;
		a = parts[p+0] & 0xFF;
		a |= (p3 & 0xC0) << 2;
		// A flip mirrors the part's offset on that axis.
		if ((flags & 1) != 0)
			x -= parts[p+1];
		else
			x += parts[p+1];
		if ((flags & 2) != 0)
			y -= parts[p+2];
		else
			y += parts[p+2];
		if ((p3 & 16) != 0) {
			// the part refers to another group
			drawFrame(g,a,x,y,flags ^ (p3 & 0x0F),sx,sy);
			return;
		}

		// With bit 2 set and exactly one flip bit, the flip moves to the other axis, and the
		// position shifts by the page's opposite dimension.
		if ((p3 & 4) != 0) {
			if (((flags & 2) != 0) && ((flags & 1) == 0)) {
				y -= widths[a] & 0xFF;
				flags |= 1;
				flags &= ~2;
			} else
			if (((flags & 1) != 0) && ((flags & 2) == 0)) {
				x -= heights[a] & 0xFF;
				flags |= 2;
				flags &= ~1;
			} else {
				if ((flags & 1) != 0)
					x -= widths[a] & 0xFF;
				if ((flags & 2) != 0)
					y -= heights[a] & 0xFF;
			}
		} else {
			// A mirrored part is moved back by its own size, so its far edge lands where the
			// mirrored offset points.
			if ((flags & 1) != 0)
				x -= widths[a] & 0xFF;
			if ((flags & 2) != 0)
				y -= heights[a] & 0xFF;
		}

		drawImage(g,a,x,y,flags ^ (p3 & 0x0F));

	}

	public final void drawImage(Graphics g,int a,int x,int y,int c)
	{
		
		if (activeMap >= 0)
			a = indexMaps[activeMap][a];
		int w = (widths[a] & 0xFF);
		int h = (heights[a] & 0xFF);
		if (w <= 0 || h <= 0)
			return;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// A page whose right edge only touches the clip's left edge (x+w == cx) still passes this
		// test.
		if ((x+w < cx || y+h < cy || x >= cx+cw || y >= cy+ch))
			return;
		// Pages built lazily here use flip mode 0; drawRegion applies the transform instead.
		if (imageCache == null || imageCache[currentPalette] == null || imageCache[currentPalette][a] == null)
			imageCache = buildImages(currentPalette,a,a,0);
		if (imageCache == null || imageCache[currentPalette] == null || imageCache[currentPalette][a] == null)
			return;

		int IW = imageCache[currentPalette][a].getWidth();
		int IH = imageCache[currentPalette][a].getHeight();
		if ((imageCache != null) || (imageCache[currentPalette] != null) || (imageCache[currentPalette][a] != null))
			g.drawRegion(imageCache[currentPalette][a],0,0,IW,IH,flipTable[c & 0x07],x,y,0);
	}

	private byte[] decodeFrame(int a) {

		// Returns the shared scratch array filled with palette indices, or null after release.
		if (pixels == null || rowOffsets == null) 
			return null;
		int w = widths[a] & 0xFF;
		int h = heights[a] & 0xFF;
		byte[] data = scratch;
		byte[] bytes = pixels;
		int i,temp;
		int p = rowOffsets[a] & 0xFFFF;
		int dp = 0;
		temp = w*h;
			// Each byte holds a palette index in its low unitShift bits and a count in the high
			// bits, and writes count+1 pixels. With shift 4, the byte 0x3A writes index 10 four
			// times.
			if (codec == 0x64F0) {
			while (dp < temp) {
				i = (int) (bytes[p++] & 0xFF);
				a = (byte) (i & unitMask);
				i >>= unitShift;
				while (i-- >= 0)
	        			data[dp++] = (byte) a;
        		}
    		} else
			if (codec == 0x27F1) {
	    		while (dp < temp) {
				i = (int) (bytes[p++] & 0xFF);
				if (i > 0x7F) {
                    			a = (byte) (bytes[p++]);
                    			i -= 0x80;
	        			while (i-- > 0)
	                			data[dp++] = (byte) a;
	    			} else {
	                		data[dp++] = (byte) i;
				}
	    		}
		} else
		if (codec == 0x56F2) {
            	while (dp < temp) {
                	i = (int) (bytes[p++] & 0xFF);
			if (i > 0x7F) {
	            		i -= 0x80;
				while (i-- > 0)
					data[dp++] = (byte) (bytes[p++] & 0xFF);
	        	} else {
                		a = (byte) (bytes[p++]);
		            	while (i-- > 0)
					data[dp++] = (byte) a;
	        	}
            	}
	    	} else
		if (codec == 0x1600) {
	    		while (dp < temp) {
            		data[dp++] = (byte)((bytes[p] >> 4) & 0xF);
                	data[dp++] = (byte)(bytes[p] & 0xF);
            		p++;
	    		}
       		} else
		if (codec == 0x400) {
            	while (dp < temp) {
                	data[dp++] = (byte)((bytes[p] >> 6) & 0x3);
                	data[dp++] = (byte)((bytes[p] >> 4) & 0x3);
                	data[dp++] = (byte)((bytes[p] >> 2) & 0x3);
                	data[dp++] = (byte)(bytes[p] & 0x3);
                	p++;
            }
	    	} else
		if (codec == 0x200) {
           	while (dp < temp) {
                	data[dp++] = (byte)((bytes[p] >> 7) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 6) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 5) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 4) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 3) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 2) & 0x1);
                	data[dp++] = (byte)((bytes[p] >> 1) & 0x1);
                	data[dp++] = (byte)(bytes[p] & 0x1);
                	p++;
            }
	    	} else
		if (codec == 0x5602) {
            	// no compression
            	while (dp < temp)
                	data[dp++] = (byte)bytes[p++];
            	}
		return data;
    	}

	/**
	 * On first use, builds an identity map over all pages, then applies little-endian pairs of old
	 * and new indices. For example, the bytes 02 00 05 00 make page 2 draw as page 5. The map only
	 * takes effect once activeMap selects it.
	 */
	public final void setIndexMap(int a,byte[] index) {

		if (indexMaps[a] == null) {
			indexMaps[a] = new int[pageCount];
			for (int i=0;i<pageCount;i++)
				indexMaps[a][i] = i;
		}
		if (index == null) return;
		int p = 0;
		while (p < (index.length)) {
			short oldIndex = ByteReader.read16(index,p); p += 2;
			short newIndex = ByteReader.read16(index,p); p += 2;
			indexMaps[a][oldIndex] = newIndex;
		}
	}

	public final void updateLineSpacing() {

		// Half of glyph 0's height plus one; a height of 12 gives 7.
		lineSpacing = (((heights[0] & 0xFF) >> 1) + 1);

	}

	/**
	 * Sets lineWidth and lineHeight for the characters from lineStart to lineEnd, or for the whole
	 * string when they are -1. A space adds glyph 0's width plus parts[1], which is spacing added
	 * after every glyph.
	 */
	public final void measureLine(String a) {

		lineWidth = 0;
		lineHeight = (int) (heights[0] & 0xFF);
		int len = 0;
		char data;
		int i;
		int lineStart = (SpriteFont.lineStart >= 0 ? SpriteFont.lineStart : 0);
		int lineEnd = (SpriteFont.lineEnd >= 0 ? SpriteFont.lineEnd : a.length());
		for (i=lineStart;i<lineEnd;i++) {
			data = a.charAt(i);
			if (data == ' ') {
				len += (widths[0] & 0xFF)+parts[1];
			} else
			if (data == '\n') {
				if (len > lineWidth)
					lineWidth = len;
				len = 0;
				lineHeight += (lineSpacing+(heights[0] & 0xFF));
			} else {
				if (data < ' ') {
					// Code 1 takes one argument character, which is skipped when measuring. Code 2
					// means the next character is a raw part index that bypasses charMap. Other
					// control characters are ignored.
					if (data == 1) {
						i++;
						continue;
					}
					if (data != 2)
						continue;
					i++;
					data = a.charAt(i);
				} else
					data = (char)mapChar(data);
				// Out-of-range glyphs, and glyphs whose page is out of range, fall back to glyph
				// 0.
				if (data >= getGroupSize(0))
					data = (char) 0;
				int index = (int) (parts[data << 2] & 0xFF);
				if (index >= pageCount) {
					index = 0;
					data = (char) 0;
				}
				// The advance is the page width, less the part's x offset, plus the spacing. For
				// example, two glyphs of width 6 with offset 0 and spacing 1 measure 7+7, and then
				// one spacing is taken off the end, giving 13.
				len += ((widths[index]&0xFF) - parts[(data << 2)+1]) + parts[1];
			}
		}
		if (len > lineWidth)
			lineWidth = len;
		if (lineWidth > 0)
			lineWidth -= parts[1];

	}

	public final void drawText(Graphics g,String a,int x,int y,int flags) {

		// drawPart adds each glyph's y offset, so glyph 0's offset is taken off first.
		y -= parts[2];
		// Flag 8 aligns right, 1 centres horizontally, 32 aligns bottom and 2 centres vertically;
		// measureLine runs only when one of these is set.
		if ((flags & (8+1+32+2)) != 0) {
			measureLine(a);
			if ((flags & 8) != 0)
				x -= lineWidth;
			else
			if ((flags & 1) != 0)
				x -= lineWidth >> 1;

			if ((flags & 32) != 0)
				y -= lineHeight;
			else
			if ((flags & 2) != 0)
				y -= lineHeight >> 1;
		}
		int oldX = x;
		char data;
		int i;
		int oldPalette = currentPalette;
		int lineStart = (SpriteFont.lineStart >= 0 ? SpriteFont.lineStart : 0);
		int lineEnd = (SpriteFont.lineEnd >= 0 ? SpriteFont.lineEnd : a.length());
		for (i=lineStart;i<lineEnd;i++) {
			data = a.charAt(i);
			if (data == ' ') {
				x += (widths[0] & 0xFF)+parts[1];
			} else
			if (data == '\n') {
				x = oldX;
				y += lineSpacing+(heights[0] & 0xFF);
			} else {
				if (data < ' ') {
					// control code 1 selects the palette given by the next char
					if (data == 1) {
						i++;
						// The palette is the character's value minus one; the old palette comes
						// back when the call ends.
						currentPalette = a.charAt(i)-1;
						continue;
					}
					if (data != 2)
						continue;
					i++;
					data = a.charAt(i);
				} else
					data = (char)mapChar(data);
				if (data >= getGroupSize(0))
					data = (char) 0;
				int index = (int) (parts[data << 2] & 0xFF);
				if (index >= pageCount) {
					index = 0;
					data = (char) 0;
				}
				drawPart(g,0,data,x,y,0,0,0);
				x += ((widths[index]&0xFF) - parts[(data << 2)+1]) + parts[1];
			}
		}
		// Only a non-empty range moves the cursor, so lines cut off by clipEnd keep it after the
		// last visible glyph.
		if (lineStart < lineEnd) {
			cursorX = x;
			// parts[2] is added back, so cursorY matches the line's top as it was passed in.
			cursorY = y+parts[2];
		}
		currentPalette = oldPalette;

	}

    private static int mapChar(int n)
    {
        return ((int)charMap[n] & 0xFF);
    }

	/**
	 * The first pass measures each word up to a space, hyphen or the last character, and adds it
	 * to the running width; it records a break when the width passes maxWidth. A newline always
	 * breaks. The second pass draws each line through the lineStart and lineEnd statics.
	 * lineBreaks holds up to 100 entries.
	 */
	public final void drawWrappedText(Graphics g,String str,int x,int y,int maxWidth,int flags) {

		int lineCount = 0;
		int len;
		int start;
		len = str.length();
		start = 0;
		int offset = 0;
		int i;
		for (i=0;i<len;i++) {
			if (str.charAt(i) == ' ' ||
				str.charAt(i) == '-' ||
				i == len-1) {
				lineStart = start;
				if (i == len-1) {
					lineEnd = i+1;
				} else
					lineEnd = i;
				measureLine(str);
				offset += lineWidth;
				if (offset > maxWidth && start > 0) {
					// The word that overflowed starts the new line, so its width becomes the new
					// running total.
					lineBreaks[lineCount++] = start;
					offset = lineWidth;
				}
				start = i;
			}
			if (str.charAt(i) == '\n') {
				lineStart = start;
				lineEnd = i+1;
				measureLine(str);
				if (offset+lineWidth > maxWidth)
					lineBreaks[lineCount++] = start;
				lineBreaks[lineCount++] = i;
				start = i;
				offset = 0;
			}
		}
		lineBreaks[lineCount++] = len;
		offset = lineSpacing+(heights[0] & 0xFF);
		lineHeight = (offset*(lineCount-1))+(heights[0] & 0xFF);
		if ((flags & 32) != 0)
			y -= lineHeight;
		else
		if ((flags & 2) != 0)
			y -= lineHeight >> 1;
		// With nothing visible yet the cursor stays at the start of the block.
		cursorX = x;
		cursorY = y;
		for (i=0;i<lineCount;i++) {
			if (i > 0)
				lineStart = lineBreaks[i-1]+1;
			else
				lineStart = 0;
			lineEnd = lineBreaks[i];
			// A hyphen stays on the line it ends.
			if (lineEnd < len && str.charAt(lineEnd) == '-') lineEnd++;
			// The clipStart and clipEnd statics, when not -1, limit which characters of every line
			// are drawn.
			if (lineStart < clipStart && clipStart != -1) lineStart = clipStart;
			if (lineEnd > clipEnd && clipEnd != -1) lineEnd = clipEnd;
			// The vertical flags are dropped here because y is already aligned for the whole
			// block.
			drawText(g,str,x,y+(offset*i),flags & (1+4+8));
		}
		// Both are reset so that later measureLine and drawText calls cover whole strings.
		lineStart = -1;
		lineEnd = -1;
	}

	/**
	 * outPos is the write position in outBuffer. chunkStart marks the current chunk's type bytes
	 * for the CRC. lastWidth, lastHeight and len remember the previous header and palette length
	 * so they can be reused.
	 */
	public static int outPos;
	public static int chunkStart;
	public static int lastWidth;
	public static int lastHeight;
	public static int len;

	private static void writeInt(int n) {
	    outBuffer[outPos++] = (byte)((n >> 24) & 0xFF);
	    outBuffer[outPos++] = (byte)((n >> 16) & 0xFF);
	    outBuffer[outPos++] = (byte)((n >> 8) & 0xFF);
	    outBuffer[outPos++] = (byte)(n & 0xFF);
	}

	/**
	 * Writes the big-endian length, then 4 type bytes taken from pngTemplate at offset p.
	 */
	private static void writeChunk(int p,int l) {
	    writeInt(l);
	    chunkStart = outPos;
	    System.arraycopy(pngTemplate,p,outBuffer,outPos,4);
	    outPos += 4;
	}

	public static byte[] outBuffer = new byte[2584];
	public static int[] lastPalette;

    /**
     * outBuffer keeps its bytes between calls. When the palette and size match the previous call,
     * the header and palette already there are kept, and outPos simply skips over them.
     */
    private Image encodePng(int[] palette,byte[] data,int width,int height,int flipMode)
    {
	    int i,j;
		  long adler = 0;
	    if (width == 0 || height == 0) return null;
            int dp = 0;
	    outPos = 0;

	    // write header
	    if (palette != lastPalette ||
		lastWidth != width ||
		lastHeight != height) {
	        	System.arraycopy(pngTemplate,25,outBuffer,outPos,8);	 outPos += 8;
	        	writeChunk(0,13);
	        	writeInt(width);
	        	writeInt(height);
	        	System.arraycopy(pngTemplate,20,outBuffer,outPos,5);  outPos += 5;
	        	writeInt(crc32(outBuffer,chunkStart,outPos-chunkStart,0));
	    	} else
			outPos += 33;

	    	// write palette
	    	if (palette != lastPalette) {
	       	len = encodedFrames[currentPalette].length;
	        	System.arraycopy(encodedFrames[currentPalette],0,outBuffer,outPos,len);
	    		outPos += len;
	        	lastPalette = palette;
	    } else
			outPos += len;
	    	// One filter byte per row plus the pixels; 8 by 10 gives 90.
	    	int dataLength = width*height+height;

	    	// write IDAT chunk header and zlib stored-block header
	    	writeChunk(12,dataLength+11);
	    	outBuffer[outPos++] = (byte)0x78;
	    	outBuffer[outPos++] = (byte)0xDA;
	    	// Marks a final stored deflate block, followed by LEN and its complement NLEN, low
	    	// byte first.
	    	outBuffer[outPos++] = (byte)1;
	    	outBuffer[outPos++] = (byte)dataLength;
	    	outBuffer[outPos++] = (byte)(dataLength >>> 8);
	    	outBuffer[outPos++] = (byte)(~dataLength);
	    	outBuffer[outPos++] = (byte)(~dataLength >>> 8);

	    	// write image data, each row preceded by a zero filter byte
  	  	i = outPos;
    		// Only flip bits 0 and 1 are tested here, and the values 1, 2 and 3 all reach the
    		// default branch.
    		switch(flipMode & (2+1)) {
	    		default:
				// rotated by 180 degrees
				for (j=0;j<height;j++) {
					// Output row j reads source row height-1-j backwards, starting from its last
					// byte.
					dp = (height-j)*width;
        			outBuffer[outPos++] = 0;
					for (int k=0;k<width;k++)
						outBuffer[outPos++] = data[--dp];
				}
				break;
			case 0:
				j = 0;
		        	do {
    			outBuffer[outPos++] = 0;
	    		System.arraycopy(data,j,outBuffer,outPos,width);
	        	outPos += width;
				j += width;
	        } while (j < width*height);
				break;
		}

	    	lastWidth = width;
	    	lastHeight = height;

	    // write adler32 checksum
	    writeInt((int)(adler = adler32(1,outBuffer,i,dataLength)));

		// write IDAT crc
	    	writeInt(crc32(outBuffer,chunkStart,outPos-chunkStart,0));

	    // write end header
	    System.arraycopy(pngTemplate,33,outBuffer,outPos,12); outPos += 12;

	    return Image.createImage(outBuffer,0,outPos);
	}
	
	/**
	 * Standard CRC-32, inverted before and after; callers pass 0 to start a new checksum.
	 */
	private static int crc32(byte b[], int off, int len, int crc) {
		crc = ~crc;
	   while (len-- != 0) {
	       int c = crc32tab[(crc ^ b[off++]) & 0xFF];
           crc = c ^ (crc >>> 8);
	   }
        return ~crc;
	}

	/**
	 * Adler-32 with both sums taken modulo 65521; the caller passes 1 as the starting value.
	 */
	private static long adler32(long adler, byte[] b, int off, int len) {
	    long s1 = adler & 0xFFFF;
	    long s2 = (adler >> 16) & 0xFFFF;
	    while (len-- > 0) {
	        s1 = s1 + (b[off++] & 0xFF);
	        s2 = s2 + s1;
		  s1 %= 0xFFF1;
		  s2 %= 0xFFF1;
	    }
	    return (s2 << 16) | s1;
	}

	/* Table of CRCs of all 8-bit messages. */
   	public static int crc32tab[] = null;

   	/**
   	 * Builds the reflected CRC-32 table once, and returns false when it already exists.
   	 */
   	public static boolean initCrcTable() {
      int c;
      int n,k;
		if (crc32tab != null)
		    return false;
      crc32tab = new int[256];

      for (n = 0; n < 256; n++) {
        c = n;
        for (k = 8; k > 0; k--) {
          if ((c&1) == 1)
            c = (c >>> 1) ^ (0xedb88320);
          else
            c >>>= 1;
        }
        crc32tab[n] = c;
      }
		return true;
    }

	// The little-endian 16- and 32-bit reads used by load and setIndexMap.
	private static final class ByteReader {
		/**
		 * The result is a signed short, so stored values above 0x7FFF come back negative.
		 */
		static short read16(byte[] b,int p) {
			return (short)((b[p] & 0xFF) | (b[p+1] & 0xFF) << 8);
		}

		static int read32(byte[] b,int p) {
			return (b[p] & 0xFF) | (b[p+1] & 0xFF) << 8 | (b[p+2] & 0xFF) << 16 | (b[p+3] & 0xFF) << 24;
		}
	}

}
