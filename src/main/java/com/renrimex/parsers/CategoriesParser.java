/*
 * Loads the category list into the app-wide list. It tries the server, then the server copy kept
 * in preferences, then a file in the assets. Each source goes through parse, which replaces the
 * list only when it reads at least one category, so a failed source leaves any earlier list in
 * place.
 */
package com.renrimex.parsers;

import android.content.Context;
import android.util.Xml;

import com.renrimex.Constants;
import com.renrimex.UIApplication;
import com.renrimex.models.Category;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Scanner;

// Category list: <categories><category id="..." name="..." icon="URL"/>...</categories>
public class CategoriesParser {

	private static final String BUNDLED_CATEGORIES = "categories/categories.xml";

	// fills UIApplication.listOfAllCategories: 1 from the server or its cached copy, 2 from the bundled assets, 0 none
	public int parseXML(Context context) {
		String xml = PuzzlesParser.download(Constants.XML_URL);
		if (parse(xml)) {
			// Only a download that parsed is cached, so the cache never holds an unreadable reply.
			UIApplication.editor.putString(Constants.CASHED_ALL_CATEGORIES_XML, xml).apply();
			return 1;
		}
		if (parse(UIApplication.prefs.getString(Constants.CASHED_ALL_CATEGORIES_XML, null)))
			return 1;
		try {
			InputStream in = context.getAssets().open(BUNDLED_CATEGORIES);
			// The \A delimiter makes next() return the whole stream; an empty file throws, is
			// caught, and the result is 0.
			xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			if (parse(xml))
				return 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private boolean parse(String xml) {
		if (xml == null)
			return false;
		ArrayList<Category> categories = new ArrayList<Category>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("category")) {
					categories.add(new Category(parser.getAttributeValue(null, "id"),
							parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "icon")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// A well-formed document with no category elements counts as a failure, so the next source
		// is tried.
		if (categories.size() == 0)
			return false;
		UIApplication.listOfAllCategories = categories;
		return true;
	}
}
