package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Singleton that searches the map index, either by name prefix through a character trie or by
 * distance through grid tiles. Both searches share one result array of at most 100 entries, so
 * only one search can run at a time.
 */
public final class CompactIndexSearcher {
    private static CompactIndexSearcher instance;
    private int blockId;
    private int availableMask;
    private byte maxLevel;
    private int cellWidth;
    private int cellHeight;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Holds at most 100 entries, sorted by name after searchPrefix and by distance after
     * findNearest; slots are reused between searches.
     */
    public PoiEntry[] results;
    /**
     * Stays -1 until the first search and again after reset.
     */
    public int resultCount = -1;
    /**
     * Set once a full result array had to drop an entry; the searches then report 101 instead of
     * the count.
     */
    private boolean stopped;
    /**
     * Circular queue of 100 slots for the breadth-first walk, kept in step with pendingPrefixes by
     * index.
     */
    private int[] nodeOffsets;
    private String[] pendingPrefixes;
    private int queueSize;
    private int queueHead;
    private byte currentLevel;
    private DataInputStream input;
    /**
     * Packed position: the high 16 bits pick a stream, the low 16 bits are the byte offset inside
     * it. -1 never matches a real position, so the first seekTo always opens a stream.
     */
    private int filePosition = -1;

    private CompactIndexSearcher() {
        currentLevel = -1;
    }

    public static CompactIndexSearcher getInstance() {
        if (instance == null) {
            instance = new CompactIndexSearcher();
        }
        return instance;
    }

    /**
     * Returns -2 if no block has a level that is both available and enabled by flags, 101 if more
     * than 100 names matched, otherwise the number of results. A null flags array enables every
     * available level. Read errors surface as LookupException(5).
     */
    public final int searchPrefix(final int[] blockIds, final String prefix, final boolean[] flags) throws LookupException {
        int searchFailed = 0;
        this.initBuffers();
        final String normalizedPrefix = StringUtils.normalize(prefix);
        try {
            for (int ib = 0; ib < blockIds.length; ++ib) {
                this.loadBlock(blockIds[ib]);
                for (int i = 0; i <= this.maxLevel && (flags == null || i < flags.length); ++i) {
                    this.currentLevel = (byte) i;
                    // A level is searched only if its bit is set in the block's mask.
                    if ((this.availableMask & 1 << this.currentLevel) != 0x0 && (flags == null || flags[this.currentLevel])) {
                        searchFailed = 1;
                        final String query = normalizedPrefix;
                        final CompactIndexSearcher s = this;
                        int n = 0;
                        short word_node = 0;
                        short word_word = 0;
                        int word_ptr = -1;
                        // seekTo(0) always reopens a stream, because no valid position is below 0
                        // in page 0. This keeps a level or block change from reusing the previous
                        // stream.
                        s.seekTo(0);
                        // walk the character trie as far as the query matches
                        while (n < query.length()) {
                            final char ch = query.charAt(n);
                            int b = 0;
                            final byte b2 = s.input.readByte();
                            // Rebuilds the byte as unsigned, 0..255. For example, byte -1 becomes
                            // 255 children rather than -1.
                            word_node = (short) (((short) (b2 >>> 7 & 0x1) << 7 | (b2 & 0x7F)));
                            final byte b3 = s.input.readByte();
                            word_word = (short) (((short) (b3 >>> 7 & 0x1) << 7 | (b3 & 0x7F)));
                            word_ptr = s.input.readInt();
                            // Node header is 6 bytes: child count, word count and a 4-byte word
                            // pointer. filePosition is counted by hand because DataInputStream
                            // does not track it.
                            s.filePosition += 6;
                            // Child entries are a 2-byte char plus a 4-byte offset, sorted by
                            // char, so the scan can stop at the first char greater than the query
                            // char.
                            for (short j = 0; j < word_node; ++j) {
                                final char c = s.input.readChar();
                                final int i2 = s.input.readInt();
                                s.filePosition += 6;
                                if (c == ch) {
                                    s.seekTo(i2);
                                    b = 1;
                                    break;
                                }
                                if (c > ch) {
                                    break;
                                }
                            }
                            if (b == 0) {
                                break;
                            }
                            ++n;
                        }
                        int searchResult;
                        wordMatch: {
                            // The walk stopped early. The rest of the query is then matched
                            // against the words stored at the deepest matched node, and only the
                            // first hit is kept.
                            if (n < query.length()) {
                                if (word_word > 0) {
                                    s.seekTo(word_ptr);
                                    for (short j2 = 0; j2 < word_word; ++j2) {
                                        final String readUTF = s.readString();
                                        final byte readByte = s.input.readByte();
                                        final short readShort = s.input.readShort();
                                        final int readInt = s.input.readInt();
                                        final int readInt2 = s.input.readInt();
                                        s.filePosition += 11;
                                        // The word must be at least as long as the unmatched query
                                        // tail and start with it.
                                        if (readUTF.length() >= query.length() - n && readUTF.substring(0, query.length() - n).compareTo(query.substring(n)) == 0) {
                                            s.addResult(query.substring(0, n), readUTF, readByte, readShort, readInt, readInt2);
                                            searchResult = -2;
                                            break wordMatch;
                                        }
                                    }
                                }
                                searchResult = -1;
                            }
                            else {
                                searchResult = -3;
                            }
                        }
                        // Only a query consumed entirely by the trie (-3) collects the whole
                        // subtree below the reached node.
                        if (searchResult != -1 && searchResult != -2) {
                            // breadth-first collection of all words below the matched node
                            final String prefix2 = normalizedPrefix;
                            final CompactIndexSearcher s2 = this;
                            s2.queueHead = 0;
                            s2.queueSize = 1;
                            // The walk leaves filePosition on the matched node, or on 0 for an
                            // empty query.
                            s2.nodeOffsets[0] = s2.filePosition;
                            s2.pendingPrefixes[0] = "";
                            while (s2.queueSize > 0) {
                                s2.seekTo(s2.nodeOffsets[s2.queueHead]);
                                final String curPrefix = s2.pendingPrefixes[s2.queueHead];
                                // The queue wraps at 100 slots, matching the array sizes from
                                // initBuffers.
                                s2.queueHead = (s2.queueHead + 1) % 100;
                                --s2.queueSize;
                                final byte b4 = s2.input.readByte();
                                final short readByte2 = (short) (((short) (b4 >>> 7 & 0x1) << 7 | (b4 & 0x7F)));
                                final byte b5 = s2.input.readByte();
                                final short readByte3 = (short) (((short) (b5 >>> 7 & 0x1) << 7 | (b5 & 0x7F)));
                                s2.input.readInt();
                                s2.filePosition += 6;
                                for (int j3 = 0; j3 < readByte2; ++j3) {
                                    final char c2 = s2.input.readChar();
                                    final int i3 = s2.input.readInt();
                                    s2.filePosition += 6;
                                    // Once 100 results exist, a queued prefix sorting after the
                                    // last result's tail can only lead to names greater than that
                                    // result, which addResult would reject anyway.
                                    if (s2.resultCount == 100) {
                                        // drop queued prefixes that sort after the last kept result
                                        final String p = s2.results[99].name.substring(prefix2.length());
                                        int delta = 0;
                                        for (int k = s2.queueHead; k < s2.queueHead + s2.queueSize - delta; ++k) {
                                            if (s2.pendingPrefixes[(k + delta) % 100].compareTo(p) > 0) {
                                                ++delta;
                                                s2.stopped = true;
                                            }
                                            s2.nodeOffsets[k % 100] = s2.nodeOffsets[(k + delta) % 100];
                                            s2.pendingPrefixes[k % 100] = s2.pendingPrefixes[(k + delta) % 100];
                                        }
                                        s2.queueSize -= delta;
                                    }
                                    if (s2.queueSize == 100) {
                                        // queue full: evict the greatest prefix if the new one sorts before it
                                        String last = s2.pendingPrefixes[0];
                                        int deleteIndex = 0;
                                        for (int k = 0; k < 100; ++k) {
                                            if (last.compareTo(s2.pendingPrefixes[k]) < 0) {
                                                deleteIndex = k;
                                                last = s2.pendingPrefixes[k];
                                            }
                                        }
                                        // A full queue keeps the smaller prefixes, since results
                                        // are kept by name order. A dropped entry loses its whole
                                        // subtree.
                                        if (s2.pendingPrefixes[deleteIndex].compareTo(new StringBuffer().append(curPrefix).append(c2).toString()) <= 0) {
                                            continue;
                                        }
                                        // A slot below queueHead lies past the wrap, so it counts from queueHead + 100.
                                        for (int k = deleteIndex < s2.queueHead ? deleteIndex + 100 : deleteIndex; k < s2.queueHead + s2.queueSize; ++k) {
                                            s2.pendingPrefixes[k % 100] = s2.pendingPrefixes[(k + 1) % 100];
                                            s2.nodeOffsets[k % 100] = s2.nodeOffsets[(k + 1) % 100];
                                        }
                                        --s2.queueSize;
                                    }
                                    s2.nodeOffsets[(s2.queueHead + s2.queueSize) % 100] = i3;
                                    s2.pendingPrefixes[(s2.queueHead + s2.queueSize) % 100] = new StringBuffer().append(curPrefix).append(c2).toString();
                                    ++s2.queueSize;
                                }
                                // Word records follow the child entries directly. Each is a UTF
                                // string plus 11 bytes of category, icon code and coordinates.
                                for (int j3 = 0; j3 < readByte3; ++j3) {
                                    final String name = s2.readString();
                                    final byte category = s2.input.readByte();
                                    final short iconCode = s2.input.readShort();
                                    final int x = s2.input.readInt();
                                    final int y = s2.input.readInt();
                                    s2.filePosition += 11;
                                    s2.addResult(new StringBuffer().append(prefix2).append(curPrefix).toString(), name, category, iconCode, x, y);
                                }
                            }
                            // Closed after each level. The next level's seekTo(0) opens a new
                            // stream.
                            this.input.close();
                            this.input = null;
                        }
                    }
                }
            }
            // Runs once over all blocks, after the sorting in addResult is finished.
            this.reorderSuffixWords();
            if (searchFailed == 0) {
                return -2;
            }
            if (this.stopped) {
                return 101;
            }
            return this.resultCount;
        }
        catch (IOException exception) {
            throw new LookupException(5);
        }
        finally {
            // the last level's stream is closed however the search ends
            try {
                this.input.close();
            }
            catch (Exception ex) {}
            this.input = null;
        }
    }

    /**
     * Collects up to 100 entries of category 1 within maxDistance whose icon matches flags, sorted
     * by distance. Returns -1 if no block's bounding box lies within maxDistance, and 101 if the
     * array overflowed.
     */
    public final int findNearest(final int[] blockIds, final int x, final int y, final int maxDistance, final boolean[] flags) throws LookupException {
        int searchFailed = 0;
        this.initBuffers();
        for (int ib = 0; ib < blockIds.length; ++ib) {
			this.loadBlock(blockIds[ib]);

            int distance;
            // Distance from the point to the block box: 0 inside, the nearer edge when in the
            // box's x or y band, otherwise the nearest corner.
            if (y <= this.maxY && y >= minY && x >= minX && x <= this.maxX) {
                distance = 0;
            }
            else if (y <= this.maxY && y >= minY) {
                distance = Math.min(GeoUtils.greatCircleDistance(x, y, minX, y), GeoUtils.greatCircleDistance(x, y, this.maxX, y));
            }
            else if (x >= minX && x <= this.maxX) {
                distance = Math.min(GeoUtils.greatCircleDistance(x, y, x, this.maxY), GeoUtils.greatCircleDistance(x, y, x, minY));
            }
            else {
                distance = Math.min(Math.min(Math.min(GeoUtils.greatCircleDistance(x, y, minX, this.maxY), GeoUtils.greatCircleDistance(x, y, minX, minY)), GeoUtils.greatCircleDistance(x, y, this.maxX, this.maxY)), GeoUtils.greatCircleDistance(x, y, this.maxX, minY));
            }
            if (distance > maxDistance) {
                continue;
            }
            searchFailed = 1;
			int radiusLimit = maxDistance;
            // scan tiles in growing square rings around the start cell
            for (int x2 = x, i = y, baseX = minX + (x - minX) / cellWidth * cellWidth, baseY = minY + (i - minY) / cellHeight * cellHeight, ring = 0; radiusLimit > Math.max(cellWidth, cellHeight) * ring && !stopped; ++ring) {
                for (int dy = -ring; dy <= ring; ++dy) {
                    for (int dx = -ring; dx <= ring; ++dx) {
                        // Only the border of the square is new; inner cells were scanned by
                        // earlier rings.
                        if (dx == ring || dy == ring || dx == -ring || dy == -ring) {
                            int curX = baseX + dx * cellWidth;
                            int curY = baseY + dy * cellHeight;
                            // Takes the cell's edge nearest the origin: the right or top edge for
                            // cells below the origin's index, the origin's own coordinate for
                            // cells sharing its column or row.
                            if (dx < 0) {
                                curX += cellWidth;
                            }
                            else if (dx == 0) {
                                curX = x2;
                            }
                            if (dy < 0) {
                                curY += cellHeight;
                            }
                            else if (dy == 0) {
                                curY = i;
                            }
                            // Cells whose nearest point is beyond the radius are not opened.
                            if (GeoUtils.greatCircleDistance(x2, i, curX, curY) <= radiusLimit) {
                                final int tileX = baseX + dx * cellWidth;
                                final int tileY = baseY + dy * cellHeight;
                                final boolean[] flags2 = flags;
                                final int maxDistance2 = radiusLimit;
                                final int originY = i;
                                final int originX = x2;
                                final int tileY2 = tileY;
                                final int tileX2 = tileX;
                                final CompactIndexSearcher s = this;
                                final IconAtlas atlas = IconAtlas.getInstance();
                                int br = 0;
                                int fp;
                                try {
                                    fp = (MapStore.getInstance()).openTile(s.blockId, 0, tileX2, tileY2);
								}
								catch (LookupException e2){
									// A tile that cannot be opened is skipped and the scan goes
									// on.
									continue;
								}

								// Scratch entry for reading. Each insert swaps it with the
								// displaced slot, so records are read without allocating a new
								// entry each time.
								PoiEntry tmpRes = new PoiEntry();
								try {
									MapStore mapStore = MapStore.getInstance();

									while (mapStore.readFromStream(fp, tmpRes)) {
										if (s.stopped) {
											break;
                                        }
                                        if (tmpRes.category != 1 ||
                                                GeoUtils.greatCircleDistance(originX, originY, tmpRes.x, tmpRes.y) >= maxDistance2) {
                                            continue;
                                        }
                                        if (!atlas.matchesAnyFlag(tmpRes.iconCode, flags2)) {
                                            continue;
                                        }
                                        PoiEntry tmp;
                                        // At capacity, a record no closer than the last entry ends
                                        // the read of this tile.
                                        if (s.resultCount == 100) {
                                            if (GeoUtils.greatCircleDistance(originX, originY, tmpRes.x, tmpRes.y) >= GeoUtils.greatCircleDistance(originX, originY, s.results[99].x, s.results[99].y)) {
                                                break;
                                            }
                                            tmp = s.results[99];
                                            s.results[99] = tmpRes;
                                            tmpRes = tmp;
                                            br = 99;
											// After the first replacement at capacity, the
											// remaining records and rings are not examined.
											s.stopped = true;
                                        }
                                        else {
                                            if (s.results[s.resultCount] == null) {
                                                s.results[s.resultCount] = new PoiEntry();
                                            }
                                            tmp = s.results[s.resultCount];
                                            s.results[s.resultCount] = tmpRes;
                                            tmpRes = tmp;
                                            br = s.resultCount++;
                                        }
                                        // Insertion sort by distance from the origin; equal
                                        // distances keep arrival order.
                                        while (br > 0 && GeoUtils.greatCircleDistance(originX, originY, s.results[br].x, s.results[br].y) < GeoUtils.greatCircleDistance(originX, originY, s.results[br - 1].x, s.results[br - 1].y)) {
                                            tmp = s.results[br];
                                            s.results[br] = s.results[br - 1];
                                            s.results[br - 1] = tmp;
                                            --br;
                                        }
                                    }
								}
								catch (LookupException ex2) {
									// an unreadable tile is skipped
								}
								finally {
									MapStore mapStore2 = MapStore.getInstance();
									// Runs for every tile that opened, including after a read
									// error or a break.
									mapStore2.closeStream(fp);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (searchFailed == 0) {
            return -1;
        }
        // Names are uppercased only for nearest-point results.
        for (int n = 0; n < this.resultCount; ++n) {
            this.results[n].name = this.results[n].name.toUpperCase();
        }
        if (this.stopped) {
            return 101;
        }
        return this.resultCount;
    }

    /**
     * Frees the buffers, so the next search reallocates them. resultCount is -1 until then.
     */
    public final void reset() {
        this.resultCount = -1;
        this.queueSize = -1;
        this.stopped = false;
        this.results = null;
        this.nodeOffsets = null;
        this.pendingPrefixes = null;
        System.gc();
    }

    /**
     * Moving forward within the same 64K page reuses the open stream. Going backward or to another
     * page reopens it: 0x00030010 opens stream 3 and skips 16 bytes.
     */
    private void seekTo(final int manipos) throws IOException, LookupException {
        final MapStore s = MapStore.getInstance();
		if ((manipos & 0xFFFF0000) == (this.filePosition & 0xFFFF0000) && this.filePosition < manipos) {
			this.input.skip(manipos - this.filePosition);
			this.filePosition = manipos;
		}
		else {
			if (this.input != null) {
				this.input.close();
				this.input = null;
            }
			this.input = new DataInputStream(s.openLayerStream(this.blockId, currentLevel, manipos >> 16));
            this.input.skip(manipos & 0xFFFF);
			this.filePosition = manipos;
        }
	}

	/**
	 * Reads a string and advances filePosition by the bytes it used.
	 */
	private String readString() throws IOException {
        final int available = this.input.available();
        final String string = this.input.readUTF();
        // Without a usable byte count, it counts the 2-byte length prefix plus the UTF-8 bytes.
        if (available != -1) {
            this.filePosition += available - this.input.available();
        }
        else {
            this.filePosition += 2 + string.getBytes("UTF8").length;
        }
        return string;
    }

    /**
     * Inserts part1+part2 into the name-sorted array. At capacity, a name not less than the last
     * one is dropped and a smaller one replaces it; either way stopped is set.
     */
    private void addResult(final String part1, final String part2, final byte category, final short iconCode, final int x, final int y) {
        int br;
        if (this.resultCount == 100) {
            if (new StringBuffer().append(part1).append(part2).toString().compareTo(this.results[99].name) >= 0) {
                this.stopped = true;
                return;
            }
            this.results[99].name = new StringBuffer().append(part1).append(part2).toString();
            this.results[99].category = category;
            this.results[99].iconCode = iconCode;
            this.results[99].x = x;
            this.results[99].y = y;
            this.results[99].distance = 0;
            this.stopped = true;
            br = 99;
        }
        else {
            if (this.results[this.resultCount] == null) {
                this.results[this.resultCount] = new PoiEntry();
            }
            this.results[this.resultCount].name = new StringBuffer().append(part1).append(part2).toString();
            this.results[this.resultCount].category = category;
            this.results[this.resultCount].iconCode = iconCode;
            this.results[this.resultCount].x = x;
            this.results[this.resultCount].y = y;
            this.results[this.resultCount].distance = 0;
            br = this.resultCount++;
        }
        while (br > 0 && this.results[br].name.compareTo(this.results[br - 1].name) < 0) {
            final PoiEntry swap = this.results[br];
            this.results[br] = this.results[br - 1];
            this.results[br - 1] = swap;
            --br;
        }
    }

    /**
     * Turns names stored as "first\rsecond" into "second first"; names without '\r' are unchanged.
     */
    private void reorderSuffixWords() {
        for (int i = 0; i < this.resultCount; ++i) {
            final int pos;
            if ((pos = this.results[i].name.indexOf('\r')) != -1) {
                this.results[i].name = new StringBuffer().append(this.results[i].name.substring(pos + 1)).append(' ').append(this.results[i].name.substring(0, pos)).toString();
            }
        }
    }

    /**
     * The mask's highest set bit becomes maxLevel: 0b1011 gives 3.
     */
    private void loadBlock(final int blockId) throws LookupException {
        this.blockId = blockId;
        MapStore s2;
        final RouteRecord meta = (s2 = MapStore.getInstance()).getMapMeta(this.blockId);
        this.availableMask = meta.layerMask;
        for (byte i = 0; i < 32; ++i) {
            if ((1 << i & this.availableMask) != 0x0) {
                this.maxLevel = i;
            }
        }
        // The grid cell size and the block bounds are used by findNearest.
        this.cellWidth = meta.tileWidths[0];
        this.cellHeight = meta.tileHeights[0];
        this.minX = meta.minX;
        this.minY = meta.minY;
        this.maxX = meta.maxX;
        this.maxY = meta.maxY;
    }

    /**
     * Allocates the 100-slot arrays only once and clears the counters for each search.
     */
    private void initBuffers() {
        if (this.results == null) {
            this.results = new PoiEntry[100];
        }
        if (this.nodeOffsets == null) {
            this.nodeOffsets = new int[100];
        }
        if (this.pendingPrefixes == null) {
            this.pendingPrefixes = new String[100];
        }
        this.stopped = false;
        this.resultCount = 0;
        this.queueSize = 0;
    }
}
