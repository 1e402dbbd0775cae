package android.support.v8.renderscript;

/**
 * Stand-in for RenderScript's element type; f() gives four unsigned bytes a cell (one ARGB pixel).
 */
public class Element {
	final int bytes;

	Element(int bytes) {
		this.bytes = bytes;
	}

	public static Element f(RenderScript rs) {
		return new Element(4);
	}
}
