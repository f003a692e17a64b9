/*
 * Maps numeric view codes to small icons cut from one horizontal sprite sheet, and sorts the codes
 * into seven categories. getInstance builds one shared atlas. Its constructor loads a day or night
 * sheet through setTheme from the stored display mode, then fills categoryFlags, whose columns
 * line up with the sorted iconCodes table. getIcon picks a sheet column for a code through a fixed
 * switch and can pad the icon with the theme background colour. matchesAnyFlag finds a code's
 * table position through indexOf and tests it against the requested categories.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IconAtlas {

    // Sorted table of known view codes; indexOf() relies on the ascending order.
    public final short[] iconCodes = new short[]{
            0x0000,
            0x0100,
            0x0200,
            0x0300,
            0x0600,
            0x0700,
            0x0800,
            0x0900,
            0x0A00,
            0x0B00,
            0x0C00,
            0x0D00,
            0x1602,
            0x1E00,
            0x2800,
            0x2A00,
            0x2A07,
            0x2A0A,
            0x2A0C,
            0x2A0D,
            0x2B00,
            0x2B01,
            0x2B02,
            0x2B03,
            0x2C00,
            0x2C02,
            0x2C03,
            0x2C04,
            0x2C05,
            0x2C07,
            0x2C0A,
            0x2D01,
            0x2D02,
            0x2D03,
            0x2D06,
            0x2D09,
            0x2D0A,
            0x2E00,
            0x2E02,
            0x2E04,
            0x2E05,
            0x2F00,
            0x2F01,
            0x2F02,
            0x2F03,
            0x2F04,
            0x2F05,
            0x2F06,
            0x2F07,
            0x2F08,
            0x2F0B,
            0x2F0F,
            0x3001,
            0x3002,
            0x3003,
            0x3006,
            0x4100,
            0x4300,
            0x4500,
            0x4C00,
            0x5100,
            0x5200,
            0x5400,
            0x5904,
            0x6401,
            0x6402,
            0x6403,
            0x6404,
            0x6406,
            0x640E,
            0x640F,
            0x6411,
            0x6412,
            0x6414,
            0x6415,
            0x6511,
            0x6604,
            0x6612,
            0x6614,
            0x6616
    };
    /**
     * The single atlas handed out by getInstance, created on the first call.
     */
    private static IconAtlas instance = null;
    /**
     * Static, so a sheet loaded by setTheme is shared by every caller. It stays null until a theme
     * 0 or 1 load succeeds, and a failed load keeps whatever sheet was there before.
     */
    private static Image iconSheet = null;
    /**
     * Fill colour for the border getIcon draws around framed icons: white for theme 0, black for
     * theme 1, and 0 until setTheme sets one.
     */
    private int backgroundColor;

    /**
     * One row per category, seven in all, and one column per iconCodes entry, so column j
     * describes iconCodes[j]; matchesAnyFlag reads it.
     */
    public final boolean[][] categoryFlags;
    private int tableCapacity = 0;

    private IconAtlas() {
        try {
            // A failure while reading displayMode is swallowed and leaves the atlas without a
            // sheet until setTheme is called again; a mode other than 0 or 1 also loads nothing.
            this.setTheme(VariableStore.getInstance().getInt("MapManager", "displayMode"));
        } catch (Exception ignored) {
        }

        // smallest power of two not below the table length, used by the binary search
        tableCapacity = 1;
        // With 80 codes the loop steps through 1, 2, 4 and so on up to 128 and stops there, so
        // indexOf starts at index 64 with step 64.
        while (tableCapacity < iconCodes.length) {
            tableCapacity <<= 1;
        }


        categoryFlags = new boolean[7][iconCodes.length];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < iconCodes.length; j++) {
                categoryFlags[i][j] = false;
            }
        }
        // Each index names a column of iconCodes. Here indices 1 to 11, 13 and 14 select codes
        // 0x0100 to 0x0D00, 0x1E00 and 0x2800, while index 12 (0x1602) is left for category 5.
        categoryFlags[0][14] = categoryFlags[0][13] = categoryFlags[0][11] = categoryFlags[0][10] = categoryFlags[0][9] = categoryFlags[0][8] = categoryFlags[0][7] = categoryFlags[0][6] = categoryFlags[0][5] = categoryFlags[0][4] = categoryFlags[0][3] = categoryFlags[0][2] = categoryFlags[0][1] = true;
        categoryFlags[1][58] = categoryFlags[1][32] = categoryFlags[1][19] = categoryFlags[1][18] = categoryFlags[1][17] = categoryFlags[1][16] = categoryFlags[1][15] = true;
        // Category 2 holds exactly the four codes 0x2B00 to 0x2B03, at indices 20 to 23.
        categoryFlags[2][23] = categoryFlags[2][22] = categoryFlags[2][21] = categoryFlags[2][20] = true;
        categoryFlags[3][70] = categoryFlags[3][69] = categoryFlags[3][62] = categoryFlags[3][60] = categoryFlags[3][59] = categoryFlags[3][57] = categoryFlags[3][56] = categoryFlags[3][55] = categoryFlags[3][54] = categoryFlags[3][53] = categoryFlags[3][52] = categoryFlags[3][51] = categoryFlags[3][48] = categoryFlags[3][47] = categoryFlags[3][46] = categoryFlags[3][41] = categoryFlags[3][40] = categoryFlags[3][39] = categoryFlags[3][38] = categoryFlags[3][37] = categoryFlags[3][36] = categoryFlags[3][35] = categoryFlags[3][34] = categoryFlags[3][33] = categoryFlags[3][31] = categoryFlags[3][28] = categoryFlags[3][26] = true;
        categoryFlags[4][63] = categoryFlags[4][50] = categoryFlags[4][49] = categoryFlags[4][45] = categoryFlags[4][44] = categoryFlags[4][43] = categoryFlags[4][42] = true;
        categoryFlags[5][79] = categoryFlags[5][78] = categoryFlags[5][77] = categoryFlags[5][76] = categoryFlags[5][75] = categoryFlags[5][74] = categoryFlags[5][73] = categoryFlags[5][72] = categoryFlags[5][71] = categoryFlags[5][68] = categoryFlags[5][67] = categoryFlags[5][66] = categoryFlags[5][65] = categoryFlags[5][64] = categoryFlags[5][61] = categoryFlags[5][30] = categoryFlags[5][29] = categoryFlags[5][27] = categoryFlags[5][25] = categoryFlags[5][24] = categoryFlags[5][12] = true;
        // Only code 0x0000 is in category 6. Because indexOf also returns 0 for a code missing
        // from the table, such a code counts as category 6 too.
        categoryFlags[6][0] = true;

    }

    /**
     * Creates the atlas on the first call, which also applies the stored theme; later calls return
     * the same object.
     */
    public static IconAtlas getInstance() {
        if (instance == null)
            instance = new IconAtlas();
        return instance;
    }

    // Binary search in iconCodes; returns 0 when the code is not present.
    public final int indexOf(short targetCode) {
        int i, s;
        // For 80 codes, i and s both start at 64. Searching 0x0100 visits indices 64, 32, 16, 8,
        // 4, 2 and 1, and returns 1.
        i = s = tableCapacity / 2;
        while (iconCodes[i] != targetCode) {
            s /= 2;
            if (iconCodes[i] > targetCode)
                i -= s;
            else
                i += s;
            // A miss ends here. Searching 0x0400 visits 64, 32, 16, 8, 4, 2 and 3, then s reaches
            // 0 and 0 is returned, the same as the index of code 0x0000.
            if (s == 0)
                return 0;
            // Pulls i back inside the table. Searching 0x6616 moves from 64 to 96; this loop
            // halves s to 16 giving 80, then to 8 giving 72, and the search goes on from there to
            // 79.
            while (i >= iconCodes.length)
                i -= s /= 2;
        }
        return i;
    }

    /**
     * Returns a 15x18 icon, or a 17x20 framed copy when framed is set; needs a sheet loaded by
     * setTheme.
     */
    public final Image getIcon(int viewCode, boolean framed) {
        int index = 0;
        // The cases are decimal forms of the table codes, for example 5634 is 0x1602 and 256 is
        // 0x0100. The result is a sheet column, not an iconCodes index, and codes not listed fall
        // back to column 54 like many listed ones.
        switch (viewCode) {
            case 0:
            case 256:
            case 512:
            case 768:
            case 1536:
                index = 52;
                break;
            case 1024:
            case 1280:
            case 4352:
            case 10753:
            case 10754:
            case 10756:
            case 10758:
            case 10760:
            case 10761:
            case 10763:
            case 10766:
            case 10767:
            case 10769:
            case 11012:
            case 11270:
            case 11272:
            case 11273:
            case 11275:
            case 11524:
            case 11525:
            case 11528:
            case 11786:
            case 12044:
            case 12048:
            case 12052:
            case 12053:
            case 12292:
            case 12293:
            case 12296:
            case 17920:
            case 19968:
            case 25600:
            case 25622:
            case 25856:
            case 25871:
                index = 54;
                break;
            case 1792:
            case 2048:
            case 2304:
            case 2560:
            case 2816:
            case 3072:
            case 3328:
                index = 53;
                break;
            case 5634:
                index = 38;
                break;
            case 7680:
            case 10240:
                // Codes 0x1E00 and 0x2800 get a negative column, so getIcon returns null for them.
                index = -2;
                break;
            case 10752:
            case 10759:
            case 10762:
            case 10764:
            case 10765:
            case 17664:
                index = 15;
                break;
            case 11008:
            case 11009:
            case 11010:
                index = 11;
                break;
            case 11011:
                index = 17;
                break;
            case 11264:
            case 11268:
            case 20992:
                index = 0;
                break;
            case 11266:
                index = 27;
                break;
            case 11267:
                index = 19;
                break;
            case 11269:
                index = 43;
                break;
            case 11271:
                index = 51;
                break;
            case 11274:
                index = 48;
                break;
            case 11521:
                index = 8;
                break;
            case 11522:
                index = 4;
                break;
            case 11523:
                index = 18;
                break;
            case 11526:
                index = 25;
                break;
            case 11529:
            case 21504:
                index = 21;
                break;
            case 11530:
                index = 9;
                break;
            case 11776:
            case 11778:
            case 11780:
            case 12047:
                index = 28;
                break;
            case 11781:
                index = 23;
                break;
            case 12032:
                index = 44;
                break;
            case 12033:
                index = 5;
                break;
            case 12034:
                index = 1;
                break;
            case 12035:
                index = 30;
                break;
            case 12036:
                index = 24;
                break;
            case 12037:
            case 25615:
                index = 35;
                break;
            case 12038:
                index = 3;
                break;
            case 12039:
                index = 2;
                break;
            case 12040:
                index = 7;
                break;
            case 12043:
                index = 32;
                break;
            case 12289:
                index = 34;
                break;
            case 12290:
                index = 29;
                break;
            case 12291:
                index = 39;
                break;
            case 12294:
                index = 13;
                break;
            case 16640:
                index = 41;
                break;
            case 17152:
                index = 37;
                break;
            case 19456:
                index = 16;
                break;
            case 20736:
                index = 46;
                break;
            case 22788:
                index = 10;
                break;
            case 25601:
                index = 26;
                break;
            case 25602:
                index = 6;
                break;
            case 25603:
                index = 14;
                break;
            case 25604:
                index = 20;
                break;
            case 25606:
                index = 22;
                break;
            case 25614:
                index = 31;
                break;
            case 25617:
                index = 47;
                break;
            case 25618:
                index = 45;
                break;
            case 25620:
                index = 49;
                break;
            case 25621:
                index = 12;
                break;
            case 25873:
                index = 36;
                break;
            case 26116:
                index = 33;
                break;
            case 26130:
                index = 40;
                break;
            case 26132:
                index = 42;
                break;
            case 26134:
                index = 50;
                break;
            default:
                index = 54;
                break;
        }
        // a negative index means the code has no icon
        if (index < 0) {
            return null;
        }

        // Icons lie side by side along the top of the sheet, each 15 pixels wide. Column 38 (code
        // 5634) is cut from x 570 and the default column 54 from x 810, so the sheet must be at
        // least 15 times (index + 1) wide or createImage throws.
        Image result = Image.createImage(iconSheet, 15 * index, 0, 15, 18, Sprite.TRANS_NONE);

        if (framed) {
            // The 17x20 canvas is one pixel larger on each side, so drawing the 15x18 icon at
            // (1,1) leaves a one-pixel border of backgroundColor.
            Image framedIcon = Image.createImage(17, 20);
            Graphics gr = framedIcon.getGraphics();
            gr.setColor(backgroundColor);
            gr.fillRect(0, 0, framedIcon.getWidth(), framedIcon.getHeight());
            gr.drawImage(result, 1, 1, 0);
            return framedIcon;
        }
        return result;
    }

    public final void setTheme(int theme) {
        // Theme 0 loads the day sheet on white and theme 1 the night sheet on black; other values
        // change nothing. A failed load is ignored but the colour still changes, so the sheet and
        // the colour can disagree.
        switch (theme) {
            case 0:
                try {
                    iconSheet = Image.createImage("/icons/icons_day.png");
                } catch (Exception e) {
                }
                backgroundColor = 0xffffff;
                break;
            case 1:
                try {
                    iconSheet = Image.createImage("/icons/icons_night.png");
                } catch (Exception e) {
                }
                backgroundColor = 0x000000;
                break;
        }
    }

    public final boolean matchesAnyFlag(short targetCode, boolean[] flags) {

        int index = indexOf(targetCode);

        // Only the first seven flags are read, one per row, and flags[i] selects category i.
        // Example: 0x2B01 is index 21 and is marked only in row 2, so flags {false, false, true}
        // returns true, while any array without flags[2] set returns false.
        for (int i = 0; ((i < flags.length) && (i < 7)); i++)
            if (flags[i])
                if (categoryFlags[i][index])
                    return true;
        return false;

    }

}
