/*
 * Draws a two-half information bar across the top of the screen, plus an optional pick list, for
 * one shared panel obtained through getInstance. Each half shows the listItems label chosen by its
 * windowTypes entry and, beneath it, a live value drawn with digit images cut from a PNG strip and
 * followed by a unit text. Between paints, paintBar adjusts the digit size: a value too wide steps
 * fontIndex down, and both halves looking too small steps it up. After either change it reloads
 * the images, requests a repaint and returns without drawing labels. The static fields listOpen,
 * expanded, topRow, selectedRow, visibleRows and windowTypes are set up by the constructor and
 * afterwards only read here, so whatever changes them decides which half is highlighted and which
 * list rows show.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import net.sourceforge.bravazo.mobile.Strings;

public final class NavInfoPanel {
    /**
     * Fill colour behind an open half's label and behind the selected pick-list row; setTheme
     * switches it between the day and night values.
     */
    private int highlightColor = 0xFFFF00;
    /**
     * Appended to the digit image name, so theme 1 loads "/icons/font_<size>_night.png" while
     * theme 0 loads the plain name.
     */
    private String themeSuffix = "";

    private static NavInfoPanel instance = null;
    /**
     * One flag per bar half, set while that half's pick list is open, and the paint loops size
     * themselves on this array, so windowTypes must be at least as long. A set flag draws that
     * half's label on a highlight box with a triangle marker.
     */
    public static boolean[] listOpen;
    /**
     * Unit selectors from setUnits: elevationUnit picks the altitude unit text, speedUnit the
     * speed format and text, and distanceUnit the flags used for distances.
     */
    private int distanceUnit, speedUnit, elevationUnit;

    /**
     * Indexed by windowTypes values 0 to 5; the order must match the cases in paintBar's value
     * switch, where 0 is altitude, 1 speed, 2 heading, 3 bearing, 4 target distance and 5 track
     * length.
     */
    protected static String[] listItems = new String[] {Strings.infoAltitude, Strings.infoSpeed,
                                                 Strings.infoHeading, Strings.infoBearing,
                                                 Strings.infoTargetDistance, Strings.infoTrackLength};

    /**
     * Candidate sizes used in the digit image names; fontIndex selects one and moves by at most
     * one step per paint.
     */
    private int[] fontSizes = {15, 20, 30, 40};
    /**
     * Estimated pixel width of one digit for each fontIndex, with one extra entry so fontIndex + 1
     * stays in range at the largest size; that entry of 1000 makes widthLarge wider than half of
     * any screen under 2000 pixels, so the largest size never counts as too small by width.
     */
    private int[] digitWidths = {12, 16, 24, 33, 1000};
    /**
     * Starts at 0, the smallest size, and is changed only by paintBar.
     */
    private int fontIndex;

    /**
     * When set, paintBar draws the pick list over the bar.
     */
    protected static boolean expanded;
    /**
     * labelWidth is the widest listItems text, capped so the list box fits the screen; padding is
     * the gap inside the box.
     */
    private int labelWidth, padding;
    /**
     * topRow is the first listItems entry shown, visibleRows how many rows fit, and selectedRow
     * the highlighted entry as an absolute index into listItems.
     */
    protected static int visibleRows, topRow, selectedRow;

    /**
     * One listItems index per half, read from the MapWindows store entries window_0 and window_1.
     */
    protected static int[] windowTypes;

    /**
     * Unit text per half; it is only replaced when a value is available, so it keeps its last text
     * while a half shows no data.
     */
    private String[] valueLabels = {"?", "?"};

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Entries 0 to 9 are the digit cells of the current strip and entry 10 is a generated dash,
     * used both for a missing value and as a minus sign.
     */
    private Image[] digitImages;

    private AppState state;

    /**
     * Builds the panel on the first call and returns that same object afterwards.
     */
    public static NavInfoPanel getInstance() {
        if(instance == null) {
            instance = new NavInfoPanel();
        }
        return instance;
    }

    private NavInfoPanel() {
        int i, width;

        listOpen = new boolean[2];
        windowTypes = new int[2];
        digitImages = new Image[11];
        state = AppState.getInstance();
        // setTheme also loads the digit images, so digitImages is filled before the unit and
        // window lookups.
        setTheme(state.theme);
        loadFontImages();

        // All four argument lookups run before setUnits is called, so one failed lookup leaves
        // every unit at 0 and both window types at 0, the altitude view; if only window_1 fails,
        // window_0 keeps its stored value.
        try {
            setUnits(VariableStore.getInstance().getInt("Bravazo", "distanceUnits"),
                     VariableStore.getInstance().getInt("Bravazo", "speedUnits"),
                     VariableStore.getInstance().getInt("Bravazo", "elevationUnits"),
                     VariableStore.getInstance().getInt("Bravazo", "positionUnits"));
            windowTypes[0] = VariableStore.getInstance().getInt("MapWindows", "window_0");
            windowTypes[1] = VariableStore.getInstance().getInt("MapWindows", "window_1");
        } catch (LookupException le) {
            le.report();
        }

        padding = 3;
        labelWidth = 0;
        // Measures every pick-list label with the small system font to find the widest.
        for (i = 0; i < listItems.length; i++) {
            width = font.stringWidth(listItems[i]);
            if (labelWidth < width) {
                labelWidth = width;
            }
        }
        // Capping at screenWidth - 2 * padding - 1 keeps the box, drawn labelWidth + 2 * padding
        // wide from its offset, inside the screen; on a 176 pixel screen a longer label caps
        // labelWidth at 169.
        if (labelWidth > state.screenWidth - 2 * padding - 1) {
            labelWidth = state.screenWidth - 2 * padding - 1;
        }

        // Rows that fit below the 2 pixel border and padding, at most listItems.length; a 320
        // pixel screen with a 16 pixel font gives 312 / 16 = 19, capped to 6.
        visibleRows = (state.screenHeight - 2 - 2 * padding) / font.getHeight();
        if (visibleRows > listItems.length) {
            visibleRows = listItems.length;
        }
        topRow = 0;
        expanded = false;
        selectedRow = 0;
    }

    /**
     * Theme 0 selects a yellow highlight and plain images, theme 1 dark green and night images;
     * any other value keeps the current colour and suffix but still reloads the images.
     */
    public final void setTheme(int theme) {
        switch (theme) {
            case 0:
                highlightColor = 0xFFFF00;
                themeSuffix = "";
                break;
            case 1:
                highlightColor = 0x009900;
                themeSuffix = "_night";
                break;
        }

        loadFontImages();
    }

    /**
     * Takes effect at the next paintBar, which reads these fields on every paint.
     */
    public final void setUnits(int distanceUnit, int speedUnit, int elevationUnit, int positionUnit) {
        this.distanceUnit = distanceUnit;
        this.elevationUnit = elevationUnit;
        this.speedUnit = speedUnit;
    }

    /**
     * Cuts the strip for fontSizes[fontIndex] into ten equal cells for digits 0 to 9, so a 150
     * pixel wide strip gives 15 pixel digits.
     */
    private void loadFontImages() {
        Image image;
        Graphics g;
        int i, digitWidth, digitHeight;

        // Any failure, such as a missing image, is ignored: entries already replaced keep the new
        // images, and the rest keep the previous ones or stay null on the first load.
        try {
            image = Image.createImage("/icons/font_" + fontSizes[fontIndex] + themeSuffix + ".png");
            digitWidth = image.getWidth() / 10;
            digitHeight = image.getHeight();

            for (i = 0; i < 10; i++) {
                digitImages[i] = Image.createImage(image, i*digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE);
            }

            // The dash image is digit sized: a background fill with a bar starting at one third of
            // the width, half a digit wide and an eighth of its height, centred vertically.
            digitImages[10] = Image.createImage(digitWidth, digitHeight);
            g = digitImages[10].getGraphics();

            g.setColor(state.backgroundColor);
            g.fillRect(0, 0, digitWidth, digitHeight);
            g.setColor(state.foregroundColor);
            g.fillRect(digitWidth / 3, digitHeight / 2 - digitHeight / 16, digitWidth / 2, digitHeight / 8);
        } catch (Exception e) {
            // Do nothing...
        }
    }

    /**
     * Computes both values first, adjusts the font size if needed, then draws labels, values and
     * the pick list; digitImages[0] must be loaded, since its height sizes the bar.
     */
    protected final void paintBar(Graphics g) {
        int i, distance, center, offset, height, width;
        // values holds one reading per half, with Integer.MIN_VALUE meaning no data; widthSmall
        // and widthLarge hold each half's estimated width at the current and at the next larger
        // size.
        int values[] = {0 , 0};
        boolean fontTooBig = false, fontTooSmall[] = {false, false}, truncate = false;
        String label;
        GeoPoint target;
        int widthSmall[] = {0, 0}, widthLarge[] = {0, 0};
        AppState app = AppState.getInstance();

        height = font.getHeight();
        g.setColor(state.backgroundColor);
        // Clears the whole bar (label row, digit row and 2 more pixels), then draws its bottom
        // edge and the divider between the halves.
        g.fillRect(0, 0, state.screenWidth, height + digitImages[0].getHeight() + 2);

        g.setFont(font);
        g.setColor(state.foregroundColor);
        g.drawLine(0, height + digitImages[0].getHeight() + 2, state.screenWidth, height + digitImages[0].getHeight() + 2);
        g.drawLine(state.screenWidth / 2, 0, state.screenWidth / 2, height + digitImages[0].getHeight() + 2);

        // Without a current position only the empty frame is drawn, and the labels and pick list
        // are skipped.
        if(AppState.getInstance().currentPoint == null) {
            return;
        }

        for (i = 0; i < listOpen.length; i++) {
            switch (windowTypes[i]) {
                case 0:
                    // Altitude is shown only while the engine runs and the point carries flag 4;
                    // its value is divided by 100, so 12345 shows 123.
                    if (app.engineActive && app.currentPoint.hasFlag((short) 4)) {
                        valueLabels[i] = GeoUtils.distanceUnit(0, elevationUnit);
                        values[i] = app.currentPoint.getAltitude() / 100;
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;

                case 1:
                    if (app.engineActive && app.currentPoint.hasFlag((short) 16)) {
                        valueLabels[i] = GeoUtils.speedUnit(speedUnit);
                        // The speed is formatted to text with speedUnit ORed with 0x10 and 1, then
                        // parsed back, so the formatted text has to be a plain integer.
                        values[i] = Integer.parseInt(GeoUtils.formatSpeed(app.currentPoint.getSpeed(), speedUnit | 0x10 | 1));
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;

                case 2:
                    if (app.engineActive && app.currentPoint.hasFlag((short) 8)) {
                        valueLabels[i] = Strings.degreeSign;
                        // Course is divided by 100, as with altitude.
                        values[i] = app.currentPoint.getCourse() / 100;
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;

                case 3:
                    // A point of interest takes precedence over a route; for a route the target is
                    // the point at selectedIndex, and a simple route takes the current altitude
                    // instead of its altitudes entry.
                    if (app.poi != null || app.route != null) {
                        valueLabels[i] = Strings.degreeSign;
                        if (app.poi != null) {
                            target = new GeoPoint(app.poi.longitude, app.poi.latitude, app.poi.altitude);
                        } else {
                            target = new GeoPoint(
                                ((Integer)app.route.longitudes.elementAt(app.selectedIndex)).intValue(),
                                ((Integer)app.route.latitudes.elementAt(app.selectedIndex)).intValue(),
                                app.route.simple ? app.currentPoint.getAltitude() : ((Integer)app.route.altitudes.elementAt(app.selectedIndex)).intValue());
                        }
                        values[i] = app.currentPoint.bearingTo(target) / 100;
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;

                case 4:
                    if (app.poi != null || app.route != null) {
                        if (app.poi != null) {
                            target = new GeoPoint(app.poi.longitude, app.poi.latitude, app.poi.altitude);
                        } else {
                            // Here the target is the last route point, indexed from the size of
                            // latitudes, not the selected one.
                            target = new GeoPoint(
                                ((Integer)app.route.longitudes.elementAt(app.route.latitudes.size() - 1)).intValue(),
                                ((Integer)app.route.latitudes.elementAt(app.route.latitudes.size() - 1)).intValue(),
                                app.route.simple ? app.currentPoint.getAltitude() : ((Integer)app.route.altitudes.elementAt(app.route.latitudes.size() - 1)).intValue());
                        }
                        // Here width is a flag value, not pixels: 6 when distanceUnit is 2 and 14
                        // otherwise. It is ORed with 0x10 and 1 for formatDistance and passed
                        // unchanged to distanceUnit, so the number and its unit text follow the
                        // same choice.
                        width = distanceUnit == 2 ? 6 : 14;
                        distance = app.currentPoint.distanceTo(target);
                        values[i] = Integer.parseInt(GeoUtils.formatDistance(app.currentPoint.distanceTo(target),
                                        width | 0x10 | 1));
                        valueLabels[i] = GeoUtils.distanceUnit(distance, width);
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;

                case 5:
                    if (app.trackActive) {
                        width = distanceUnit == 2 ? 6 : 14;
                        // Track length comes from the shared TrackRecorder and is shown only while
                        // trackActive is set.
                        distance = TrackRecorder.getInstance().distance;
                        values[i] = Integer.parseInt(GeoUtils.formatDistance(distance, width | 0x10 | 1));
                        valueLabels[i] = GeoUtils.distanceUnit(distance, width);
                    } else {
                        values[i] = Integer.MIN_VALUE;
                    }
                    break;
            }
            // A half with no data counts as too small whenever the digits are shorter than an
            // eighth of the screen height.
            if (values[i] == Integer.MIN_VALUE) {
                if (digitImages[0].getHeight() < state.screenHeight / 8) {
                    fontTooSmall[i] = true;
                }
            } else {
                // Estimated width is the character count times the digit width plus the unit text
                // width, and the count includes any minus sign. For 1234 at fontIndex 1 with a 20
                // pixel unit text, widthSmall is 4 * 16 + 20 = 84 and widthLarge is 4 * 24 + 20 =
                // 116, so on a 240 pixel screen (half 120) this half counts as too small if the
                // digits are under screenHeight / 8 high.
                widthSmall[i] = Integer.toString(values[i]).length() * digitWidths[fontIndex] + font.stringWidth(valueLabels[i]);
                widthLarge[i] = Integer.toString(values[i]).length() * digitWidths[fontIndex + 1] + font.stringWidth(valueLabels[i]);
                // A value at least half the screen wide forces a smaller size.
                if (widthSmall[i] >= state.screenWidth / 2) {
                    fontTooBig = true;
                    // at the smallest size the other half is still read, as it is drawn
                    if (fontIndex > 0) {
                        break;
                    }
                } else if (widthLarge[i] < state.screenWidth / 2 && digitImages[0].getHeight() < state.screenHeight / 8) {
                    fontTooSmall[i] = true;
                }
            }
        }

        /* Make the font smaller if it's too big or bigger if it's too small */
        if (fontTooBig) {
            // Shrinking wins over growing, and growing needs both halves too small; after either
            // change the bar shows only its frame until the requested repaint draws it at the new
            // size. At fontIndex 0 a too-wide value is drawn anyway.
            if (fontIndex > 0) {
                fontIndex--;
                loadFontImages();
                app.repaint();
                return;
            }
        } else if (fontTooSmall[0] && fontTooSmall[1] && fontIndex < fontSizes.length - 1) {
            fontIndex++;
            loadFontImages();
            app.repaint();
            return;
        }

        // Each label is centred on its half; half i is centred at (2i+1)/4 of the screen width. A
        // half with its list open reserves one font height for the marker. A truncated label
        // starts at the left edge of its half instead.
        for (i = 0; i < listOpen.length; i++) {
            label = listItems[windowTypes[i]];
            width = font.stringWidth(label);
            center = 0;
            truncate = false;
            // center is reused here as the reserved marker width rather than a position.
            if (listOpen[i]) {
                center = font.getHeight();
                if (width + center > state.screenWidth / 2) {
                    // Truncation always starts from the full label, so the ellipsis is fitted to
                    // the space that is left.
                    label = truncate(listItems[windowTypes[i]], state.screenWidth / 2 - center);
                    width = font.stringWidth(label);
                    truncate = true;
                }
            } else {
                if (width > state.screenWidth / 2) {
                    label = truncate(listItems[windowTypes[i]], state.screenWidth / 2);
                    width = font.stringWidth(label);
                    truncate = true;
                }
            }

            if (listOpen[i]) {
                g.setColor(highlightColor);
                // The highlight box spans the label, the reserved marker width and 2 pixels on
                // each side, for the full label row height.
                g.fillRect((1 + 2 * i) * state.screenWidth / 4 - (width + center) / 2 - 2, 0,
                        width + 4 + center, font.getHeight());

                g.setColor(state.foregroundColor);
                // The triangle points down: its top edge runs from 2 pixels past the label to the
                // end of the reserved width, and its tip sits near the middle of that space, 4
                // pixels above the row bottom.
                g.fillTriangle((1 + 2 * i) * state.screenWidth / 4 - (width + center) / 2 + 2 + width, 2,
                               (1 + 2 * i) * state.screenWidth / 4 - (width + center) / 2 + width + center, 2,
                               (1 + 2 * i) * state.screenWidth / 4 - (width + center) / 2 + width + center / 2 + 1, font.getHeight() - 4);
            }

            if (truncate) {
                g.drawString(label, i * state.screenWidth / 2 + 1, 0, 0);
            } else {
                g.drawString(label, (1 + 2 * i) * state.screenWidth / 4 - (width + center) / 2, 0, 0);
            }

            // center is reused once more, now as the number of characters in the value, which
            // picks the digit layout below.
            center = Integer.toString(values[i]).length();

            if (values[i] == Integer.MIN_VALUE) {
                g.drawImage(digitImages[10], (1 + 2 * i) * state.screenWidth / 4 - digitWidths[fontIndex] / 2, height, 0);
            } else if (values[i] > 9999 || values[i] < -999) {
                g.drawImage(Image.createImage(digitImages[8], 0, 0, digitImages[10].getWidth(), digitImages[10].getHeight(), Sprite.TRANS_MIRROR_ROT270),
                            (1 + 2 * i) * state.screenWidth / 4 - digitImages[10].getHeight() / 2, height, 0);
            } else {
                // Digits start at the half's centre minus half of widthSmall and advance one cell
                // each, with the unit text after the last digit and bottom-aligned with the
                // digits.
                switch (center) {
                    case 1:
                        g.drawImage(digitImages[values[i]], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                        g.drawString(valueLabels[i], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + digitImages[0].getWidth(), height + digitImages[0].getHeight(),
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        // A negative value spends its first cell on the dash and is then negated,
                        // so -5 draws the dash and then 5; a one-character value is never
                        // negative.
                        if (values[i] < 0) {
                            g.drawImage(digitImages[10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                            values[i] = -values[i];
                        } else {
                            g.drawImage(digitImages[values[i] / 10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                        }
                        g.drawImage(digitImages[values[i] - 10 * (values[i] / 10)], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + digitImages[0].getWidth(), height, 0);
                        g.drawString(valueLabels[i], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 2 * digitImages[0].getWidth(), height + digitImages[0].getHeight(),
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3:
                        // For -42 this draws the dash, then (42 - 0) / 10 = 4 and 42 - 40 = 2.
                        if (values[i] < 0) {
                            g.drawImage(digitImages[10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                            values[i] = -values[i];
                        } else {
                            g.drawImage(digitImages[values[i] / 100], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                        }
                        g.drawImage(digitImages[(values[i] - 100 * (values[i] / 100)) / 10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + digitImages[0].getWidth(), height, 0);
                        g.drawImage(digitImages[values[i] - 10 * (values[i] / 10)], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 2 * digitImages[0].getWidth(), height, 0);
                        g.drawString(valueLabels[i], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 3 * digitImages[0].getWidth(), height + digitImages[0].getHeight(),
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 4:
                        if (values[i] < 0) {
                            g.drawImage(digitImages[10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                            values[i] = -values[i];
                        } else {
                            // For 1234 this draws 1, then 234 / 100 = 2, 34 / 10 = 3 and 4.
                            g.drawImage(digitImages[values[i] / 1000], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2, height, 0);
                        }
                        g.drawImage(digitImages[(values[i] - 1000 * (values[i] / 1000)) / 100], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + digitImages[0].getWidth(), height, 0);
                        g.drawImage(digitImages[(values[i] - 100 * (values[i] / 100)) / 10], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 2 * digitImages[0].getWidth(), height, 0);
                        g.drawImage(digitImages[values[i] - 10 * (values[i] / 10)], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 3 * digitImages[0].getWidth(), height, 0);
                        g.drawString(valueLabels[i], (1 + 2 * i) * state.screenWidth / 4 - widthSmall[i] / 2 + 4 * digitImages[0].getWidth(), height + digitImages[0].getHeight(),
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                }
            }
        }

        // The pick list opens at the left edge, or at the right edge when it is the right half's
        // list. selectedRow - topRow is the highlighted row within the visible window, so topRow
        // + visibleRows must not exceed listItems.length.
        if (expanded) {
            // On the right the box's right border lands at screenWidth - 1.
            offset = listOpen[1] ? state.screenWidth - (labelWidth + 2 * padding + 1) : 0;
            g.setColor(state.backgroundColor);
            g.fillRect(offset, 0, labelWidth + 2 * padding, 2 * padding + visibleRows * font.getHeight());
            g.setColor(state.foregroundColor);
            g.drawRect(offset, 0, labelWidth + 2 * padding, 2 * padding + visibleRows * font.getHeight());

            padding = 3;

            g.setColor(highlightColor);
            // The highlight is inset 2 pixels from the box's left edge and is labelWidth wide.
            g.fillRect(offset + 2, padding + (selectedRow - topRow) * font.getHeight(), labelWidth, font.getHeight());

            g.setFont(font);
            g.setColor(state.foregroundColor);
            // Rows come from listItems starting at topRow; a label is shortened only when wider
            // than the screen, not the box.
            for (i = 0; i < visibleRows; i++) {
                label = listItems[i + topRow];
                width = font.stringWidth(label);
                if (width > state.screenWidth - 2 * padding) {
                    label = truncate(label, state.screenWidth - 2 * padding);
                }
                g.drawString(label, offset + padding, padding + i * font.getHeight(), 0);
            }
        }
    }

    /**
     * The sum of the label row and the digit row; paintBar clears 2 more pixels and draws its
     * bottom line at that extra offset.
     */
    protected final int getBarHeight() {
        int height;

        height = digitImages[0].getHeight() + font.getHeight();

        return height;
    }

    /**
     * Cuts two characters at a time until the text plus "..." fits in width - 2 pixels, then
     * appends the ellipsis, so the result is at most width - 2 pixels wide.
     */
    private String truncate(String text, int width) {
        while (font.stringWidth(text + "...") > width - 2) {
            text = text.substring(0, text.length() - 2);
        }
        text += "...";

        return text;
    }
}
