/*
 * A model loaded once off the main thread, telling whether its load is done or under way.
 */
package net.rendavia.orpheodroid.model;

/**
 * Donnees chargees hors du thread principal par ModelLoadingAsyncTask.
 */
public interface IModel {
	boolean isLoaded();

	boolean isLoading();

	/** Loads the data; called off the main thread. A thrown exception means the load failed. */
	void load() throws Exception;
}
