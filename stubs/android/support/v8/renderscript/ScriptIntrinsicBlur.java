/*
 * create ignores rs and e. forEach blurs in Java on the calling thread, in two one-dimensional
 * passes that clamp at the edges, and it checks neither the output's size nor its element.
 */
package android.support.v8.renderscript;

/**
 * Stand-in for RenderScript's blur intrinsic: a Gaussian blur of the input allocation with the
 * set radius (0 to 25 pixels), written into the output allocation.
 */
public class ScriptIntrinsicBlur {
	private float radius = 5f;
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25)
			throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		int r = (int) Math.ceil(radius);
		float sigma = radius * 0.4f + 0.6f;
		float[] kernel = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) {
			kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += kernel[i + r];
		}
		for (int i = 0; i < kernel.length; i++)
			kernel[i] /= sum;

		int[] temp = new int[input.pixels.length];
		pass(input.pixels, temp, input.width, input.height, 1, input.width, kernel, r);
		pass(temp, output.pixels, input.height, input.width, input.width, 1, kernel, r);
	}

	// Blurs along lines of `length` pixels, `step` apart within a line and `lineStep` between lines.
	private static void pass(int[] src, int[] dst, int length, int lines, int step, int lineStep, float[] kernel, int r) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				float a = 0, red = 0, g = 0, b = 0;
				for (int k = -r; k <= r; k++) {
					int j = Math.min(length - 1, Math.max(0, i + k));
					int p = src[base + j * step];
					float w = kernel[k + r];
					a += w * (p >>> 24);
					red += w * ((p >> 16) & 0xff);
					g += w * ((p >> 8) & 0xff);
					b += w * (p & 0xff);
				}
				dst[base + i * step] = Math.round(a) << 24 | Math.round(red) << 16 | Math.round(g) << 8 | Math.round(b);
			}
		}
	}

	public void destroy() {
		input = null;
	}
}
