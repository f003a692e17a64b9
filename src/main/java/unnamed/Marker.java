/*
 * Marker record whose constructor keeps name and kind and leaves label and icon null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class Marker
{
	String name;
	Image icon;
	String label;
	int kind;

	public Marker(String name, String label, int kind, Image icon)
	{
		this.name = name;
		this.label = null;
		this.kind = kind;
		this.icon = null;
	}
}
