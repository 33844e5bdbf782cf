/*
 * One day's list of time strings, returned as held, without parsing.
 */
package net.rendavia.orpheodroid.ui.planning;

import java.util.List;

/**
 * Horaires d'un jour, en "10:30" ou "10H30".
 */
public class Timetable {
	private List<String> times;

	public List<String> getTimes() {
		return times;
	}
}
