/*
 * Names the columns of proration results, each with a field code, a default label and a resource
 * id.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分段结果列：编码即列表和导出中的字段名。
 */
public enum ProrationResultColEnum {
    ITEMTYPE("itemtype", "项目类型", "ProrationResultColEnum_0"),
    ITEMNUMBER("itemnumber", "项目编号", "ProrationResultColEnum_1"),
    ITEMNAME("itemname", "项目名称", "ProrationResultColEnum_2"),
    PRORATIONINDEX("prorationindex", "分段序号", "ProrationResultColEnum_3"),
    DATATYPE("datatype", "数据类型", "ProrationResultColEnum_4"),
    RESULTVALUE("resultvalue", "结果值", "ProrationResultColEnum_5"),
    STARTDATE("startdate", "开始时间", "ProrationResultColEnum_6"),
    ENDDATE("enddate", "结束时间", "ProrationResultColEnum_7"),
    CHANGEREASON("changereason", "变动原因", "ProrationResultColEnum_8"),
    RESULTCOVER("resultcover", "结果覆盖", "ProrationResultColEnum_9");

    private final String code;
    private final String desc;
    /**
     * Resource ids are the enum's own name plus an index suffix from 0 to 9.
     */
    private final String resId;

    ProrationResultColEnum(String code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // Loads the label from swc-hsas-common by resId on every call, with desc as the default
        // text, so the result follows the current language.
        return ResManager.loadKDString(desc, resId, "swc-hsas-common", new Object[0]);
    }
}
