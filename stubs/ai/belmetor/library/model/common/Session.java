// Stands in for the core SDK: a session handed to session observers.
package ai.belmetor.library.model.common;

public interface Session {
    String getId();
}
