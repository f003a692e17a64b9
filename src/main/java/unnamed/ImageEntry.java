package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds an image and an associated list of items.
 */
final class ImageEntry
{
    Image image;

    /**
     * Raw Vector, so elements must be cast when read.
     */
    Vector items;
}
