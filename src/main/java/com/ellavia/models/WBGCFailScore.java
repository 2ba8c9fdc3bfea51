package com.ellavia.models;

/**
 * A score that failed to reach the server; kept in prefs as JSON (Gson) and sent again later.
 */
public class WBGCFailScore {

	private String disciplineID;
	private String score;
	private boolean save;

	public WBGCFailScore(String disciplineID, String score, boolean save) {
		this.disciplineID = disciplineID;
		this.score = score;
		this.save = save;
	}

	public String getDisciplineID() {
		return disciplineID;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public boolean isSave() {
		return save;
	}
}
