// Stand-in for the host platform: configuration parameters, stored as tdcs_commcfgparam rows {number, value}.
package kd.tdc.tdcs.bussiness.domain.cfgparam.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CommCfgParamDomainService {

    /** The value of the parameter, or null when it is not configured. */
    public String getConfigParamByNumber(String number) {
        for (DynamicObject row : Store.get().query("tdcs_commcfgparam", null)) {
            if (number.equals(row.getString("number"))) {
                return row.getString("value");
            }
        }
        return null;
    }
}
