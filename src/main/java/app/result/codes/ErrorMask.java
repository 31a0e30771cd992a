/*
 * Masks an error code to bits 12 to 19, so 0x12345 gives 0x12000.
 */
package app.result.codes;

public class ErrorMask
{
    public static int maskHighBits(int errorCode)
    {
        return ERROR_HIGH_MASK & errorCode;
    }

    protected static final int ERROR_HIGH_MASK = 0xFF000;

}
