/*
 * Progress holder with two counters, whose start, setProgress and stop methods have empty bodies.
 */
package com.dranolio.focuser;

public class Task {

	public int progress = 0;
	public int total = 0;

	public void start() {

	}
	public void setProgress(int progress) {

	}

	public void stop() {

	}
}
