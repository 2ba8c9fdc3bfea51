package com.telvoza.helpers;

/**
 * Keeps the observers of the daily reward countdown (activities, fragments, dialogs).
 */
public interface DRSubject {

	void register(Object observer);

	void unregister(Object observer);
}
