/*
 * Holds the row indexes of the OK and cancel buttons, which confirm sets before showing a
 * two-button dialog and compares the chosen row with afterwards.
 */
package unnamed;

public final class DialogChoice
{
    private static int okIndex;
    private static int cancelIndex;

    private DialogChoice() {
		
	}

    public static int setOkIndex(int i)
    {
        okIndex = i;
        return i;
    }

    public static int setCancelIndex(int i)
    {
        cancelIndex = i;
        return i;
    }

    public static int getOkIndex()
    {
        return okIndex;
    }

    public static int getCancelIndex()
    {
        return cancelIndex;
    }

}
