/*
 * Leaderboard row with name, score and rank kept as the strings received, plus a localUser flag;
 * there are no setters, so a row keeps what the constructor got.
 */
package com.ellavia.models;

/**
 * One leaderboard entry as the server lists it.
 */
public class WBGCUser {

	private String name;
	/**
	 * Score and rank are text, so ordering or comparing them needs parsing first.
	 */
	private String score;
	private String rank;
	private String facebookId;
	private boolean localUser;

	public WBGCUser(String name, String score, String rank, String facebookId, boolean localUser) {
		this.name = name;
		this.score = score;
		this.rank = rank;
		this.facebookId = facebookId;
		this.localUser = localUser;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public String getRank() {
		return rank;
	}

	public boolean isLocalUser() {
		return localUser;
	}
}
