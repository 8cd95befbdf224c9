/*
 * Unchecked exception carrying an int error code, which is either given to a constructor or
 * recovered later from the message text.
 */
package syberia;

public class ComFailException extends RuntimeException
{

    public ComFailException()
    {
    }

    public ComFailException(int hresult)
    {
        this.hresult = hresult;
    }

    public ComFailException(int hresult, String message)
    {
        super(message);
        this.hresult = hresult;
    }

    public ComFailException(String message)
    {
        super(message);
    }

    /**
     * When no code is stored, the method reads the hex after the last "0x", skipping four more
     * characters, and adds -2146435072. For "0x80100005" it reads 5, giving RB_ALREADY_ZERO, and
     * caches the result in hresult.
     */
    public int getHResult()
    {
        if(hresult == 0 && getMessage() != null)
        {
            int index = getMessage().lastIndexOf("0x");
            if(index != -1)
            {
                // With six or fewer characters from "0x" onward, or non-hex text after them, this
                // step throws instead of returning.
                String hex = getMessage().substring(index + 6);
                hresult = -2146435072 + Integer.parseInt(hex, 16);
            }
        }
        return hresult;
    }

    protected int hresult;
}
