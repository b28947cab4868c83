/*
 * Keeps a fixed set of byte blocks and turns them into a scaled row matrix. expand repeats each
 * block vertically and stretches each byte horizontally, filling the rows from the bottom up.
 */
package app.codec;

import blocks.ByteBlock;

public final class BlockBuffer {
    public final ByteBlock[] blocks;
    public final int blockSize;
    public final int blockCount;
    /**
     * Starts at -1, so currentBlock throws until a caller sets a valid index.
     */
    public int currentIndex;

    public BlockBuffer(int blockCount, int blockSize) {
        ByteBlock[] blocks = new ByteBlock[blockCount];
        this.blocks = blocks;
        for (int i = 0; i < blocks.length; i++) {
            // Each block holds (blockSize + 4) * 17 + 1 bytes, so blockSize 2 gives 103.
            blocks[i] = new ByteBlock((blockSize + 4) * 17 + 1);
        }
        this.blockSize = blockSize * 17;
        this.blockCount = blockCount;
        this.currentIndex = -1;
    }

    public final ByteBlock currentBlock() {
        return blocks[currentIndex];
    }

    public final byte[][] expand(int scale, int repeats) {
        int total = blockCount;
        int size = blockSize;
        byte[][] expanded = new byte[total * repeats][size * scale];

        int count = blockCount * repeats;
        for (int i = 0; i < count; i++) {
            // Rows are written bottom-up
            int mirror = (count - i - 1);
            // Block i / repeats feeds repeats consecutive rows. With blockCount 2 and repeats 3,
            // count is 6, and i = 3 reads block 1 into row 2.
            byte[] data = (byte[]) blocks[i / repeats].data;

            // Row width is the block's data length times scale, not blockSize. With scale 2, bytes
            // a,b become a,a,b,b.
            byte[] expandedBlock = new byte[data.length * scale];
            for (int j = 0; j < expandedBlock.length; j++) {
                expandedBlock[j] = data[j / scale];
            }

            expanded[mirror] = expandedBlock;
        }

        return expanded;
    }
}
