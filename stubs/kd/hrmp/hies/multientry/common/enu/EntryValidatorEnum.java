// Stand-in for the host platform: the validator slots of the entry import.
package kd.hrmp.hies.multientry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
