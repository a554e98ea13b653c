package tw.garrivan.note;

/**
 * Immutable holder for a single message string, set once at construction.
 */
public class MessageEvent {
        public final String message;

        public MessageEvent(String message) {
            this.message = message;
        }

}
