/*
 * Packs a count into six bytes: two zeros, group size 10, tens rounded up, last group's size, then
 * the low byte; 23 gives 0,0,10,3,3,23 and 30 gives 0,0,10,3,10,30.
 */
package unnamed;

public final class DigitPacket {
    private byte[] buffer;

    public DigitPacket(int value) {
        buffer = new byte[6];
        buffer[5] = (byte) value;
        buffer[0] = (byte) 0;
        buffer[1] = (byte) 0;
        int tens = (byte) (value / 10);
        if (value % 10 != 0) {
            tens++;
            tens = (byte) tens;
        }
        buffer[3] = (byte) tens;
        buffer[2] = (byte) 10;
        byte ones = (byte) (value % 10);
        buffer[4] = value != 0 && value % 10 == 0 ? buffer[2] : ones;
    }
}
