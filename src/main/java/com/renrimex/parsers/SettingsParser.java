/*
 * Reads the settings bundled as an XML resource into static fields that other code uses
 * afterwards. First it collects the trimmed text of each element into a map by element name. Then
 * it takes each setting from the map and checks it: yes/no values must be YES or NO in any case,
 * numbers must parse as int, colours must be hex. The first missing or malformed setting throws,
 * and the method returns 0. The fields before that setting are already assigned, and the ones
 * after keep their old values.
 */
package com.renrimex.parsers;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.renrimex.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

// Reads res/xml/settings.xml: one element per setting, colours as hex without '#'
public class SettingsParser {

	public static String slideMode;
	public static String category;
	public static int startHints;
	public static int unlockedPuzzles;
	public static int bonusHints;
	public static int bonusTimeInSeconds;
	public static String showStartInterstitialOnFirstLunch;

	public static String puzzleSizeTextColor;
	public static String timeTextColor;
	public static String hintTextColor;
	public static String nameTextColor;
	public static String packPriceColor;
	public static String removeAdsPriceColor;
	public static String inappTitleColor;
	public static String dailyRewardTimerColor;
	public static String dailyRewardRewardColor;
	public static String leaderboardTitleColor;
	public static String leaderboardUserRankColor;
	public static String leaderboardUserNameColor;
	public static String leaderboardUserScoreColor;
	public static String leaderboardEntryRankColor;

	private HashMap<String, String> values = new HashMap<String, String>();

	// 1 when every setting is there and well formed, 0 otherwise
	public int parseXMLFromServer(Context context) {
		try {
			// Despite the method name, the data comes from the app's compiled resource, not the
			// network.
			XmlResourceParser parser = context.getResources().getXml(R.xml.settings);
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					// Each start tag is stored with empty text first, so an empty element such as
					// <category/> is present as an empty string rather than missing.
					values.put(tag, "");
				} else if (event == XmlPullParser.TEXT && tag != null) {
					// Text counts only inside an open element: tag is reset at every end tag, so
					// text after a closing tag is ignored. A repeated element name keeps its last
					// text.
					values.put(tag, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				}
			}
			parser.close();

			// Order matters only for how far assignment gets before a failure.
			slideMode = yesNo("slideMode");
			category = text("category");
			// An empty or non-numeric value throws NumberFormatException, which the catch turns
			// into 0.
			startHints = Integer.parseInt(text("startHints"));
			unlockedPuzzles = Integer.parseInt(text("unlockedPuzzles"));
			bonusHints = Integer.parseInt(text("bonusHints"));
			bonusTimeInSeconds = Integer.parseInt(text("bonusTimeInSeconds"));
			showStartInterstitialOnFirstLunch = yesNo("showStartInterstitialOnFirstLunch");

			puzzleSizeTextColor = color("puzzleSizeTextColor");
			timeTextColor = color("timeTextColor");
			hintTextColor = color("hintTextColor");
			nameTextColor = color("nameTextColor");
			packPriceColor = color("packPriceColor");
			removeAdsPriceColor = color("removeAdsPriceColor");
			inappTitleColor = color("inappTitleColor");
			dailyRewardTimerColor = color("dailyRewardTimerColor");
			dailyRewardRewardColor = color("dailyRewardRewardColor");
			leaderboardTitleColor = color("leaderboardTitleColor");
			leaderboardUserRankColor = color("leaderboardUserRankColor");
			leaderboardUserNameColor = color("leaderboardUserNameColor");
			leaderboardUserScoreColor = color("leaderboardUserScoreColor");
			leaderboardEntryRankColor = color("leaderboardEntryRankColor");
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private String text(String name) {
		String value = values.get(name);
		// A missing element throws; an empty one passes here as an empty string.
		if (value == null)
			throw new IllegalArgumentException("settings.xml: " + name + " missing");
		return value;
	}

	private String yesNo(String name) {
		String value = text(name);
		// Case is ignored but the value is returned as written, so callers compare it
		// case-insensitively.
		if (!value.equalsIgnoreCase("YES") && !value.equalsIgnoreCase("NO"))
			throw new IllegalArgumentException("settings.xml: " + name + " must be YES or NO");
		return value;
	}

	// RRGGBB or AARRGGBB, read by Color.parseColor("#" + value)
	private String color(String name) {
		String value = text(name);
		// Six or eight hex digits with no leading #: FF8800 and 80FF8800 pass, while #FF8800 and
		// FF88 fail.
		if (!value.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?"))
			throw new IllegalArgumentException("settings.xml: " + name + " is not a colour");
		return value;
	}
}
