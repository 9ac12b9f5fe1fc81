package app.flow.extras;

/**
 * The type an extra of the flow definitions, or a state key, is put into an intent as.
 */
public enum ExtraType {
    STRING, INT, LONG, DOUBLE, BOOLEAN
}
