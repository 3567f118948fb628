/*
 * Holds which dialog result index counts as the positive and which as the negative answer; confirm
 * sets both before each dialog and reads them back.
 */
package unnamed;

public final class PayChoice
{

	public static int getNegativeChoice()
	{
		return negativeChoice;
	}

	public static int setNegativeChoice(int i)
	{
		negativeChoice = i;
		return negativeChoice;
	}

	public static int setPositiveChoice(int i)
	{
		positiveChoice = i;
		return positiveChoice;
	}

	public static int getPositiveChoice()
	{
		return positiveChoice;
	}
        
        private static int negativeChoice = 0 ;
        private static int positiveChoice = 1 ;
}
