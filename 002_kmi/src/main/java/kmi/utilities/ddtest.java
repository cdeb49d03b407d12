/*
 * Prints tables that exercise DoubleDouble on the whole numbers 1 to 12: sums, products, squares,
 * square roots, gt comparisons, log and log10. Each line shows the inputs and the result, tab
 * separated, for checking by eye.
 */
package kmi.utilities;

import kmi.tools.DoubleDouble;

public class ddtest {
	public static void main (String args[]) {
		new ddtest(args);
	}
	
	/**
	 * Runs every table in turn; args is not read.
	 */
	public ddtest (String args[]) {
		System.out.println("DoubleDouble test v1.0");
		
		System.out.println("Add:");
		// Pair tables cover all 144 ordered pairs, with k in the outer loop, so each pair appears
		// in both orders.
		for (double k = 1f; k <= 12f; k++)
			for (double n = 1f; n <= 12f; n++) {
				DoubleDouble d1 = new DoubleDouble(k);
				DoubleDouble d2 = new DoubleDouble(n);
				System.out.println(""+d1.toString()+"\t"+d2.toString()+"\t"+d1.add(d2).toString());
			}

		System.out.println("Mul:");
		for (double k = 1f; k <= 12f; k++)
			for (double n = 1f; n <= 12f; n++) {
				DoubleDouble d1 = new DoubleDouble(k);
				DoubleDouble d2 = new DoubleDouble(n);
				System.out.println(""+d1.toString()+"\t"+d2.toString()+"\t"+d1.mul(d2).toString());
			}
		
		System.out.println("Sqr:");
		// Single-value tables print 12 lines, one for each k.
		for (double k = 1f; k <= 12f; k++) {
			DoubleDouble d = new DoubleDouble(k);
			System.out.println(""+d.toString()+"\t"+d.sqr().toString());
		}
 
 		System.out.println("Sqrt:");
		for (double k = 1f; k <= 12f; k++) {
			DoubleDouble d = new DoubleDouble(k);
			System.out.println(""+d.toString()+"\t"+d.sqrt().toString());
		}
						
		System.out.println("Comparison:");
		// Prints whatever d1.gt(d2) returns for each of the 144 pairs.
		for (double k = 1f; k <= 12f; k++)
			for (double n = 1f; n <= 12f; n++) {
				DoubleDouble d1 = new DoubleDouble(k);
				DoubleDouble d2 = new DoubleDouble(n);
				System.out.println(""+d1.toString()+"\t"+d2.toString()+"\t"+d1.gt(d2));
			}

		System.out.println("Log:");
		for (double k = 1f; k <= 12f; k++) {
			DoubleDouble d = new DoubleDouble(k);
			System.out.println(""+d.toString()+"\t"+d.log().toString());
		}
		
		System.out.println("Log10:");
		for (double k = 1f; k <= 12f; k++) {
			DoubleDouble d = new DoubleDouble(k);
			System.out.println(""+d.toString()+"\t"+d.log10().toString());
		}
	}
}
