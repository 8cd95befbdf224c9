package syberia;

public class ComFailException extends RuntimeException
{

    public ComFailException()
    {
        hresult = 0;
    }

    public ComFailException(int i)
    {
        hresult = 0;
        hresult = i;
    }

    public ComFailException(int i, String s)
    {
        super(s);
        hresult = 0;
        hresult = i;
    }

    public ComFailException(String s)
    {
        super(s);
        hresult = 0;
    }

    /**
     * With no code given, the code is built from the text after the last "0x" and then cached. For
     * example, "0x80100004" gives 4 plus -2146435072, which is RB_ACCESS_DENIED.
     */
    public int getHResult()
    {
        if(hresult == 0 && getMessage() != null)
        {
            int i = getMessage().lastIndexOf("0x");
            if(i != -1)
            {
                // The four characters after "0x" are skipped unread. Fewer characters, or non-hex
                // text, makes substring or parseInt throw.
                String s = getMessage().substring(i + 6);
                hresult = -2146435072 + Integer.parseInt(s, 16);
            }
        }
        return hresult;
    }

    protected int hresult;
}
