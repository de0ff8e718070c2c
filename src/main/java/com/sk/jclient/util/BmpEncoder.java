package com.sk.jclient.util;

/**
 * Writes a 24-bit uncompressed BMP through FileUtil, header fields in little-endian order.
 */
public final class BmpEncoder {

    private byte[] signature = new byte[]{(byte) 'B', (byte) 'M'};
    private int fileSize = 0;		//size of the file in bytes
    private int reserved1 = 0;	//2 bytes reserved; must be zero
    private int reserved2 = 0;	//2 bytes reserved; must be zero
    private int dataOffset = 54;	//offset in bytes where bitmap data can be found (54)
    private int infoHeaderSize = 40;	//size of a BMP_InfoHeader structure (40)
    private int width = 0;		//width of the bitmap in pixels
    private int height = 0;	//height of the bitmap in pixels
    private int planes = 1;		//number of color planes (1)
    private int bitCount = 24;	//number of bits per pixel (24)
    private int compression = 0;	//compression methods used (0 none, 1 8 bit RLE, 2 4 bit RLE)
    private int imageSize = 196608;	//size in bytes of bitmap
    private int xPixelsPerMeter = 0;		//horizontal resolution (0)
    private int yPixelsPerMeter = 0;		//vertical resolution (0)
    private int colorsUsed = 0;	//number of colors in image, or zero (0)
    private int colorsImportant = 0;	//number of important colors, or zero (0)
    private byte[] pixelData;
    private String fileName = "";
    private FileUtil output = null;

    /**
     * Errors are printed and swallowed, so a failed write leaves a partial file and no signal to
     * the caller.
     */
    public final void write(String path, byte[] data, int w, int h, FileUtil store) {
        try {
            fileName = path;
            output = store;
            encode(data, w, h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void encode(byte[] data, int w, int h) {
        try {
            flipPixels(data, w, h);
            writeFileHeader();
            writeInfoHeader();
            writePixels();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Input rows are tightly packed pixels of three bytes (blue, green, red, the order BMP
     * stores), top row first; BMP stores rows bottom-up.
     */
    private boolean flipPixels(byte[] data, int w, int h) {
        // windows bmps require the horizontal lines to be dword aligned and flipped
        // deal with the alignment by padding with zeroes (a new array is all zeroes)
        int rowBytes = w * 3;
        // Each row is padded to a multiple of 4 bytes, so width 5 gives 15 + 1 = 16 bytes per row.
        int paddedRowBytes = (rowBytes + 3) / 4 * 4;

        byte[] buffer = new byte[paddedRowBytes * h];

        for (int row = 0; row < h; row++) {
            // Offset of this row in the packed input, which has no padding.
            int srcOffset = row * rowBytes;
            // Writes the top input row to the last output row to flip the image vertically.
            int dstOffset = (h - row - 1) * paddedRowBytes;

            for (int i = 0; i < rowBytes; i++) {
                buffer[dstOffset + i] = data[srcOffset + i];
            }
        }

        pixelData = buffer;

        imageSize = paddedRowBytes * h;

        // size = file header size + info header size + image size
        fileSize = imageSize + 14 + 40;

        width = w;
        height = h;

        return true;
    }

    private void writePixels() {
        try {
            output.writeBytes(fileName, pixelData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fields must go out in this exact order and size to match the BMP file header layout.
     */
    private void writeFileHeader() {
        try {
            output.writeBytes(fileName, signature);
            output.writeBytes(fileName, intBytes(fileSize));
            output.writeBytes(fileName, shortBytes(reserved1));
            output.writeBytes(fileName, shortBytes(reserved2));
            output.writeBytes(fileName, intBytes(dataOffset));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void writeInfoHeader() {
        try {
            output.writeBytes(fileName, intBytes(infoHeaderSize));
            output.writeBytes(fileName, intBytes(width));
            output.writeBytes(fileName, intBytes(height));
            output.writeBytes(fileName, shortBytes(planes));
            output.writeBytes(fileName, shortBytes(bitCount));
            output.writeBytes(fileName, intBytes(compression));
            output.writeBytes(fileName, intBytes(imageSize));
            output.writeBytes(fileName, intBytes(xPixelsPerMeter));
            output.writeBytes(fileName, intBytes(yPixelsPerMeter));
            output.writeBytes(fileName, intBytes(colorsUsed));
            output.writeBytes(fileName, intBytes(colorsImportant));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Low byte first, as the BMP header is little-endian.
     */
    private static byte[] shortBytes(int s) {
        byte[] b = new byte[2];
        b[0] = (byte) (s & 0xFF);
        b[1] = (byte) ((s >> 8) & 0xFF);

        return b;
    }

    private static byte[] intBytes(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i & 0xFF);
        b[1] = (byte) ((i >> 8) & 0xFF);
        b[2] = (byte) ((i >> 16) & 0xFF);
        b[3] = (byte) ((i >> 24) & 0xFF);

        return b;
    }
}
