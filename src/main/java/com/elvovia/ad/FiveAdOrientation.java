/*
 * Converts orientation codes into enum values and sets. The single-value get methods accept
 * "p"/"P"/"1" or "l"/"L"/"2" (and ints 1, 2) and return null otherwise, so they never yield
 * PORTRAIT_AND_LANDSCAPE. getSet also accepts "pl", "lp" or "3" for both.
 */
package com.elvovia.ad;

import java.util.EnumSet;

public enum FiveAdOrientation {
	PORTRAIT, LANDSCAPE, PORTRAIT_AND_LANDSCAPE;
	static FiveAdOrientation get(String orientation) {
		if (orientation == null) {
			return null;
		} else if (orientation.toLowerCase().equals("p") || orientation.equals("1")) {
			return PORTRAIT;
		} else if (orientation.toLowerCase().equals("l") || orientation.equals("2")) {
			return LANDSCAPE;
		} else {
			return null;
		}
	}
	
	static FiveAdOrientation get(int orientation) {
		switch (orientation) {
		case 1:
			return PORTRAIT;
		case 2:
			return LANDSCAPE;
		default:
			return null;
		}
	}
	
	@Override
	public String toString() {
		switch (this) {
		case PORTRAIT:
			return "portrait";
		case LANDSCAPE:
			return "landscape";
		// PORTRAIT_AND_LANDSCAPE has no string form and gives null.
		default:
			return null;
		}
	}
	public EnumSet<FiveAdOrientation> toSet() {
		switch (this) {
		case PORTRAIT:
			return EnumSet.of(PORTRAIT);
		case LANDSCAPE:
			return EnumSet.of(LANDSCAPE);
		case PORTRAIT_AND_LANDSCAPE:
			return EnumSet.of(PORTRAIT, LANDSCAPE);
		default:
			return EnumSet.noneOf(FiveAdOrientation.class);
		}
	}
	static EnumSet<FiveAdOrientation> getSet(String orientation) {
		// A null input gives an empty set, while an unrecognised string gives null, so callers can
		// tell a missing value from a bad one.
		if (orientation == null) {
			return EnumSet.noneOf(FiveAdOrientation.class);
		} else if (orientation.toLowerCase().equals("p") || orientation.equals("1")) {
			return EnumSet.of(PORTRAIT);
		} else if (orientation.toLowerCase().equals("l") || orientation.equals("2")) {
			return EnumSet.of(LANDSCAPE);
		} else if (orientation.toLowerCase().equals("pl") || orientation.toLowerCase().equals("lp") || orientation.equals("3")) {
			return EnumSet.of(PORTRAIT, LANDSCAPE);
		} else {
			return null;
		}
	}
}
