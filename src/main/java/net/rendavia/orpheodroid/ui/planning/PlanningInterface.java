/*
 * Renders the planning page into a WebView by filling placeholder tags in an HTML template with
 * localized labels, animal and day selectors, informational text and one timetable table. The
 * page's script calls createTableForAnimal or createTableForDay. Each builds table rows from the
 * Model, remembers the choice in selectedAnimal or selectedDay, and calls updateHTML, which
 * rebuilds the whole page so the selectors show that choice. Timetables are indexed by weekday
 * from Monday. Times arrive as text like "14H30" and are shown in 12-hour form when the device
 * language is English.
 */
package net.rendavia.orpheodroid.ui.planning;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.rendavia.orpheodroid.R;

public class PlanningInterface
{

	Context mContext;
	private WebView webView;
	private String defaultHTML;

	private Model model;
	private String selectedAnimal;
	private String selectedDay;
	/**
	 * The language code is read once, at construction. It chooses animal names, the infos text and
	 * the 12-hour format, so this instance doesn't see a later language change.
	 */
	private String locale;

	PlanningInterface(Context c, WebView w, Model m, String HTML)
	{
		this.webView = w;
		this.mContext = c;
		this.model = m;
		this.defaultHTML = HTML;

		this.locale = mContext.getResources().getConfiguration().locale
				.getLanguage();
	}

	/**
	 * animalTable takes priority over dayTable when both are given, and with neither the table tag
	 * becomes empty. Every call starts again from defaultHTML, so substitutions never pile up
	 * across renders.
	 */
	public void updateHTML(String animalTable, String dayTable)
	{
		Log.e("DEBUG", "currentLanguage " + this.locale);

		String HTML = this.defaultHTML;
		HTML = HTML.replace("*title-tag*",
				this.mContext.getResources().getString(R.string.planning_title));
		HTML = HTML
				.replace(
						"*selector-animal-title-tag*",
						this.mContext
								.getResources()
								.getString(
										R.string.planning_selector_animal_title));
		HTML = HTML.replace("*selector-day-title-tag*", this.mContext
				.getResources().getString(R.string.planning_selector_day_title));

		HTML = HTML.replace("*button-ok-title-tag*", this.mContext
				.getResources().getString(R.string.planning_ok_button_title));
		HTML = HTML.replace("*or-label-tag*", this.mContext.getResources()
				.getString(R.string.planning_or_label));

		HTML = HTML.replace("*selector-animal-tag*", createAnimalSelector());
		HTML = HTML.replace("*selector-day-tag*", createDaySelector());
		// Only the infos text is escaped here, because the selector markup is escaped piece by
		// piece as it is built.
		HTML = HTML.replace("*infos-tag*", escapeHtml(createInfos()));

		if (animalTable != null)
		{
			HTML = HTML.replace("*table-tag*", animalTable);
		}
		else if (dayTable != null)
		{
			HTML = HTML.replace("*table-tag*", dayTable);
		}
		else
		{

			HTML = HTML.replace("*table-tag*", "");

		}

		// Posted: the page's script calls in on a background thread, and the WebView works only
		// on the UI thread.
		final String page = HTML;
		this.webView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The asset base URL lets relative references in the template resolve to files in
				// the app's assets.
				webView.loadDataWithBaseURL("file:///android_asset/", page,
						"text/html; charset=UTF-8", null, null);
			}
		});

	}

	/**
	 * Returns an empty string when neither name nor day is given and null otherwise, and builds no
	 * table.
	 */
	public String updateTable(String animalName, String day)
	{
		if (animalName == null && day == null)
			return "";
		return null;
	}

	public void createTableForAnimal(String animalName)
	{
		this.selectedAnimal = animalName;

		Log.e("DEBUG", "animalName " + animalName + ".");

		String HTML = "";

		Animal animal = null;

		// Names are compared case-insensitively in the device language. If several animals match,
		// the last one wins.
		for (Animal anim : this.model.getAnimals())
		{

			if (anim.getNames().getName(this.locale) != null
					&& anim.getNames().getName(this.locale)
							.equalsIgnoreCase(animalName))
			{
				animal = anim;
			}
		}

		if (animal != null)
		{

			// The name header row appears only when an animal matched.
			HTML += "<tr><th colspan='2'>" + escapeHtml(animal.getNames().getName(this.locale)) + "</th></tr>";
		}

		HTML += "<tr><th>"
				+ this.mContext.getResources().getString(
						R.string.planning_day_title) + "</th><th>"
				+ this.mContext.getResources().getString(
						R.string.planning_hours_title) + "</th></tr>";

		// getWeekdays() returns eight entries: index 0 is empty, and Calendar.SUNDAY through
		// SATURDAY map to 1 through 7.
		String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();

		// Walk the week starting on Monday, wrapping around to Sunday
		int indexDay = 0;
		for (int i = Calendar.MONDAY; i < namesOfDays.length
				+ Calendar.MONDAY; i++)
		{

			// i runs from 2 to 9, and i % 8 gives 2 to 7, then 0, then 1. That is Monday to
			// Saturday, the empty entry, then Sunday. The length check skips the empty entry.
			String day = namesOfDays[i % (Calendar.SATURDAY + 1)];
			Log.e("DEBUG", "day " + day);

			if (day != null && day.length() > 1)
			{

				if (animal != null)
				{
					String timetables = "";
					// indexDay counts only real days, so Monday reads timetable entry 0 and Sunday
					// reads entry 6.
					Timetable timetable = animal.getTimetable().get(indexDay);

					for (String time : timetable.getTimes())
					{
						if(locale.equalsIgnoreCase("en"))
							time = convertTo12H(time);
						timetables += escapeHtml(time) + "<br />";
					}

					// A day with no times produces no row.
					if (!timetables.equals(""))
					{
						HTML += "<tr style=\" background:"
								+ escapeHtml(animal.getBackgroundColor()) + ";color:"
								+ escapeHtml(animal.getTextColor()) + ";\">";

						HTML += "<td>" + day + "</td>";
						HTML += "<td>" + timetables + "</td>";

						HTML += "</tr>";
					}
					indexDay++;
				}

			}

		}

		this.updateHTML(HTML, null);
	}

	public void createTableForDay(String selectedDay)
	{
		this.selectedDay = selectedDay;

		Log.e("DEBUG", "day " + selectedDay);

		String HTML = "";

		String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();

		// indexDay ends as the selected day's position counted from Monday, for example 0 for
		// Monday and 6 for Sunday, because the empty entry isn't counted.
		int indexDay = 0;
		for (int i = Calendar.MONDAY; i < namesOfDays.length
				+ Calendar.MONDAY; i++)
		{

			String day = namesOfDays[i % (Calendar.SATURDAY + 1)];

			if (day.equals(selectedDay))
			{
				HTML += "<tr><th colspan='2'>" + day + "</th></tr>";
				break;
			}
			else if (day != null && day.length() > 0)
			{
				indexDay++;
			}

		}

		HTML += "<tr><th>"
				+ this.mContext.getResources().getString(
						R.string.planning_hours_title) + "</th><th>"
				+ this.mContext.getResources().getString(
						R.string.planning_animal_title) + "</th></tr>";

		// Group animals sharing the same timetable for the selected day
		HashMap<String, List<Animal>> animalsByTimes = new HashMap<String, List<Animal>>();
		// Each timetable's times in 24 hours, so that the rows sort by time in any language
		HashMap<String, String> sortKeys = new HashMap<String, String>();

		if (this.model.getAnimals() != null)
		{
			for (Animal animal : this.model.getAnimals())
			{
				String timetables = "";
				String times24 = "";
				Timetable timetable = animal.getTimetable().get(indexDay);

				for (String time : timetable.getTimes())
				{
					// The raw 24-hour text with H turned into a colon, for example "14H30" becomes
					// "14:30 ". It is used only for ordering.
					times24 += time.replace("H", ":") + " ";
					if(locale.equalsIgnoreCase("en"))
						time = convertTo12H(time);
					timetables += escapeHtml(time) + "<br />";
				}

				if (!timetables.equals(""))
				{
					// Animals whose displayed times are identical share one key and fall into one
					// group.
					sortKeys.put(timetables, times24);
					if (animalsByTimes.get(timetables) != null)
					{
						animalsByTimes.get(timetables).add(animal);

					}
					else
					{
						List<Animal> animals = new ArrayList<Animal>();
						animals.add(animal);
						animalsByTimes.put(timetables, animals);
					}

				}
			}
		}

		List<String> keys = new ArrayList<String>(animalsByTimes.keySet());
		// Compares, as plain strings, each group's 24-hour text followed by its displayed key.
		Collections.sort(keys, (a, b) -> (sortKeys.get(a) + a).compareTo(sortKeys.get(b) + b));

		for (String key : keys)
		{

			List<Animal> animals = animalsByTimes.get(key);

			HTML += "<tr>";
			// The times cell spans one row per animal in the group. The first animal shares this
			// row, and the others get rows of their own below it.
			HTML += "<TD ROWSPAN=" + animals.size() + " >" + key + "</TD>";

			HTML += "<td style=\" background:"
					+ escapeHtml(animals.get(0).getBackgroundColor()) + ";color:"
					+ escapeHtml(animals.get(0).getTextColor()) + ";\">"
					+ escapeHtml(animals.get(0).getNames().getName(this.locale)) + "</td>";
			HTML += "</tr>";

			for (int i = 1; i < animals.size(); i++)
			{
				HTML += "<tr>";

				HTML += "<td style=\" background:"
						+ escapeHtml(animals.get(i).getBackgroundColor()) + ";color:"
						+ escapeHtml(animals.get(i).getTextColor()) + ";\">"
						+ escapeHtml(animals.get(i).getNames().getName(this.locale)) + "</td>";
				HTML += "</tr>";
			}

		}

		this.updateHTML(null, HTML);

	}

	/**
	 * Picks the infos text for the device language among en, fr, es and de. It returns empty for
	 * any other language, when that language's text is null, or when there is no model.
	 */
	private String createInfos()
	{
		String infos = "";

		if (this.model == null)
			return infos;
		
		if (this.locale.equals("en") && this.model.getInfos().getEn() != null)
			infos = this.model.getInfos().getEn();
		else if (this.locale.equals("fr") && this.model.getInfos().getFr() != null)
			infos = this.model.getInfos().getFr();
		else if (this.locale.equals("es") && this.model.getInfos().getEs() != null)
			infos = this.model.getInfos().getEs();
		else if (this.locale.equals("de") && this.model.getInfos().getDe() != null)
			infos = this.model.getInfos().getDe();

		return infos;
	}
	
	/**
	 * Lists only animals that have a name in the device language and at least one non-null time.
	 * The remembered selectedAnimal is marked selected, or the first listed animal when nothing
	 * has been chosen yet.
	 */
	private String createAnimalSelector()
	{
		String select = "";

		String selected = "selected";

		Log.e("DEBUG", "selectedAnimal " + this.selectedAnimal + ".");

		if (this.model == null)
			return select;

		for (Animal animal : this.model.getAnimals())
		{

			if (animal.getNames().getName(this.locale) != null)
			{
				boolean isAnimalNotEmpty = false;

				for (Timetable timetable : animal.getTimetable())
				{
					for (Object time : timetable.getTimes())
					{
						if (time != null)
						{
							isAnimalNotEmpty = true;
						}
					}
				}

				if (isAnimalNotEmpty)
				{
					Log.e("DEBUG",
							"animal.getTimetable().size() "
									+ animal.getTimetable().size());
					if (this.selectedAnimal == null && selected != null)

					{
						select += "<option value='"
								+ escapeHtml(animal.getNames().getName(this.locale)) + "' "
								+ selected + ">"
								+ escapeHtml(animal.getNames().getName(this.locale))
								+ "</option>";

						// Cleared, so only the first listed animal is preselected.
						selected = null;
					}
					else
					{

						if (this.selectedAnimal != null
								&& this.selectedAnimal
										.equalsIgnoreCase(animal.getNames()
												.getName(this.locale)))
						{
							select += "<option value='"
									+ escapeHtml(animal.getNames().getName(this.locale))
									+ "' " + selected + ">"
									+ escapeHtml(animal.getNames().getName(this.locale))
									+ "</option>";
							selected = null;
						}
						else
						{
							select += "<option value='"
									+ escapeHtml(animal.getNames().getName(this.locale))
									+ "' >"
									+ escapeHtml(animal.getNames().getName(this.locale))
									+ "</option>";
						}
					}
				}

			}

		}

		return select;
	}

	/**
	 * Lists the seven weekdays from Monday in the same order as the tables. It marks selectedDay
	 * as selected, or Monday when no day has been chosen yet.
	 */
	private String createDaySelector()
	{
		String select = "";

		String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();

		String selected = "selected";

		for (int i = Calendar.MONDAY; i < namesOfDays.length
				+ Calendar.MONDAY; i++)
		{

			String day = namesOfDays[i % (Calendar.SATURDAY + 1)];
			Log.e("DEBUG", "day " + day);

			if (day != null && day.length() > 1)
			{

				if (this.selectedDay == null && selected != null)

				{
					select += "<option value='" + day + "' " + selected + ">"
							+ day + "</option>";
					selected = null;
				}
				else
				{
					if (this.selectedDay != null
							&& this.selectedDay.equalsIgnoreCase(day))
					{

						select += "<option value='" + day + "' " + selected
								+ ">" + day + "</option>";
						selected = null;
					}
					else
					{
						select += "<option value='" + day + "' >" + day
								+ "</option>";
					}
				}

			}

		}

		return select;
	}
	
	/**
	 * String.valueOf turns the value into text first. htmlEncode then writes ampersands, angle
	 * brackets and quotes as entities, so model text can sit inside quoted attributes and table
	 * cells.
	 */
	private static String escapeHtml(Object value)
	{
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Turns H into a colon, parses the text as "HH:mm" and reformats it as "hh:mm a". For example,
	 * "14H30" becomes "02:30 PM" with English symbols. If parsing fails, the input comes back
	 * unchanged, still holding its H.
	 */
	private String convertTo12H(String t)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
			Date dt = sdf.parse(t.replace("H",":"));
			System.out.println(dt);
			System.out.println(sdfs.format(dt));
			t = sdfs.format(dt);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return t;
	}
	
}
