/*
 * Holds the plan schedule states as codes "1" to "3"; PlanSaveValidator refuses to save a stored
 * plan whose status is HAS_START or HAS_STOP.
 */
package kd.tdc.caqm.common.enums.baseconfig;

/**
 * @desc 认证计划状态 (caqm_cerplan.scdustatus)
 */
public enum ScheduleStatusEnum {
    NO_START("1"),
    HAS_START("2"),
    HAS_STOP("3");

    private final String code;

    ScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
