package com.telvoza.helpers;

/**
 * Receives the daily reward countdown from TelvoZa.
 */
public interface DRObserver {

	void onTimeTick(long millisUntilFinished);

	void onTimeFinish();
}
