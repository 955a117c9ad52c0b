/*
 * Subtracts doubles through their shortest decimal strings, so 0.3 minus 0.1 gives 0.2 rather than
 * 0.19999999999999998.
 */
package com.ixmenia.utils;

import java.math.BigDecimal;

public class PrecisionMath {

	public static double subtract(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}

}
