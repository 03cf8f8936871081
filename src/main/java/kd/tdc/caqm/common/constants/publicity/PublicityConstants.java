package kd.tdc.caqm.common.constants.publicity;

/**
 * @desc 公示相关常量 (marker interface of the publicity operations and validators)
 */
public interface PublicityConstants {
}
