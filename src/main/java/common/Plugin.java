package common;

/**
 * Marks a class whose public methods {@code name(JSONObject, ActivityBase, ResultCallback)} the
 * host calls by name.
 */
public interface Plugin {
}
