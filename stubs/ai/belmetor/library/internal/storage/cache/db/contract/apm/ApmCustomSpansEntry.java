// Stands in for the core SDK: SQL of the custom spans table.
package ai.belmetor.library.internal.storage.cache.db.contract.apm;

public final class ApmCustomSpansEntry {
    public static final String DELETE_ALL = "DELETE FROM apm_custom_spans";

    private ApmCustomSpansEntry() {
    }
}
