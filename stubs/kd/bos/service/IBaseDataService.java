// Stand-in of the platform type: the base-data service of a model; which base data an organization may use.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    /** 该组织可用的基础资料：该组织创建的，或未指定创建组织的。 */
    default QFilter getBaseDataFilter(String entityId, long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
