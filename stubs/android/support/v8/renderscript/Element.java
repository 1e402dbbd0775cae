package android.support.v8.renderscript;

/**
 * Stand-in for RenderScript's element type; U8_4 is four unsigned bytes a cell (one ARGB pixel).
 */
public class Element {
	final int bytes;

	Element(int bytes) {
		this.bytes = bytes;
	}

	/**
	 * Ignores its RenderScript argument.
	 */
	public static Element U8_4(RenderScript rs) {
		return new Element(4);
	}
}
