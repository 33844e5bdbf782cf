/*
 * One planning animal: translated names, background and text colours as strings, and its daily
 * timetables. No setters exist, so unfilled fields read as null.
 */
package net.rendavia.orpheodroid.ui.planning;

import java.util.List;

/**
 * Un animal du planning : ses noms, ses couleurs et ses horaires des sept jours, lundi en premier.
 */
public class Animal {
	private Translations names;
	private List<Timetable> timetable;
	private String backgroundColor;
	private String textColor;

	public Translations getNames() {
		return names;
	}

	public List<Timetable> getTimetable() {
		return timetable;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}
}
