/*
 * Prints a correlation coefficient for two fixed 20-value samples, showing each running sum as it
 * goes. It then runs a 32-bit linear congruential generator and prints the top 16 bits of each
 * state until the starting value 0x8000 comes back.
 */
package kmi.utilities;

import kmi.tools.Misc;

public class btest
{
	public btest(String[] args)
	{
		float den1=0, num=0, den2=0, coef;
		for (int i=0;i<20;++i)
		{
			float valA = (float)ValsA[i];
			float valB = (float)ValsB[i];
			den1 += valA * valA;
			System.out.println(new StringBuffer().append("den1: ").append(den1).toString());
			num += valA * valB;
			System.out.println(new StringBuffer().append("num: ").append(num).toString());
			den2 += valB * valB;
			System.out.println(new StringBuffer().append("den2: ").append(den2).toString());
		}
		// No means are subtracted, so coef is sum(a*b)/sqrt(sum(a*a)*sum(b*b)), the cosine of the
		// two vectors, computed in float.
		coef = num/(float)Math.sqrt(den1*den2);
		System.out.println(new StringBuffer().append("den1: ").append(den1).append(", num: ").append(num).append(", den2: ").append(den2).toString());
		System.out.println(new StringBuffer().append("Corr: ").append(coef).toString());
		
		// Linear congruential generator, run until the 0x8000 start value repeats
		int M = 1664525;
		int A = 1013904223;
		int Y = 0xFFFFFFFF;
		int X = 0x8000;
		int j = 0;
		do
		{
			System.out.println(new StringBuffer().append("").append(j).append(": ").append(Misc.toHex(X, 4)).toString());
			++j;
			// Overflow wraps modulo 2^32, and here M is the multiplier and A the increment. From Y
			// = -1 the first step gives 1012239698, whose top 16 bits are 0x3C55.
			Y = Y * M + A;
			// Shift binds tighter than &, so X is (Y >> 16) & 0xFFFF: the upper half of Y with the
			// sign extension masked off.
			X = Y >> 16 & 0xFFFF;
		}
		while (X != 0x8000);
		System.out.println(new StringBuffer().append("").append(j).append(": ").append(Misc.toHex(X, 4)).toString());
	}
	
	double[] ValsA = { 0.06268, -0.97471, -0.64651, 0.71582, 0.06578, 1.13788, -0.27617,
  			1.92962, 0.46237, -0.95598, -0.50076, 0.49933, 0.14380, 1.11958,
  			0.29102, 0.13263, -0.58795, -1.12146, -1.39336, 0.30706 };
  	double[] ValsB = { -1.83723, 0.70813, -1.74584, -1.96431, 1.68209, -0.40271, -1.90228,
  			0.78577, -0.27168, -0.64153, 0.30445, -1.58305, -1.24796, 0.59926,
  			-1.32618, 0.78616, 0.39732, -0.58624, -1.71619, -0.448677 };
  	
	public static void main(String[] args)
	{
		new btest(args);
	}
}
