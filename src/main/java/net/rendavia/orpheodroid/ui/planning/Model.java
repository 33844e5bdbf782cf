/*
 * Root of the planning: its list of animals and a translated info text, both null until filled.
 */
package net.rendavia.orpheodroid.ui.planning;

import java.util.List;

/**
 * Planning du site (JSON du service de planning, lu par Gson).
 */
public class Model {
	private List<Animal> animals;
	private Translations infos;

	public List<Animal> getAnimals() {
		return animals;
	}

	public Translations getInfos() {
		return infos;
	}
}
