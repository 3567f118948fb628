package unnamed;

// KeyEventQueue — a small fixed-size ring buffer that stores key codes
// so they can be taken out one at a time.
public final class KeyEventQueue {
    // Ring buffer storing raw key codes
    private int[] buffer = new int[8];

    // Read index (where pop() reads from)
    private int head;

    // Write index (where push() writes to)
    private int tail;

    // Set when a key code is pushed, reset by clear()
    private static boolean pending = false;

    public KeyEventQueue() {
    }


    // push() adds a new key code to the queue; synchronized because
    // producers and consumers may run on different threads
    public final synchronized void push(int keyCode) {
        // Ignore sentinel value used to signal "no key"
        if (keyCode != -1) {
            int nextHead = head & 7;
            // This is the number of stored codes. For example, head 6 and tail 2 give (2 - 6) & 7
            // = 4.
            int used = (tail - nextHead) & 7;

            // Only store if there is room (max 6 entries to avoid full buffer)
            if (used < 6) {
                // At most 6 codes are held, and further pushes are dropped.
                buffer[tail] = keyCode;
                tail = (tail + 1) & 7;
            }

            // Set even when the code was dropped for lack of room.
            pending = true; // Mark that there is work to do
        }
    }


    // clear() resets the pending flag; queued key codes are kept
    public final synchronized void clear() {
        // pending is static, so clearing it here affects every instance.
        pending = false;
    }


    // hasInput() reports whether a key code was pushed since the last clear()
    public final synchronized boolean hasInput() {
        return pending;
    }

    // syncHead() resets the read pointer to match the write pointer —
    // discards all queued events at once without popping each one
    public final synchronized void syncHead() {
        head = tail;
    }


    // pop() removes and returns the oldest pending key code — returns -1
    // if the buffer is empty
    public final synchronized int pop() {
        // -1 is also the value push ignores, so it never appears as a stored code.
        if (head == tail) return -1; // Buffer is empty

        int keyCode = buffer[head];
        head = (head + 1) & 7;
        return keyCode;
    }


}
