/**
 * Static lookup tables read by index; altPairTable and pairTable collect the six pairs from
 * AltPairTable and PairTableA in A to F order, so row i of either table is the i-th pair of its
 * interface.
 */
final class GameTables {
	static int[][] frameIndexTable = {
			{ 52, 53, 54 },
			{ 50, 48, 49 },
			{ 64, 65, 66 },
			{ 60, 61, 62 },
			{ 68, 69, 70 },
			{ 52, 53, 54 }
	};

	static int frameIndexList[] = { 1, 457, 4, 458 };

	static int patternTable[][] = {
			{ 0, 7, 2, 2, 4, 1, 4, 3, 0 },
			{ 0, 7, 2, 2, 4, 1, 1, 5, 4 }
	};

	/**
	 * The first nine entries run from 80 to 95, and the last nine repeat 8, 7, 6 three times.
	 */
	static int[] speedTable = {
	80, 85, 90, 80, 85, 90, 85, 90, 95, 8, 7, 6, 8, 7, 6, 8, 7, 6
	};

	/**
	 * Holds references to the interface arrays, so writes through either name change the same
	 * elements.
	 */
	static final int[][] altPairTable = { AltPairTable.altPairA, AltPairTable.altPairB,
			AltPairTable.altPairC, AltPairTable.altPairD, AltPairTable.altPairE, AltPairTable.altPairF };
	static final int[][] pairTable = { PairTableA.pairA, PairTableA.pairB, PairTableA.pairC,
			PairTableA.pairD, PairTableA.pairE, PairTableA.pairF };

	static int[][] tripleTable = {
			{ 3, 0, 5 },
			{ 1, 3, 4 },
			{ 0, 1, 2 },
			{ 4, 0, 0 },
			{ 0, 4, 2 },
			{ 5, 3, 3 },
			{ 2, 0, 1 },
			{ 5, 2, 3 },
			{ 4, 3, 0 },
			{ 1, 0, 4 },
			{ 3, 4, 5 },
			{ 2, 1, 1 },
			{ 0, 0, 2 },
			{ 2, 4, 1 },
			{ 3, 2, 5 },
			{ 5, 0, 3 },
			{ 4, 3, 0 },
			{ 2, 2, 1 }
	};

	static int[][] valueTableF = {
			{ 80, 85, 90 },
			{ 80, 85, 90 },
			{ 80, 85, 90 },
			{ 80, 85, 90 },
			{ 80, 85, 90 },
			{ 80, 85, 90 }
	};

	static int[][] valueTableG = {
			{ 8, 7, 6 },
			{ 8, 7, 6 },
			{ 8, 7, 6 },
			{ 8, 7, 6 },
			{ 8, 7, 6 },
			{ 8, 7, 6 }
	};

	/**
	 * Rows differ in length and the last one is empty, so any loop over a row must use that row's
	 * own length.
	 */
	static int[][] slotMap = { { 0, 5 }, { 1, 6 }, { 2, 7 }, { 3 },
			{ 8 }, {} };
}
