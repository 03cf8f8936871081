// Stand-in for the host platform: configuration parameters, stored as tdcs_commcfgparam rows {number, value}.
package kd.tdc.tdcs.bussiness.domain.cfgparam.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CommCfgParamDomainService {

    /** The value of the parameter, or null when it is not configured. */
    public String getConfigParamByNumber(String number) {
        List<DynamicObject> rows = Store.get().query("tdcs_commcfgparam", new QFilter[]{new QFilter("number", "=", number)});
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
