/*
 * Eight fixed ad sizes, numbered 1 to 8 in declaration order by get and toInt, with width and
 * height read back from each constant's name.
 */
package com.elvovia.ad;

public enum FiveAdSize {
	W320_H180, W640_H360, W300_H250, W600_H500, W180_H320, W360_H640, W250_H300, W500_H600;
	
	static FiveAdSize get(int size) {
		switch (size) {
		case 1:
			return W320_H180;
		case 2:
			return W640_H360;
		case 3:
			return W300_H250;
		case 4:
			return W600_H500;
		case 5:
			return W180_H320;
		case 6:
			return W360_H640;
		case 7:
			return W250_H300;
		case 8:
			return W500_H600;
		default:
			return null;
		}
	}
	
	int toInt() {
		switch (this) {
		case W320_H180:
			return 1;
		case W640_H360:
			return 2;
		case W300_H250:
			return 3;
		case W600_H500:
			return 4;
		case W180_H320:
			return 5;
		case W360_H640:
			return 6;
		case W250_H300:
			return 7;
		case W500_H600:
			return 8;
		default:
			return -1;
		}
	}
	
	int getWidth() {
		try {
			// For W320_H180 the split gives "W320", substring(1) gives "320", so 320; any parse
			// failure gives -1.
			return Integer.parseInt(this.toString().split("_")[0].substring(1));
		} catch (Throwable e) {
			// just ignore.
		}
		return -1;
	}

	int getHeight() {
		try {
			return Integer.parseInt(this.toString().split("_")[1].substring(1));
		} catch (Throwable e) {
			// just ignore.
		}
		return -1;
	}
	
	/**
	 * Order matters: (W320_H180, W640_H360) is true but (W640_H360, W320_H180) is false, and only
	 * these four pairs qualify.
	 */
	static boolean isDoubleSize(FiveAdSize smaller, FiveAdSize larger) {
		return ((smaller == W320_H180 && larger == W640_H360)
				|| (smaller == W300_H250 && larger == W600_H500)
			    || (smaller == W180_H320 && larger == W360_H640)
				|| (smaller == W250_H300 && larger == W500_H600));
	}
}
