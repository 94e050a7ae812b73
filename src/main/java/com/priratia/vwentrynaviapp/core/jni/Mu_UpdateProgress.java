/*
 * Carries one snapshot of update progress as three plain integers that default to zero. Nothing
 * enforces a range, so percent is not clamped to 0–100.
 */
package com.priratia.vwentrynaviapp.core.jni;

public class Mu_UpdateProgress {
	private int speed;              // downloading speed 
	private int updatingStep;       // progress step of updating
	private int percent;            // progress percentage

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getUpdatingStep() {
		return updatingStep;
	}

	public void setUpdatingStep(int updatingStep) {
		this.updatingStep = updatingStep;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
