/*
 * Loads two optional override maps of (index, value) short pairs from the /bin/unitTest.bin
 * resource and writes them into arrays supplied by the caller. loadTestData must run first;
 * applyMaps then stores each value at its index in the matching target.
 */
package unnamed;

import java.io.DataInputStream;

public final class UnitTestData {
    public static short version;
    private static short[] primaryMap;
    private static short[] secondaryMap;

    public static void applyMaps(short[] primaryTarget, short[] secondaryTarget) {
        if (primaryMap != null) {
            for (int i = 0; i < primaryMap.length; i += 2) {
                primaryTarget[primaryMap[i]] = primaryMap[i + 1];
            }
        }
        if (secondaryMap != null) {
            for (int i2 = 0; i2 < secondaryMap.length; i2 += 2) {
                secondaryTarget[secondaryMap[i2]] = secondaryMap[i2 + 1];
            }
        }
        return;
    }

    public static boolean loadTestData() {
        boolean succeeded = false;
        try {
            // Any failure, including a missing resource, is swallowed and reported only as false;
            // a map read before the failure stays set.
            DataInputStream openStream = new DataInputStream(UnitTestData.class.getResourceAsStream("/bin/unitTest.bin"));
            version = openStream.readShort();
            short mapSize = openStream.readShort();
            // A count of zero or less leaves the map null, so applyMaps skips it; a count of 3
            // reads six shorts.
            if (mapSize > 0) {
                primaryMap = new short[mapSize * 2];
                for (int i = 0; i < primaryMap.length; i++) {
                    primaryMap[i] = openStream.readShort();
                }
            }
            mapSize = openStream.readShort();
            if (mapSize > 0) {
                secondaryMap = new short[mapSize * 2];
                for (int i2 = 0; i2 < secondaryMap.length; i2++) {
                    secondaryMap[i2] = openStream.readShort();
                }
            }
            openStream.close();
            succeeded = true;
        } catch (Exception e) {}
        return succeeded;
    }
}
