// Stands in for the core SDK: tells whether the app runs as a debug build.
package ai.belmetor.library.util.debug;

public interface DebugUtils {
    boolean isInDebugMode();
}
