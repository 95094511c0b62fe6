/*
 * Defines fixed integer data and no behavior: scalar int fields with small non-negative values,
 * and int arrays of much larger values. The scalar fields are constant variables, so the compiler
 * copies each value into every class that reads it. A change here reaches a caller only after that
 * caller is recompiled, and reading a scalar never starts initialization of this class. The arrays
 * are built once, when the class is first initialized, for example by the first read of any array
 * field, and all readers share those same array objects. Many scalar fields hold the same value,
 * so a value alone does not identify a field.
 */
package app.res;

/**
 * Declared abstract, so new ResourceIds() does not compile; every member is static and is read as
 * ResourceIds.name without an instance.
 */
public abstract class ResourceIds {
	/**
	 * 0x0000000a is decimal 10. Every hex literal is padded to eight digits, the width of a 32-bit
	 * int, yet the largest scalar value in the class is 0x4a = 74. The fields named by a single
	 * capital letter step by one from resA = 10 up to resR = 0x1b = 27.
	 */
	public static final int resA = 0x0000000a;
	/**
	 * The capital-letter fields ending in 0 begin at 1 here, but resB0 is 3, so no field in that
	 * run holds 2. From resB0 the run steps by one to resZ0 = 0x1b = 27.
	 */
	public static final int resA0 = 0x00000001;
	/**
	 * resA2 is 0x0b = 11, the same value as resB below. Because both are compile-time constants
	 * with equal values, a switch that uses both as case labels fails to compile with a duplicate
	 * label error.
	 */
	public static final int resA2 = 0x0000000b;
	public static final int resA3 = 0x00000008;
	/**
	 * Zero is the most shared value: resA5, resD1, resE3, resE4, resE5, resE7 and many fields
	 * further down all hold 0. Code comparing an int against these names cannot tell which of them
	 * was meant.
	 */
	public static final int resA5 = 0x00000000;
	/**
	 * 0x12 is 18. It opens the run of fields ending in 6 that rises by one per letter through
	 * resZ6 = 0x2b = 43, so the 26 letters cover 18 + 25 = 43.
	 */
	public static final int resA6 = 0x00000012;
	/**
	 * 0x48 is 72. Together with resB7 = 73 and resC7 = 74, these follow directly after resLcZ7 =
	 * 71 in value, so the capital-letter fields ending in 7 continue the lowercase run rather than
	 * starting their own.
	 */
	public static final int resA7 = 0x00000048;
	public static final int resB = 0x0000000b;
	public static final int resB0 = 0x00000003;
	public static final int resB2 = 0x0000000c;
	public static final int resB3 = 0x00000009;
	public static final int resB6 = 0x00000013;
	public static final int resB7 = 0x00000049;
	public static final int resC = 0x0000000c;
	public static final int resC0 = 0x00000004;
	public static final int resC2 = 0x0000000d;
	public static final int resC6 = 0x00000014;
	public static final int resC7 = 0x0000004a;
	public static final int resD = 0x0000000d;
	public static final int resD0 = 0x00000005;
	/**
	 * The fields ending in 1 restart at 0 several times (resD1, resH1, resL1, resV1). They are not
	 * a single increasing sequence, so sorting fields by name does not sort them by value.
	 */
	public static final int resD1 = 0x00000000;
	public static final int resD2 = 0x0000000e;
	public static final int resD6 = 0x00000015;
	public static final int resE = 0x0000000e;
	public static final int resE0 = 0x00000006;
	public static final int resE1 = 0x00000001;
	public static final int resE2 = 0x0000000f;
	public static final int resE3 = 0x00000000;
	public static final int resE4 = 0x00000000;
	public static final int resE5 = 0x00000000;
	public static final int resE6 = 0x00000016;
	/**
	 * resE7, resF7 and resG7 hold 0, 1 and 2, far below resA7 = 72. Fields that share a suffix
	 * digit can therefore lie in separate value ranges.
	 */
	public static final int resE7 = 0x00000000;
	public static final int resF = 0x0000000f;
	public static final int resF0 = 0x00000007;
	public static final int resF2 = 0x00000010;
	public static final int resF3 = 0x00000001;
	public static final int resF5 = 0x00000001;
	public static final int resF6 = 0x00000017;
	public static final int resF7 = 0x00000001;
	public static final int resG = 0x00000010;
	public static final int resG0 = 0x00000008;
	public static final int resG2 = 0x00000011;
	public static final int resG3 = 0x00000002;
	public static final int resG5 = 0x00000002;
	public static final int resG6 = 0x00000018;
	public static final int resG7 = 0x00000002;
	public static final int resH = 0x00000011;
	public static final int resH0 = 0x00000009;
	public static final int resH1 = 0x00000000;
	public static final int resH2 = 0x00000012;
	public static final int resH3 = 0x00000003;
	public static final int resH5 = 0x00000003;
	public static final int resH6 = 0x00000019;
	public static final int resI = 0x00000012;
	public static final int resI0 = 0x0000000a;
	public static final int resI2 = 0x00000013;
	public static final int resI3 = 0x00000004;
	public static final int resI4 = 0x00000000;
	public static final int resI5 = 0x00000004;
	public static final int resI6 = 0x0000001a;
	public static final int resJ = 0x00000013;
	public static final int resJ0 = 0x0000000b;
	public static final int resJ2 = 0x00000014;
	/**
	 * resI3 is 4 and resJ3 is 6, so no field in this run holds 5. Values from resJ3 onward are one
	 * higher than a gapless count would give, for example resO3 = 0x0b = 11.
	 */
	public static final int resJ3 = 0x00000006;
	public static final int resJ5 = 0x00000005;
	public static final int resJ6 = 0x0000001b;
	public static final int resK = 0x00000014;
	public static final int resK0 = 0x0000000c;
	public static final int resK2 = 0x00000015;
	public static final int resK3 = 0x00000007;
	public static final int resK5 = 0x00000006;
	public static final int resK6 = 0x0000001c;
	public static final int resL = 0x00000015;
	public static final int resL0 = 0x0000000d;
	public static final int resL1 = 0x00000000;
	public static final int resL2 = 0x00000016;
	public static final int resL3 = 0x00000008;
	public static final int resL5 = 0x00000007;
	public static final int resL6 = 0x0000001d;
	public static final int resM = 0x00000016;
	public static final int resM0 = 0x0000000e;
	public static final int resM1 = 0x00000001;
	public static final int resM2 = 0x00000017;
	public static final int resM3 = 0x00000009;
	public static final int resM4 = 0x00000000;
	public static final int resM5 = 0x00000008;
	public static final int resM6 = 0x0000001e;
	public static final int resN = 0x00000017;
	public static final int resN0 = 0x0000000f;
	public static final int resN1 = 0x00000002;
	/**
	 * resM2 is 0x17 = 23 and resN2 is 0x19 = 25, so 24 is skipped. resO2 and resP2 continue from
	 * there at 26 and 27.
	 */
	public static final int resN2 = 0x00000019;
	public static final int resN3 = 0x0000000a;
	public static final int resN4 = 0x00000001;
	public static final int resN5 = 0x00000009;
	public static final int resN6 = 0x0000001f;
	public static final int resO = 0x00000018;
	public static final int resO0 = 0x00000010;
	public static final int resO1 = 0x00000003;
	public static final int resO2 = 0x0000001a;
	public static final int resO3 = 0x0000000b;
	public static final int resO4 = 0x00000002;
	public static final int resO5 = 0x0000000a;
	public static final int resO6 = 0x00000020;
	public static final int resP = 0x00000019;
	public static final int resP0 = 0x00000011;
	public static final int resP1 = 0x00000004;
	public static final int resP2 = 0x0000001b;
	public static final int resP4 = 0x00000003;
	public static final int resP5 = 0x0000000b;
	public static final int resP6 = 0x00000021;
	public static final int resQ = 0x0000001a;
	public static final int resQ0 = 0x00000012;
	public static final int resQ1 = 0x00000005;
	public static final int resQ4 = 0x00000004;
	public static final int resQ5 = 0x0000000c;
	public static final int resQ6 = 0x00000022;
	public static final int resR = 0x0000001b;
	public static final int resR0 = 0x00000013;
	public static final int resR1 = 0x00000006;
	/**
	 * resR2 drops back to 0 and starts a new run that climbs by one to resY2 = 7. Two fields
	 * ending in 2 can hold the same number, for example resR2 and resLcH2 are both 0.
	 */
	public static final int resR2 = 0x00000000;
	public static final int resR3 = 0x00000000;
	public static final int resR4 = 0x00000005;
	public static final int resR5 = 0x0000000d;
	public static final int resR6 = 0x00000023;
	public static final int resS0 = 0x00000014;
	public static final int resS1 = 0x00000007;
	public static final int resS2 = 0x00000001;
	public static final int resS3 = 0x00000001;
	public static final int resS4 = 0x00000006;
	public static final int resS5 = 0x0000000e;
	public static final int resS6 = 0x00000024;
	public static final int resT0 = 0x00000015;
	public static final int resT1 = 0x00000008;
	public static final int resT2 = 0x00000002;
	public static final int resT3 = 0x00000002;
	public static final int resT4 = 0x00000007;
	public static final int resT5 = 0x0000000f;
	public static final int resT6 = 0x00000025;
	public static final int resU0 = 0x00000016;
	public static final int resU2 = 0x00000003;
	public static final int resU3 = 0x00000003;
	public static final int resU4 = 0x00000008;
	public static final int resU5 = 0x00000010;
	public static final int resU6 = 0x00000026;
	public static final int resV0 = 0x00000017;
	public static final int resV1 = 0x00000000;
	public static final int resV2 = 0x00000004;
	public static final int resV4 = 0x00000009;
	public static final int resV5 = 0x00000011;
	public static final int resV6 = 0x00000027;
	/**
	 * resW through resZ hold 0 to 3 and stand apart from resA = 10. The values 4 to 9 appear in no
	 * single-capital-letter field.
	 */
	public static final int resW = 0x00000000;
	public static final int resW0 = 0x00000018;
	public static final int resW1 = 0x00000001;
	public static final int resW2 = 0x00000005;
	public static final int resW3 = 0x00000000;
	public static final int resW5 = 0x00000012;
	public static final int resW6 = 0x00000028;
	public static final int resX = 0x00000001;
	public static final int resX0 = 0x00000019;
	public static final int resX1 = 0x00000002;
	public static final int resX2 = 0x00000006;
	public static final int resX3 = 0x00000001;
	public static final int resX4 = 0x00000000;
	public static final int resX5 = 0x00000013;
	public static final int resX6 = 0x00000029;
	public static final int resY = 0x00000002;
	public static final int resY0 = 0x0000001a;
	public static final int resY2 = 0x00000007;
	public static final int resY3 = 0x00000002;
	public static final int resY4 = 0x00000001;
	public static final int resY5 = 0x00000014;
	public static final int resY6 = 0x0000002a;
	public static final int resZ = 0x00000003;
	public static final int resZ0 = 0x0000001b;
	public static final int resZ4 = 0x00000002;
	public static final int resZ5 = 0x00000015;
	public static final int resZ6 = 0x0000002b;
	/**
	 * The lowercase fields ending in 0 begin at 4 here and step by one, for example resLcE0 = 8.
	 * The run holds 0x18 = 24 at resLcU0 and then jumps to 0x1a = 26 at resLcV0, leaving 25 out of
	 * this run.
	 */
	public static final int resLcA0 = 0x00000004;
	/**
	 * 0x1c is 28. The lowercase fields ending in 1 rise from here by one to resLcL1 = 0x27 = 39.
	 * They then skip to resLcM1 = 0x29 = 41, so 40 is held by no field of this run, although resW6
	 * holds 40.
	 */
	public static final int resLcA1 = 0x0000001c;
	public static final int resLcA3 = 0x00000000;
	public static final int resLcA4 = 0x00000000;
	public static final int resLcA5 = 0x00000003;
	public static final int resLcA6 = 0x00000016;
	/**
	 * 0x2c is 44, the start of the lowercase run ending in 7. It climbs by one to resLcS7 = 0x3e =
	 * 62, skips 63 and 64, and ends at resLcZ7 = 71.
	 */
	public static final int resLcA7 = 0x0000002c;
	public static final int resLcB = 0x00000000;
	public static final int resLcB0 = 0x00000005;
	public static final int resLcB1 = 0x0000001d;
	public static final int resLcB3 = 0x00000001;
	public static final int resLcB4 = 0x00000001;
	public static final int resLcB5 = 0x00000004;
	public static final int resLcB6 = 0x00000017;
	public static final int resLcB7 = 0x0000002d;
	public static final int resLcC = 0x00000001;
	public static final int resLcC0 = 0x00000006;
	public static final int resLcC1 = 0x0000001e;
	public static final int resLcC5 = 0x00000005;
	public static final int resLcC6 = 0x00000018;
	public static final int resLcC7 = 0x0000002e;
	public static final int resLcD = 0x00000002;
	public static final int resLcD0 = 0x00000007;
	public static final int resLcD1 = 0x0000001f;
	public static final int resLcD3 = 0x00000000;
	public static final int resLcD4 = 0x00000000;
	public static final int resLcD5 = 0x00000006;
	public static final int resLcD6 = 0x00000019;
	public static final int resLcD7 = 0x0000002f;
	public static final int resLcE = 0x00000003;
	public static final int resLcE0 = 0x00000008;
	public static final int resLcE1 = 0x00000020;
	public static final int resLcE3 = 0x00000002;
	public static final int resLcE4 = 0x00000001;
	/**
	 * resLcD5 is 6 and resLcE5 is 9, so 7 and 8 are missing from this run. resLcF5 then follows at
	 * 0x0a = 10.
	 */
	public static final int resLcE5 = 0x00000009;
	public static final int resLcE6 = 0x0000001a;
	public static final int resLcE7 = 0x00000030;
	public static final int resLcF = 0x00000004;
	public static final int resLcF0 = 0x00000009;
	public static final int resLcF1 = 0x00000021;
	/**
	 * resLcE3 is 2 and this field is 4, skipping 3. resLcG3 below then jumps again to 7.
	 */
	public static final int resLcF3 = 0x00000004;
	public static final int resLcF5 = 0x0000000a;
	public static final int resLcF7 = 0x00000031;
	public static final int resLcG = 0x00000005;
	public static final int resLcG0 = 0x0000000a;
	public static final int resLcG1 = 0x00000022;
	public static final int resLcG3 = 0x00000007;
	/**
	 * resLcG6 holds 0 while resLcE6 above holds 0x1a = 26. The lowercase fields ending in 6
	 * therefore form two ranges: 22 to 26 for A through E, and 0 upward from G.
	 */
	public static final int resLcG6 = 0x00000000;
	public static final int resLcG7 = 0x00000032;
	public static final int resLcH = 0x00000006;
	public static final int resLcH0 = 0x0000000b;
	public static final int resLcH1 = 0x00000023;
	public static final int resLcH2 = 0x00000000;
	public static final int resLcH4 = 0x00000000;
	public static final int resLcH5 = 0x00000002;
	public static final int resLcH7 = 0x00000033;
	public static final int resLcI = 0x00000007;
	public static final int resLcI0 = 0x0000000c;
	public static final int resLcI1 = 0x00000024;
	public static final int resLcI2 = 0x00000001;
	public static final int resLcI3 = 0x00000001;
	public static final int resLcI4 = 0x00000001;
	public static final int resLcI5 = 0x00000003;
	public static final int resLcI6 = 0x00000000;
	public static final int resLcI7 = 0x00000034;
	public static final int resLcJ = 0x00000008;
	public static final int resLcJ0 = 0x0000000d;
	public static final int resLcJ1 = 0x00000025;
	public static final int resLcJ2 = 0x00000002;
	public static final int resLcJ3 = 0x00000002;
	public static final int resLcJ4 = 0x00000002;
	public static final int resLcJ5 = 0x00000004;
	public static final int resLcJ6 = 0x00000001;
	public static final int resLcJ7 = 0x00000035;
	public static final int resLcK0 = 0x0000000e;
	public static final int resLcK1 = 0x00000026;
	public static final int resLcK2 = 0x00000003;
	public static final int resLcK3 = 0x00000003;
	public static final int resLcK4 = 0x00000003;
	public static final int resLcK5 = 0x00000005;
	public static final int resLcK6 = 0x00000002;
	public static final int resLcK7 = 0x00000036;
	public static final int resLcL0 = 0x0000000f;
	public static final int resLcL1 = 0x00000027;
	public static final int resLcL2 = 0x00000004;
	public static final int resLcL3 = 0x00000004;
	public static final int resLcL4 = 0x00000004;
	public static final int resLcL5 = 0x00000006;
	public static final int resLcL6 = 0x00000003;
	public static final int resLcL7 = 0x00000037;
	public static final int resLcM = 0x00000000;
	public static final int resLcM0 = 0x00000010;
	/**
	 * 0x29 is 41. This is the jump noted at resLcA1; resLcN1 and resLcO1 follow at 42 and 43.
	 */
	public static final int resLcM1 = 0x00000029;
	public static final int resLcM2 = 0x00000005;
	public static final int resLcM3 = 0x00000005;
	public static final int resLcM6 = 0x00000004;
	public static final int resLcM7 = 0x00000038;
	public static final int resLcN = 0x00000001;
	public static final int resLcN0 = 0x00000011;
	public static final int resLcN1 = 0x0000002a;
	public static final int resLcN2 = 0x00000006;
	public static final int resLcN3 = 0x00000007;
	public static final int resLcN4 = 0x00000000;
	public static final int resLcN6 = 0x00000005;
	public static final int resLcN7 = 0x00000039;
	public static final int resLcO = 0x00000002;
	public static final int resLcO0 = 0x00000012;
	public static final int resLcO1 = 0x0000002b;
	public static final int resLcO3 = 0x00000008;
	public static final int resLcO4 = 0x00000001;
	public static final int resLcO6 = 0x00000006;
	public static final int resLcO7 = 0x0000003a;
	public static final int resLcP0 = 0x00000013;
	public static final int resLcP2 = 0x00000000;
	public static final int resLcP3 = 0x00000009;
	public static final int resLcP4 = 0x00000002;
	public static final int resLcP5 = 0x00000000;
	public static final int resLcP6 = 0x00000007;
	public static final int resLcP7 = 0x0000003b;
	/**
	 * resLcQ through resLcZ hold 0 to 9 in letter order, and resLcM to resLcO hold 0 to 2. The
	 * bare lowercase names therefore reuse the same small numbers more than once.
	 */
	public static final int resLcQ = 0x00000000;
	public static final int resLcQ0 = 0x00000014;
	public static final int resLcQ2 = 0x00000001;
	public static final int resLcQ3 = 0x0000000a;
	public static final int resLcQ5 = 0x00000001;
	public static final int resLcQ6 = 0x00000008;
	public static final int resLcQ7 = 0x0000003c;
	public static final int resLcR = 0x00000001;
	public static final int resLcR0 = 0x00000015;
	public static final int resLcR2 = 0x00000002;
	public static final int resLcR5 = 0x00000002;
	public static final int resLcR6 = 0x00000009;
	public static final int resLcR7 = 0x0000003d;
	public static final int resLcS = 0x00000002;
	public static final int resLcS0 = 0x00000016;
	public static final int resLcS1 = 0x00000000;
	public static final int resLcS2 = 0x00000003;
	public static final int resLcS3 = 0x00000000;
	public static final int resLcS4 = 0x00000000;
	public static final int resLcS5 = 0x00000003;
	public static final int resLcS6 = 0x0000000a;
	public static final int resLcS7 = 0x0000003e;
	public static final int resLcT = 0x00000003;
	public static final int resLcT0 = 0x00000017;
	public static final int resLcT1 = 0x00000001;
	public static final int resLcT2 = 0x00000004;
	public static final int resLcT3 = 0x00000001;
	public static final int resLcT4 = 0x00000001;
	public static final int resLcT5 = 0x00000004;
	public static final int resLcT6 = 0x0000000b;
	/**
	 * 0x41 is 65, after resLcS7 = 0x3e = 62. As a result, resLcT7 through resLcZ7 are each two
	 * higher than a gapless run from resLcA7 = 44 would give: 65 rather than 63.
	 */
	public static final int resLcT7 = 0x00000041;
	public static final int resLcU = 0x00000004;
	public static final int resLcU0 = 0x00000018;
	public static final int resLcU2 = 0x00000005;
	public static final int resLcU3 = 0x00000002;
	public static final int resLcU4 = 0x00000002;
	public static final int resLcU5 = 0x00000005;
	public static final int resLcU6 = 0x0000000c;
	public static final int resLcU7 = 0x00000042;
	public static final int resLcV = 0x00000005;
	/**
	 * 0x1a is 26; resLcU0 above is 0x18 = 24. This is the gap noted at resLcA0.
	 */
	public static final int resLcV0 = 0x0000001a;
	public static final int resLcV1 = 0x00000000;
	public static final int resLcV2 = 0x00000006;
	public static final int resLcV3 = 0x00000003;
	/**
	 * resLcU4 is 2 and resLcV4 is 5, so 3 and 4 are skipped in this run. resLcW4 continues at 6.
	 */
	public static final int resLcV4 = 0x00000005;
	public static final int resLcV5 = 0x00000006;
	public static final int resLcV6 = 0x0000000d;
	public static final int resLcV7 = 0x00000043;
	public static final int resLcW = 0x00000006;
	public static final int resLcW1 = 0x00000001;
	public static final int resLcW2 = 0x00000007;
	public static final int resLcW3 = 0x00000004;
	public static final int resLcW4 = 0x00000006;
	public static final int resLcW5 = 0x00000007;
	public static final int resLcW6 = 0x0000000e;
	public static final int resLcW7 = 0x00000044;
	public static final int resLcX = 0x00000007;
	public static final int resLcX0 = 0x00000000;
	public static final int resLcX1 = 0x00000002;
	public static final int resLcX2 = 0x00000008;
	public static final int resLcX3 = 0x00000005;
	public static final int resLcX5 = 0x00000008;
	public static final int resLcX6 = 0x0000000f;
	public static final int resLcX7 = 0x00000045;
	public static final int resLcY = 0x00000008;
	public static final int resLcY2 = 0x00000009;
	public static final int resLcY3 = 0x00000006;
	public static final int resLcY5 = 0x00000009;
	public static final int resLcY6 = 0x00000010;
	public static final int resLcY7 = 0x00000046;
	/**
	 * 0x09 is the top of the run from resLcQ = 0 in steps of one across ten letters.
	 */
	public static final int resLcZ = 0x00000009;
	public static final int resLcZ0 = 0x00000000;
	public static final int resLcZ2 = 0x0000000a;
	public static final int resLcZ3 = 0x00000007;
	public static final int resLcZ6 = 0x00000011;
	/**
	 * 0x47 is 71, exactly one below resA7 = 72. The lowercase and uppercase fields ending in 7
	 * join into one gap-free range from 65 to 74.
	 */
	public static final int resLcZ7 = 0x00000047;

	// Attribute id arrays
	public static final int[] resLcA = {
			16842964, 16843919, 16844096, 2130969083, 2130969113, 2130969424, 2130969425, 2130969426,
			2130969906};
	/**
	 * Every array initializer in this class creates its own array when the class is initialized.
	 * final fixes only the field reference, not the elements, and every reader gets the same
	 * object, so a value written into an element is seen by all code that reads this field. This
	 * array has 4 elements.
	 */
	public static final int[] resLcK = {
			2130969896, 2130969897, 2130969901, 2130969902};
	public static final int[] resLcL = {
			2130969420, 2130969421, 2130969422};
	/**
	 * 28 elements. Like every array in this class, its elements are in strictly ascending order
	 * with no repeats. That order is what lets java.util.Arrays.binarySearch find a value, and an
	 * element inserted out of order would make such a search return wrong results.
	 */
	public static final int[] resLcP = {
			2130968640, 2130968652, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667,
			2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
			2130968677, 2130968678, 2130968679, 2130969264, 2130969265, 2130969346, 2130969532, 2130969536,
			2130969639, 2130969641, 2130970147, 2130970148};
	/**
	 * 18 elements. Each array that holds values near 16842000 lists them before its values near
	 * 2130968000, a direct result of the ascending order.
	 */
	public static final int[] resS = {
			16843065, 2130969249, 2130969288, 2130969291, 2130969296, 2130969547, 2130969827, 2130969829,
			2130970109, 2130970112, 2130970129, 2130970157, 2130970158, 2130970159, 2130970165, 2130970167,
			2130970168, 2130970169};
	/**
	 * 17 elements, none of them below 2130968620. Its third value, 2130969083, appears in several
	 * other arrays, so these arrays can overlap in content.
	 */
	public static final int[] resT = {
			2130968620, 2130968660, 2130969083, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151,
			2130969152, 2130969153, 2130969253, 2130969542, 2130969632, 2130969658, 2130969660, 2130969661,
			2130969723};
	public static final int[] resU = {
			16843072, 2130968900, 2130969309, 2130969803, 2130969814};
	/**
	 * 27 elements; the first three are the low values 16843039, 16843040 and 16843840.
	 */
	public static final int[] resV = {
			16843039, 16843040, 16843840, 2130968660, 2130968684, 2130968687, 2130968688, 2130968689,
			2130968690, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696, 2130968697, 2130968698,
			2130969226, 2130969465, 2130969466, 2130969467, 2130969658, 2130969660, 2130969661, 2130969665,
			2130969803, 2130969814, 2130969826};
	public static final int[] resLcW0 = {
			2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755,
			2130968756, 2130968757, 2130968758};
	/**
	 * 44 elements, so valid indices run from 0 to 43, and reading index 44 throws
	 * ArrayIndexOutOfBoundsException. The first 8 values are the low ones.
	 */
	public static final int[] resLcY0 = {
			16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 16844144, 2130968768,
			2130968769, 2130968773, 2130968774, 2130968777, 2130968778, 2130968779, 2130968781, 2130968782,
			2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968792, 2130968793, 2130968794,
			2130968796, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817,
			2130969101, 2130969219, 2130969250, 2130969268, 2130969273, 2130969725, 2130969803, 2130969814,
			2130969832, 2130970027, 2130970042};
	/**
	 * 7 elements. They are ascending, though not contiguous: the values jump from 2130968790 to
	 * 2130969796.
	 */
	public static final int[] resLcP1 = {
			2130968767, 2130968788, 2130968789, 2130968790, 2130969796, 2130969844, 2130969845};
	public static final int[] resLcQ1 = {
			2130969287, 2130969290, 2130969292, 2130969294, 2130969295};
	public static final int[] resLcR1 = {
			2130968807, 2130968810};
	public static final int[] resLcU1 = {
			2130968808, 2130969501, 2130969797};
	/**
	 * 33 elements, beginning with the six consecutive values 2130968823 to 2130968828.
	 */
	public static final int[] resLcY1 = {
			2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968942, 2130969124,
			2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
			2130969133, 2130969134, 2130969146, 2130969221, 2130969535, 2130969781, 2130969783, 2130969907,
			2130969918, 2130969920, 2130970077, 2130970079, 2130970080, 2130970087, 2130970088, 2130970091,
			2130970094};
	public static final int[] resLcZ1 = {
			2130969356, 2130969357};
	/**
	 * 3 elements. All three also appear in resV, in the same relative order.
	 */
	public static final int[] resA1 = {
			2130968660, 2130969658, 2130969665};
	public static final int[] resB1 = {
			2130968822, 2130969083, 2130969136, 2130969137, 2130969250, 2130969832, 2130969836};
	public static final int[] resC1 = {
			2130968685, 2130968686};
	/**
	 * 17 elements; only the first, 16842766, is in the low range.
	 */
	public static final int[] resF1 = {
			16842766, 2130968660, 2130968661, 2130968702, 2130969083, 2130969101, 2130969154, 2130969155,
			2130969250, 2130969266, 2130969534, 2130969696, 2130969725, 2130969803, 2130969814, 2130969832,
			2130970143};
	/**
	 * A single element, equal to the first element of resC1. Index 0 is the only valid index.
	 */
	public static final int[] resG1 = {
			2130968685};
	public static final int[] resI1 = {
			2130968660, 2130969463, 2130969465, 2130969466, 2130969467};
	public static final int[] resJ1 = {
			2130969261, 2130969429};
	public static final int[] resK1 = {
			2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
			2130969207};
	public static final int[] resU1 = {
			16843017, 16843264, 2130969223};
	/**
	 * 9 elements. Its first four values also make up the last four elements of resI1.
	 */
	public static final int[] resY1 = {
			2130969463, 2130969465, 2130969466, 2130969467, 2130969658, 2130969660, 2130969661, 2130969663,
			2130969665};
	public static final int[] resZ1 = {
			2130969286, 2130969293, 2130970125, 2130970127, 2130970128};
	public static final int[] resLcA2 = {
			2130969928};
	public static final int[] resLcB2 = {
			2130969903};
	public static final int[] resLcC2 = {
			2130969545, 2130969697};
	public static final int[] resLcD2 = {
			2130968909, 2130968910, 2130968925, 2130969291, 2130969295, 2130969547, 2130969829};
	public static final int[] resLcE2 = {
			2130968653, 2130968654, 2130968655, 2130968656, 2130968660};
	public static final int[] resLcF2 = {
			2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473};
	public static final int[] resLcG2 = {
			16843296, 16843916, 2130969074, 2130969839, 2130969840, 2130969841, 2130969842};
	/**
	 * 28 elements; the first seven are in the low range.
	 */
	public static final int[] resLcO2 = {
			16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661,
			2130968953, 2130969083, 2130969267, 2130969269, 2130969271, 2130969272, 2130969274, 2130969275,
			2130969649, 2130969725, 2130969789, 2130969790, 2130969791, 2130969792, 2130969803, 2130969814,
			2130969909, 2130969910, 2130970093};
	public static final int[] resQ2 = {
			16842766, 16843027, 2130968735, 2130969298, 2130969650, 2130969654, 2130969803, 2130969814};
	/**
	 * Holds the same two values as resC4 below. Each initializer still creates a separate array,
	 * so resZ2 == resC4 is false while java.util.Arrays.equals(resZ2, resC4) is true.
	 */
	public static final int[] resZ2 = {
			2130969418, 2130969419};
	public static final int[] resLcC3 = {
			16842766, 16843027, 2130968766, 2130969298, 2130969796, 2130969803, 2130969814, 2130969845};
	public static final int[] resLcH3 = {
			16843277, 2130968660, 2130969031, 2130969032, 2130969033, 2130969034, 2130969638, 2130969707,
			2130970185, 2130970186, 2130970187};
	public static final int[] resLcR3 = {
			16843191, 16843192, 16843193, 16843194, 2130969306, 2130969320, 2130969321, 2130969328,
			2130969329, 2130969334};
	public static final int[] resC3 = {
			16843237, 2130968743, 2130968768, 2130968770, 2130968771, 2130968772, 2130968773, 2130969725,
			2130969803, 2130969814, 2130969898, 2130969909, 2130969910};
	public static final int[] resD3 = {
			16843015, 2130968727, 2130968729, 2130968731, 2130968732, 2130968738, 2130968759, 2130968775,
			2130969102, 2130969109, 2130969725, 2130970145};
	public static final int[] resP3 = {
			2130969899, 2130969900};
	public static final int[] resQ3 = {
			2130969048, 2130969050, 2130969051, 2130969053, 2130969348};
	public static final int[] resV3 = {
			2130968738, 2130969725, 2130970145};
	/**
	 * 2 elements. The pair 2130969803 and 2130969814 also sits next to each other in many other
	 * arrays here, for example resV, resA4 and resK4.
	 */
	public static final int[] resZ3 = {
			2130969803, 2130969814};
	public static final int[] resLcC4 = {
			2130969030, 2130969908};
	public static final int[] resLcF4 = {
			2130970052, 2130970053, 2130970054, 2130970055, 2130970114, 2130970115, 2130970116};
	public static final int[] resLcG4 = {
			16843958, 16844144, 16844159, 2130969219, 2130969428};
	public static final int[] resLcM4 = {
			16842804, 16844159, 2130969428};
	public static final int[] resLcQ4 = {
			2130968660, 2130968809, 2130969337};
	public static final int[] resLcR4 = {
			2130969460, 2130969462, 2130969632, 2130969803, 2130969814, 2130969919, 2130970078};
	public static final int[] resLcX4 = {
			16843093, 16843097, 16843173, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118,
			2130969121, 2130969135, 2130969464, 2130969803};
	public static final int[] resLcY4 = {
			2130968614, 2130968660, 2130969083, 2130969262, 2130969263, 2130969270, 2130969304, 2130969305,
			2130969307, 2130969310, 2130969312, 2130969313, 2130969317, 2130969318, 2130969319, 2130969331,
			2130969332, 2130969333, 2130969334, 2130969341, 2130969342, 2130969345, 2130969539, 2130969541};
	public static final int[] resLcZ4 = {
			2130968821, 2130968934, 2130969113, 2130969120, 2130969122, 2130969123, 2130969242, 2130969243,
			2130969315, 2130969327, 2130969543, 2130969658, 2130969663, 2130969665, 2130969784, 2130969803,
			2130969814, 2130969916};
	/**
	 * 38 elements; the first four are in the low range.
	 */
	public static final int[] resA4 = {
			16842931, 16842964, 16842973, 16843039, 2130968705, 2130969050, 2130969051, 2130969072,
			2130969083, 2130969097, 2130969242, 2130969305, 2130969308, 2130969311, 2130969312, 2130969313,
			2130969314, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
			2130969326, 2130969330, 2130969332, 2130969334, 2130969335, 2130969541, 2130969803, 2130969814,
			2130969892, 2130969912, 2130969913, 2130969914, 2130969915, 2130970104};
	public static final int[] resB4 = {
			2130969650};
	public static final int[] resC4 = {
			2130969418, 2130969419};
	public static final int[] resD4 = {
			2130969501};
	public static final int[] resF4 = {
			2130969548, 2130970146};
	public static final int[] resG4 = {
			2130969299};
	public static final int[] resH4 = {
			2130968694};
	public static final int[] resJ4 = {
			16842804, 16843039, 16843087, 16843088, 2130968619, 2130968660, 2130969036, 2130969038,
			2130969083, 2130969098, 2130969222, 2130969251, 2130969424, 2130969425, 2130969632, 2130969893,
			2130969909, 2130969910, 2130970024, 2130970076};
	/**
	 * 31 elements; the first seven are in the low range.
	 */
	public static final int[] resK4 = {
			16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631,
			2130968643, 2130968650, 2130968660, 2130968811, 2130968899, 2130968908, 2130969037, 2130969055,
			2130969227, 2130969242, 2130969251, 2130969276, 2130969349, 2130969703, 2130969704, 2130969785,
			2130969786, 2130969787, 2130969917, 2130969927, 2130970144, 2130970155};
	public static final int[] resL4 = {
			2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968954, 2130968955, 2130968956,
			2130968957, 2130968958};
	public static final int[] resW4 = {
			2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969803,
			2130969814, 2130969909, 2130969910};
	public static final int[] resLcG5 = {
			16843039, 16843040, 16843840, 2130968660, 2130968687, 2130968947, 2130969803, 2130969814};
	/**
	 * 42 elements; the first six are in the low range. From 2130970049 upward, most values come in
	 * runs of consecutive numbers.
	 */
	public static final int[] resLcM5 = {
			16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968760, 2130968943, 2130969240,
			2130969241, 2130969340, 2130969343, 2130969549, 2130970049, 2130970050, 2130970051, 2130970056,
			2130970057, 2130970058, 2130970062, 2130970063, 2130970064, 2130970065, 2130970066, 2130970070,
			2130970071, 2130970072, 2130970073, 2130970109, 2130970110, 2130970111, 2130970113, 2130970117,
			2130970118, 2130970119, 2130970120, 2130970121, 2130970122, 2130970123, 2130970124, 2130970126,
			2130970128};
	public static final int[] resLcN5 = {
			2130969848, 2130969849, 2130969850, 2130969851};
	public static final int[] resLcO5 = {
			16843039, 2130968612, 2130968633, 2130968657, 2130968660, 2130968661, 2130969083, 2130969530,
			2130969803, 2130969814};
	/**
	 * A single element, so index 0 is the only valid index.
	 */
	public static final int[] resLcZ5 = {
			2130970170};
	public static final int[] resB5 = {
			2130970145};
	public static final int[] resC5 = {
			16842754, 16842994, 16843087};
	/**
	 * 27 elements. It covers 2130969933 to 2130969961 except 2130969955 and 2130969958: 29 numbers
	 * minus 2 gives 27.
	 */
	public static final int[] resD5 = {
			2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940,
			2130969941, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948,
			2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969956, 2130969957,
			2130969959, 2130969960, 2130969961};
	public static final int[] resLcF6 = {
			2130970032};
	/**
	 * 75 elements, the longest array in the class; the first seven are in the low range.
	 */
	public static final int[] resLcH6 = {
			16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968710, 2130968711,
			2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
			2130968720, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130969017,
			2130969018, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095,
			2130969096, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969110,
			2130969111, 2130969119, 2130969245, 2130969246, 2130969247, 2130969248, 2130969254, 2130969255,
			2130969256, 2130969257, 2130969258, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673,
			2130969682, 2130969683, 2130969684, 2130969692, 2130969693, 2130969694, 2130969803, 2130969814,
			2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969924,
			2130969925, 2130969926};
	public static final int[] resD7 = {
			16842804, 2130969099, 2130969100};
	/**
	 * 9 elements, seven low and two high. Like every array here, it is fixed when the class is
	 * initialized and has no code to rebuild it.
	 */
	public static final int[] resH7 = {
			16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968660, 2130969831};
}
