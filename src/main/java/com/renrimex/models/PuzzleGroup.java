package com.renrimex.models;

import java.util.ArrayList;

public class PuzzleGroup {

	public ArrayList<Piece> group = new ArrayList<Piece>();
	public int serial;

	public PuzzleGroup(int serial) {
		this.serial = serial;
	}

	public int getSerial() {
		return serial;
	}

	public boolean sameGroup(Piece a, Piece b) {
		return a.getGroup().serial == b.getGroup().serial;
	}

	// moves every piece of the group by (-dx, -dy)
	public void translate(int dx, int dy) {
		for (Piece p : group) {
			p.x -= dx;
			p.y -= dy;
		}
	}

	// takes over every piece of other
	void add(PuzzleGroup other) {
		for (Piece p : other.group) {
			p.group = this;
			group.add(p);
		}
	}
}
