/*
 * Rectangle kept as left, top, right and bottom edges, with width and height being their
 * differences; set places it from an origin and size, and include grows it to also cover another
 * rectangle.
 */
package unnamed;

public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}
	
	public final void set(int x, int y, int width, int height) {
		left=x;
		top=y;
		right=x+width;
		bottom=y+height;
	}
	
	public final void include(int x, int y, int width, int height) {
		int r = x + width;
		int b = y + height;
		
		if (x<left) left=x;
		if (y<top) top=y;
		if (r>right) right=r;
		if (b>bottom) bottom=b;
		
		return;
	}
}
