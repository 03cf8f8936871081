// Stand-in for the host platform: plug-in interface of the entry import.
package kd.hrmp.hies.multientry.common.plugin.impt;

public interface HREntryImportPlugin {

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }
}
