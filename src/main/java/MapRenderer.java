/*
 * Renders and queries a tile map through static state shared by every method. getTileType,
 * getTurnHint and getTileId read a 64 by 32 grid, treating positions outside it as a fixed value.
 * drawScrollingMap and drawCheckerboard draw looping backgrounds driven by animTick, which grows
 * by 2 per call and wraps after reaching 128. drawMapView centres a 128-pixel view on a car inside
 * a 512 by 256 pixel map of 16-pixel tiles and blits them from the pixels sheet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

    static int scrollX;
    static int scrollY;
    static short[] pixels;
    static byte[] mapTiles;
    static int tileIndex;
    static byte[] tileIds;
    static byte[] tileFlags;
    static int col;
    static int[] rowMap = new int[9];
    static int row;
    static int waveOffset;
    static int rowSpan;
    static int index;
    static int counter;
    static int animTick;
    static DirectGraphics directGraphics;
    static int pixelOffsetX;
    static int pixelOffsetY;
    static int visibleRows;
    static int visibleCols;
    static int firstCol;
    static int firstRow;
    /**
     * Scratch value overwritten by getTileType and getTurnHint on each in-bounds call.
     */
    static int flags;
    static int[] tileSheetSizes;
    static int[] scanLengths;

    static { tileSheetSizes = new int[] { 20224, 19712, 20224, 20992 };

             MapRenderer.scanLengths = new int[] { 1264, 1232, 1264, 1312 }; }

    static final void reset() {
        scrollY = 0;
        scrollX = 0;
    }

    /**
     * Flag 0x8 is tested before 0x10, so a tile with both bits gives 1, the same as a position off
     * the grid.
     */
    static final byte getTileType(int tileX, int tileY) {
        if(tileX < 0 || tileY < 0 || tileX >= 64 || tileY >= 32) {
            return 1;
        }
        flags = tileFlags[64 * tileY + tileX];
        
        if((flags & 0x8) != 0) {
            return 1;
        }
        if((flags & 0x10) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Bit 0x1 outranks bit 0x4; positions off the grid give 1.
     */
    static final byte getTurnHint(int tileX, int tileY) {
        if(tileX < 0 || tileY < 0 || tileX >= 64 || tileY >= 32) {
            return 1;
        }
        flags = tileFlags[64 * tileY + tileX];
        
        if((flags & 0x1) != 0) {
            return 1;
        }
        if((flags & 0x4) != 0) {
            return 2;
        }
        return 0;
    }

    static final byte getTileId(int tileX, int tileY) {
        if(tileX < 0 || tileY < 0 || tileX >= 64 || tileY >= 32) {
            return 99;
        }
        return tileIds[64 * tileY + tileX];
    }

    static final void drawScrollingMap(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // With animTick 40 this is -2, so rowSpan is 6 and rowMap becomes 2,3,4,5,6,7,0,1,2,
        // cycling the eight map rows.
        waveOffset = -animTick / 16 % 16;
        rowSpan = waveOffset + 8;
        index = 0;
        while(index < rowSpan) {
            rowMap[index] = -waveOffset + index;
            index++;
        }
        index = rowSpan;
        counter = 0;
        while(index < rowMap.length) {
            // Needed when animTick is 128: rowSpan is then 0 and the counter would otherwise reach
            // 8 on the ninth row.
            if(counter > 7) counter = 0;
            rowMap[index] = counter;
            index++;
            counter++;
        }
        row = 0;
        while (row < rowMap.length) {
            col = 0;
            while (col < 8) {
                tileIndex = mapTiles[8 * rowMap[row] + col];
                pixelOffsetY = animTick % 16;
                // Format 444 draws 16 by 16 shorts of 4-4-4 RGB taken at column tileIndex × 16 of
                // the sheet, lifted by up to 15 pixels for scrolling.
                directGraphics.drawPixels(pixels, false, tileIndex << 4, 368, col << 4, (row << 4) - pixelOffsetY, 16, 16, 0, 444);
                col++;
            }
            row++;
        }
        if(animTick >= 128) animTick = 0;
        animTick += 2;
    }

    static final void drawCheckerboard(Graphics g) {
        g.setClip(0, 0, 128, 128);

        int alt = 1;

        waveOffset = -animTick / 16 % 16;
        rowSpan = waveOffset + 8;
        index = 0;
        while(index < rowSpan) {
            rowMap[index] = -waveOffset + index;
            index++;
        }
        index = rowSpan;
        counter = 0;
        while(index < rowMap.length) {
            rowMap[index] = counter;
            index++;
            counter++;
        }
        row = 0;
        while (row < 10) {
            col = 0;
            while (col < 8) {
                // The pattern repeats every two rows, so a shift of 0 to 31 loops seamlessly, and
                // ten rows cover the 128-pixel view plus that shift.
                pixelOffsetY = animTick % 32;
                if(alt != 0) {
                    g.setColor(0x212400);
                    alt = 0;
                } else {
                    g.setColor(0x212452);
                    alt = 1;
                }
                g.fillRect(col * 16, row * 16 - pixelOffsetY, 16, 16);
                col++;
            }
            // Eight columns flip alt an even number of times, so this extra flip starts each row
            // on the opposite colour.
            alt = (alt != 0) ? 0 : 1;
            row++;
        }
        if(animTick >= 128) animTick = 0;
        animTick += 2;
    }

    static final void drawMapView(Graphics g, Car car) {
        directGraphics = DirectUtils.getDirectGraphics(g);

        // Positions carry 8 fractional bits, and subtracting 64 centres the car in the 128-pixel
        // view. For example, x 20480 gives 80 pixels and scrollX 16.
        scrollX = (car.x >> 8) - 64;
        scrollY = (car.y >> 8) - 64;

        // Clamping keeps the view inside the map; 384 is 512 minus the 128-pixel view width.
        if(scrollX < 0) {
            scrollX = 0;
        } else if(scrollX + 128 > 512) {
            scrollX = 384;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY + 128 > 256) {
            scrollY = 128;
        }
        
        firstCol = scrollX >> 4;
        firstRow = scrollY >> 4;
        // A view that starts partway into a tile spans nine 16-pixel tiles; at scrollX 384
        // firstCol is 24, so visibleCols drops to 8.
        visibleCols = 9;
        visibleRows = 9;
        if(firstCol < 0) firstCol = 0;
        if(firstRow < 0) firstRow = 0;
        if(firstCol + visibleCols > 32) visibleCols = 32 - firstCol;
        if (firstRow + visibleRows > 16) visibleRows = 16 - firstRow;

        row = 0;
        while(row < visibleRows) {
            col = 0;
            while (col < visibleCols) {
                // Masking reads the byte as 0 to 255 in a grid 32 tiles wide.
                tileIndex = mapTiles[32 * (row + firstRow) + (col + firstCol)] & 0xff;
                // For scrollX 37, firstCol is 2 and each tile shifts 5 pixels left.
                pixelOffsetX = scrollX % 16;
                pixelOffsetY = scrollY % 16;
                directGraphics.drawPixels(pixels, false, tileIndex << 4, scanLengths[RevsCanvas.raceTracks[RevsCanvas.trackIndex]], (col << 4) - pixelOffsetX, (row << 4) - pixelOffsetY, 16, 16, 0, 444);
                col++;
            }
            row++;
        }

    }

}
