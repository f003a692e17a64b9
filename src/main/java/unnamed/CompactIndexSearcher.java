/*
 * Searches the map's points of interest in two ways: by name prefix through a character trie
 * stored per block and layer, and by distance from a point through the block's grid tiles. Both
 * searches share one singleton's buffers: a 100-slot results array, a 100-slot circular queue of
 * trie node offsets and prefixes, the result count and a stopped flag. initBuffers resets these at
 * the start of each search, and reset releases them. Trie reads go through seekTo, which uses
 * filePosition to skip forward inside a 64K page or to reopen a stream. Every read must therefore
 * add its byte count to filePosition.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The results array and count are public and are overwritten by the next search, so a caller must
 * read them before starting another one.
 */
public final class CompactIndexSearcher {
    /**
     * Created on first getInstance call; all callers share it, along with its buffers.
     */
    private static CompactIndexSearcher instance;
    private int blockId;
    /**
     * Bit i set means the current block stores layer i.
     */
    private int availableMask;
    /**
     * Index of the highest set bit of availableMask; bounds the layer loop in searchPrefix.
     */
    private byte maxLayer;
    private int cellWidth;
    private int cellHeight;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Kept sorted: by name in searchPrefix, by distance in findNearest; only the first resultCount
     * slots are valid.
     */
    public PoiEntry[] results;
    /**
     * -1 before the first search and after reset; 0 to 100 during and after a search.
     */
    public int resultCount = -1;
    /**
     * Set once a full results array had to drop or replace an entry; it makes the searches report
     * 101.
     */
    private boolean stopped;
    /**
     * Circular queue of trie node positions for the breadth-first walk, paired slot by slot with
     * pendingPrefixes.
     */
    private int[] nodeOffsets;
    /**
     * Characters collected below the matched node for the queued node in the same slot.
     */
    private String[] pendingPrefixes;
    private int queueSize;
    private int queueHead;
    private byte currentLayer;
    private DataInputStream input;
    /**
     * Encoded position of the next unread byte of input: page in the high 16 bits, offset in the
     * low 16. It must track every read so seekTo computes correct skip lengths.
     */
    private int filePosition = -1;

    private CompactIndexSearcher() {
        currentLayer = -1;
    }

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static CompactIndexSearcher getInstance() {
        if (instance == null) {
            instance = new CompactIndexSearcher();
        }
        return instance;
    }

    /**
     * Returns -2 if no block has a layer that is both available and enabled by flags, 101 if more
     * than 100 names matched, otherwise the number of results. A null flags array enables every
     * available layer. Read errors surface as LookupException(5).
     */
    public final int searchPrefix(final int[] blockIds, final String prefix, final boolean[] flags) throws LookupException {
        int searched = 0;
        // Must run before any result is added, since addResult indexes results by resultCount.
        this.initBuffers();
        final String normalizedPrefix = StringUtils.normalize(prefix);
        try {
            for (int ib = 0; ib < blockIds.length; ++ib) {
                this.loadBlock(blockIds[ib]);
                // Layers run from 0 to maxLayer, further limited to the length of flags when flags
                // is given, so flags[currentLayer] cannot go out of range.
                for (int i = 0; i <= this.maxLayer && (flags == null || i < flags.length); ++i) {
                    this.currentLayer = (byte) i;
                    // A layer is searched only if its bit is set in the block's mask.
                    if ((this.availableMask & 1 << this.currentLayer) != 0x0 && (flags == null || flags[this.currentLayer])) {
                        searched = 1;
                        // n counts matched query characters; wordCount and wordOffset keep the
                        // values of the last node read, which the partial-match branch needs.
                        int n = 0;
                        short childCount = 0;
                        short wordCount = 0;
                        int wordOffset = -1;
                        // seekTo(0) always reopens a stream, because no valid position is below 0
                        // in page 0. This keeps a layer or block change from reusing the previous
                        // stream.
                        this.seekTo(0);
                        // walk the character trie as far as the query matches
                        while (n < normalizedPrefix.length()) {
                            final char ch = normalizedPrefix.charAt(n);
                            int matched = 0;
                            final byte childByte = this.input.readByte();
                            // Rebuilds the byte as an unsigned count from 0 to 255: byte 0x85
                            // (-123) gives 1<<7 | 5 = 133.
                            childCount = (short) (((short) (childByte >>> 7 & 0x1) << 7 | (childByte & 0x7F)));
                            final byte wordByte = this.input.readByte();
                            wordCount = (short) (((short) (wordByte >>> 7 & 0x1) << 7 | (wordByte & 0x7F)));
                            wordOffset = this.input.readInt();
                            // Two count bytes plus the int word offset are 6 bytes.
                            this.filePosition += 6;
                            for (short j = 0; j < childCount; ++j) {
                                final char c = this.input.readChar();
                                final int childOffset = this.input.readInt();
                                this.filePosition += 6;
                                // Child entries are a 2-byte char and a 4-byte offset, in
                                // ascending char order, which lets the scan stop at the first
                                // greater char.
                                if (c == ch) {
                                    this.seekTo(childOffset);
                                    matched = 1;
                                    break;
                                }
                                if (c > ch) {
                                    break;
                                }
                            }
                            // No child for ch: the walk stops at the deepest matching node, with n
                            // < query length.
                            if (matched == 0) {
                                break;
                            }
                            ++n;
                        }
                        int searchResult;
                        wordMatch: {
                            // Partial match: the rest of the query is compared against the last
                            // node's stored words rather than trie children.
                            if (n < normalizedPrefix.length()) {
                                if (wordCount > 0) {
                                    this.seekTo(wordOffset);
                                    for (short j = 0; j < wordCount; ++j) {
                                        final String word = this.readString();
                                        final byte category = this.input.readByte();
                                        final short iconCode = this.input.readShort();
                                        final int x = this.input.readInt();
                                        final int y = this.input.readInt();
                                        this.filePosition += 11;
                                        // With query "MAINST" walked to n = 4, a word "STREET"
                                        // matches because its first 2 chars equal "ST"; the result
                                        // name becomes "MAIN" + "STREET".
                                        if (word.length() >= normalizedPrefix.length() - n && word.substring(0, normalizedPrefix.length() - n).compareTo(normalizedPrefix.substring(n)) == 0) {
                                            this.addResult(normalizedPrefix.substring(0, n), word, category, iconCode, x, y);
                                            // Only the first matching word is added, and the
                                            // breadth-first walk is skipped.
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
                        // Only a full trie match (-3) collects the whole subtree; a failed or
                        // word-level match (-1, -2) leaves the stream open, and the next seekTo(0)
                        // closes it.
                        if (searchResult != -1 && searchResult != -2) {
                            // breadth-first collection of all words below the matched node
                            this.queueHead = 0;
                            this.queueSize = 1;
                            // After a full match filePosition points at the matched node, since
                            // the last seekTo went to that node's offset; for an empty query it is
                            // 0, the root.
                            this.nodeOffsets[0] = this.filePosition;
                            this.pendingPrefixes[0] = "";
                            while (this.queueSize > 0) {
                                this.seekTo(this.nodeOffsets[this.queueHead]);
                                final String curPrefix = this.pendingPrefixes[this.queueHead];
                                // The head wraps at 100, the queue capacity.
                                this.queueHead = (this.queueHead + 1) % 100;
                                --this.queueSize;
                                final byte childByte = this.input.readByte();
                                final short children = (short) (((short) (childByte >>> 7 & 0x1) << 7 | (childByte & 0x7F)));
                                final byte wordByte = this.input.readByte();
                                final short words = (short) (((short) (wordByte >>> 7 & 0x1) << 7 | (wordByte & 0x7F)));
                                // The word offset is skipped: in this walk the node's words are
                                // read straight after its child entries.
                                this.input.readInt();
                                this.filePosition += 6;
                                for (int j = 0; j < children; ++j) {
                                    final char c = this.input.readChar();
                                    final int childOffset = this.input.readInt();
                                    this.filePosition += 6;
                                    // Once the results array is full, no name sorting after
                                    // results[99] can enter, so queued nodes whose collected
                                    // prefix already sorts after that name's tail are dropped.
                                    if (this.resultCount == 100) {
                                        // drop queued prefixes that sort after the last kept result
                                        final String p = this.results[99].name.substring(normalizedPrefix.length());
                                        int delta = 0;
                                        // Walks the live slots, sliding later entries forward over
                                        // each one dropped; delta counts the dropped entries and
                                        // shrinks the loop bound.
                                        for (int k = this.queueHead; k < this.queueHead + this.queueSize - delta; ++k) {
                                            if (this.pendingPrefixes[(k + delta) % 100].compareTo(p) > 0) {
                                                ++delta;
                                                this.stopped = true;
                                            }
                                            this.nodeOffsets[k % 100] = this.nodeOffsets[(k + delta) % 100];
                                            this.pendingPrefixes[k % 100] = this.pendingPrefixes[(k + delta) % 100];
                                        }
                                        this.queueSize -= delta;
                                    }
                                    // With all 100 slots used, the greatest queued prefix is
                                    // found; if the new prefix sorts after or equal to it, the
                                    // child is skipped, otherwise the greatest entry is removed to
                                    // make room.
                                    if (this.queueSize == 100) {
                                        // queue full: evict the greatest prefix if the new one sorts before it
                                        String last = this.pendingPrefixes[0];
                                        int deleteIndex = 0;
                                        for (int k = 0; k < 100; ++k) {
                                            if (last.compareTo(this.pendingPrefixes[k]) < 0) {
                                                deleteIndex = k;
                                                last = this.pendingPrefixes[k];
                                            }
                                        }
                                        if (this.pendingPrefixes[deleteIndex].compareTo(new StringBuffer().append(curPrefix).append(c).toString()) <= 0) {
                                            continue;
                                        }
                                        // A slot below queueHead lies past the wrap, so it counts from queueHead + 100.
                                        for (int k = deleteIndex < this.queueHead ? deleteIndex + 100 : deleteIndex; k < this.queueHead + this.queueSize; ++k) {
                                            this.pendingPrefixes[k % 100] = this.pendingPrefixes[(k + 1) % 100];
                                            this.nodeOffsets[k % 100] = this.nodeOffsets[(k + 1) % 100];
                                        }
                                        --this.queueSize;
                                    }
                                    // Appends at the tail slot (queueHead + queueSize) % 100.
                                    this.nodeOffsets[(this.queueHead + this.queueSize) % 100] = childOffset;
                                    this.pendingPrefixes[(this.queueHead + this.queueSize) % 100] = new StringBuffer().append(curPrefix).append(c).toString();
                                    ++this.queueSize;
                                }
                                for (int j = 0; j < words; ++j) {
                                    final String name = this.readString();
                                    final byte category = this.input.readByte();
                                    final short iconCode = this.input.readShort();
                                    final int x = this.input.readInt();
                                    final int y = this.input.readInt();
                                    this.filePosition += 11;
                                    // The stored name is query + collected chars + the word's own
                                    // text.
                                    this.addResult(new StringBuffer().append(normalizedPrefix).append(curPrefix).toString(), name, category, iconCode, x, y);
                                }
                            }
                            // Closed after each layer. The next layer's seekTo(0) opens a new
                            // stream.
                            this.input.close();
                            this.input = null;
                        }
                    }
                }
            }
            // Runs once after every block and layer, so the results stay sorted by their names
            // before the rotation.
            this.reorderSuffixWords();
            // -2 when no layer was both stored and enabled in any block.
            if (searched == 0) {
                return -2;
            }
            if (this.stopped) {
                return 101;
            }
            return this.resultCount;
        }
        catch (IOException exception) {
            // Any stream read failure becomes LookupException(5).
            throw new LookupException(5);
        }
        finally {
            // the last layer's stream is closed however the search ends
            try {
                // After a normal finish input is already null, so this close throws and the empty
                // catch absorbs it.
                this.input.close();
            }
            catch (Exception ex) {}
            this.input = null;
        }
    }

    /**
     * Collects category-1 entries closer than maxDistance to (x, y) whose icon matches a flag,
     * sorted nearest first. Returns -1 if no block's bounding box lies within maxDistance, 101 if
     * entries were dropped, otherwise the count.
     */
    public final int findNearest(final int[] blockIds, final int x, final int y, final int maxDistance, final boolean[] flags) throws LookupException {
        int searched = 0;
        this.initBuffers();
        for (int ib = 0; ib < blockIds.length; ++ib) {
			this.loadBlock(blockIds[ib]);

            int distance;
            // Distance from the point to the block's bounding box: 0 inside, the nearer side edge
            // when one coordinate is in range, otherwise the nearest corner.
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
            searched = 1;
            // scan tiles in growing square rings around the start cell
            for (int baseX = minX + (x - minX) / cellWidth * cellWidth, baseY = minY + (y - minY) / cellHeight * cellHeight, ring = 0; maxDistance > Math.max(cellWidth, cellHeight) * ring && !stopped; ++ring) {
                for (int dy = -ring; dy <= ring; ++dy) {
                    for (int dx = -ring; dx <= ring; ++dx) {
                        // Only cells on the ring's border are new; inner cells were scanned by
                        // smaller rings.
                        if (dx == ring || dy == ring || dx == -ring || dy == -ring) {
                            int curX = baseX + dx * cellWidth;
                            int curY = baseY + dy * cellHeight;
                            // Moves to the cell's point nearest the query: the right or top edge
                            // for cells below base, the query's own coordinate in the base row or
                            // column, the cell origin otherwise.
                            if (dx < 0) {
                                curX += cellWidth;
                            }
                            else if (dx == 0) {
                                curX = x;
                            }
                            if (dy < 0) {
                                curY += cellHeight;
                            }
                            else if (dy == 0) {
                                curY = y;
                            }
                            if (GeoUtils.greatCircleDistance(x, y, curX, curY) <= maxDistance) {
                                final int tileX = baseX + dx * cellWidth;
                                final int tileY = baseY + dy * cellHeight;
                                final IconAtlas atlas = IconAtlas.getInstance();
                                int pos = 0;
                                int streamId;
                                try {
                                    // Layer 0 of the tile at the cell's origin; a tile that cannot
                                    // be opened is skipped.
                                    streamId = (MapStore.getInstance()).openTile(this.blockId, 0, tileX, tileY);
								}
								catch (LookupException e2){
									continue;
								}

								// Scratch record filled by each read. It is swapped with the array
								// slot it replaces, so the displaced object becomes the next
								// scratch buffer and no record is allocated per read.
								PoiEntry tmpRes = new PoiEntry();
								try {
									MapStore mapStore = MapStore.getInstance();

									while (mapStore.readFromStream(streamId, tmpRes)) {
										if (this.stopped) {
											break;
                                        }
                                        if (tmpRes.category != 1 ||
                                                GeoUtils.greatCircleDistance(x, y, tmpRes.x, tmpRes.y) >= maxDistance) {
                                            continue;
                                        }
                                        if (!atlas.matchesAnyFlag(tmpRes.iconCode, flags)) {
                                            continue;
                                        }
                                        PoiEntry tmp;
                                        // When full, a candidate at or beyond the current farthest
                                        // ends this tile's scan; a nearer one replaces results[99]
                                        // and sets stopped.
                                        if (this.resultCount == 100) {
                                            if (GeoUtils.greatCircleDistance(x, y, tmpRes.x, tmpRes.y) >= GeoUtils.greatCircleDistance(x, y, this.results[99].x, this.results[99].y)) {
                                                break;
                                            }
                                            tmp = this.results[99];
                                            this.results[99] = tmpRes;
                                            tmpRes = tmp;
                                            pos = 99;
											this.stopped = true;
                                        }
                                        else {
                                            if (this.results[this.resultCount] == null) {
                                                this.results[this.resultCount] = new PoiEntry();
                                            }
                                            tmp = this.results[this.resultCount];
                                            this.results[this.resultCount] = tmpRes;
                                            tmpRes = tmp;
                                            pos = this.resultCount++;
                                        }
                                        // Insertion step: bubbles the new entry toward the front
                                        // while it is nearer than its predecessor.
                                        while (pos > 0 && GeoUtils.greatCircleDistance(x, y, this.results[pos].x, this.results[pos].y) < GeoUtils.greatCircleDistance(x, y, this.results[pos - 1].x, this.results[pos - 1].y)) {
                                            tmp = this.results[pos];
                                            this.results[pos] = this.results[pos - 1];
                                            this.results[pos - 1] = tmp;
                                            --pos;
                                        }
                                    }
								}
								catch (LookupException ex2) {
									// an unreadable tile is skipped
								}
								finally {
									// Runs on normal end, break and read failure alike.
									MapStore.getInstance().closeStream(streamId);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (searched == 0) {
            return -1;
        }
        // Names are upper-cased only after all blocks are scanned.
        for (int n = 0; n < this.resultCount; ++n) {
            this.results[n].name = this.results[n].name.toUpperCase();
        }
        if (this.stopped) {
            return 101;
        }
        return this.resultCount;
    }

    /**
     * Drops the buffers so initBuffers reallocates them on the next search.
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
     * Positions encode a page in the high 16 bits and an offset in the low 16: 0x00030010 opens
     * page 3 of the current block and layer and skips 16 bytes.
     */
    private void seekTo(final int position) throws IOException, LookupException {
        final MapStore s = MapStore.getInstance();
		// A forward move inside the same page skips on the open stream; a backward move or a page
		// change reopens.
		if ((position & 0xFFFF0000) == (this.filePosition & 0xFFFF0000) && this.filePosition < position) {
			this.input.skip(position - this.filePosition);
			this.filePosition = position;
		}
		else {
			if (this.input != null) {
				this.input.close();
				this.input = null;
            }
			this.input = new DataInputStream(s.openLayerStream(this.blockId, currentLayer, position >> 16));
            this.input.skip(position & 0xFFFF);
			this.filePosition = position;
        }
	}

	/**
	 * The byte count is the drop in available(); when available() gives -1, it is the 2-byte
	 * length prefix plus the UTF-8 encoded length.
	 */
	private String readString() throws IOException {
        final int available = this.input.available();
        final String string = this.input.readUTF();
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
        int pos;
        if (this.resultCount == 100) {
            // At capacity, a name sorting at or after results[99] is refused.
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
            pos = 99;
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
            pos = this.resultCount++;
        }
        // Insertion step: moves the written entry up while its name sorts before its
        // predecessor's.
        while (pos > 0 && this.results[pos].name.compareTo(this.results[pos - 1].name) < 0) {
            final PoiEntry swap = this.results[pos];
            this.results[pos] = this.results[pos - 1];
            this.results[pos - 1] = swap;
            --pos;
        }
    }

    /**
     * Moves text after a carriage return to the front: "AB\rCD" becomes "CD AB".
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
     * The mask's highest set bit becomes maxLayer: 0b1011 gives 3.
     */
    private void loadBlock(final int blockId) throws LookupException {
        this.blockId = blockId;
        final RouteRecord meta = MapStore.getInstance().getMapMeta(this.blockId);
        this.availableMask = meta.layerMask;
        // Keeps the last set bit found, which is the highest one.
        for (byte i = 0; i < 32; ++i) {
            if ((1 << i & this.availableMask) != 0x0) {
                this.maxLayer = i;
            }
        }
        // Only the first entry of the tile size arrays sets the grid used by findNearest.
        this.cellWidth = meta.tileWidths[0];
        this.cellHeight = meta.tileHeights[0];
        this.minX = meta.minX;
        this.minY = meta.minY;
        this.maxX = meta.maxX;
        this.maxY = meta.maxY;
    }

    /**
     * Arrays are allocated once and reused; counters and the stopped flag are cleared on every
     * call.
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
