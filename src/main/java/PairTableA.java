/**
 * Six two-element integer pairs, gathered in order by GameTables.pairTable.
 */
interface PairTableA {
    int[] pairA = {162, 103},
          pairB = {240, 113},
          pairC = {149, 96},
          pairD = {154, 99},
          pairE = {59, 105},
          pairF = {192, 115};
}
