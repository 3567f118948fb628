package unnamed;

/**
 * Holds the initial selection index used by choice dialogs.
 */
public final class AppUtil$1 {

    /**
     * This class never changes it, so choice dialogs always start at index 0.
     */
    private static int selection = 0;

    public static int getSelection() {
        return selection;
    }
}
