package com.dorlero.farfaria.helpers;

/**
 * Receives the reader's favorite toggles and reading progress (set through
 * FarFariaActivity.setFarFariaEventListener).
 */
public interface FarFariaEventListener
{
	void onFavorite(String storyId);

	/**
	 * percentage is the percent read so far; eventCode is the EventType ordinal.
	 */
	void onRead(String storyId, String percentage, String eventCode);
}
