/**
 * Six two-element integer pairs, gathered in order by GameTables.altPairTable.
 */
interface AltPairTable {
    int[] altPairA = {102, 93},
          altPairB = {181, 103},
          altPairC = {90, 85},
          altPairD = {94, 91},
          altPairE = {-1, 95},
          altPairF = {131, 105};
}
