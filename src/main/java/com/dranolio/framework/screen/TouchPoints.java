/*
 * TouchPoint records one pointer's action, id and integer coordinates.
 */
package com.dranolio.framework.screen;

public interface TouchPoints {

	static class TouchPoint {

		public int action;
		public int x;
		public int y;
		public int pointerId;
	}
}
