/*
 * Loads one category's puzzle list into the app-wide list, from the server or else from the copy
 * cached under the category code. download does a blocking GET and is shared with
 * CategoriesParser. parse builds PuzzleGame objects, each of which reads its saved progress from
 * preferences while it is constructed.
 */
package com.renrimex.parsers;

import android.util.Xml;

import com.renrimex.Constants;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.models.PuzzleGame;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Puzzle list of a category: <puzzles><puzzle name="..." icon="URL" image="URL"/>...</puzzles>
public class PuzzlesParser {

	// fills UIApplication.listOfPuzzles, returns the number of puzzles, 0 on failure
	public int parseXML(String categoryCode) {
		String cacheKey = Constants.CASHED_CATEGORY_XML + categoryCode;
		String xml = download(Constants.XML_CATEGORY_PREFIX + categoryCode);
		ArrayList<PuzzleGame> puzzles = parse(xml, categoryCode);
		// A download with at least one puzzle is cached. Otherwise the cache is tried, and when
		// both fail the existing list is left as it is.
		if (puzzles.size() > 0) {
			UIApplication.editor.putString(cacheKey, xml).apply();
		} else {
			puzzles = parse(UIApplication.prefs.getString(cacheKey, null), categoryCode);
		}
		if (puzzles.size() == 0)
			return 0;
		UIApplication.listOfPuzzles = puzzles;
		return puzzles.size();
	}

	private ArrayList<PuzzleGame> parse(String xml, String categoryCode) {
		ArrayList<PuzzleGame> puzzles = new ArrayList<PuzzleGame>();
		if (xml == null)
			return puzzles;
		boolean inAppsEnabled = UIApplication.res.getString(R.string.enableInApps).equalsIgnoreCase("YES");
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("puzzle")) {
					int index = puzzles.size();
					// Puzzles are numbered by their order in the XML, which also gives their ids.
					// With in-apps on, each index from FIRST_LOCKED_PUZZLE_INDEX up starts locked.
					int state = inAppsEnabled && index >= Constants.FIRST_LOCKED_PUZZLE_INDEX ? Constants.PUZZLE_STATE_LOCKED : Constants.PUZZLE_STATE_UNLOCKED;
					puzzles.add(new PuzzleGame(categoryCode, index, parser.getAttributeValue(null, "name"),
							parser.getAttributeValue(null, "icon"), parser.getAttributeValue(null, "image"), state));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A malformed document gives no puzzles at all, not the ones read before the error.
			puzzles.clear();
		}
		return puzzles;
	}

	// body of a GET, null when the server cannot be reached or answers an error
	static String download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Five seconds to connect and ten for each read; a timeout is caught and returns null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			// getInputStream throws for HTTP error statuses, so an error body is never returned as
			// content.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
