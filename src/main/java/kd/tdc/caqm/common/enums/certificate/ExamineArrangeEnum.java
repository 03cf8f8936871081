/*
 * Holds five arrangement states, "1" to "5"; the import row validator accepts only arrangements
 * still at ARRANGE_START "1" when it matches an employee's standard and level.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * @desc 评审安排状态 (caqm_examschedule.examinestatus)
 */
public enum ExamineArrangeEnum {
    ARRANGE_START("1"),
    ARRANGE_CHECKING("2"),
    ARRANGE_DECISION("3"),
    ARRANGE_COMPLETE("4"),
    ARRANGE_TERMINATE("5");

    private final String number;

    ExamineArrangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
