/*
 * Checks each imported retro-configuration entry row before the import goes on, writing at most
 * one error per bad row to the import log and returning nothing. A first pass gathers the salary
 * item and target item numbers of every complete row, so that one batch query through
 * RetroCalService can fetch the item attributes, scoped by orgId. A second pass then walks the
 * rows in order and applies a fixed chain of checks, stopping at the first failure. The order is:
 * item found, area and country match the page, numeric or amount data type, same data type, target
 * type rule, and no duplicate salary item. Rows missing the salary item, the target item or the
 * target type are skipped in both passes without any error.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 结转规则分录导入校验
 **/
public class RetroCfgEntImportValidator extends AbstractEntryValidateHandler {

    /**
     * Organisation id passed to the item lookup, so only items that resolve for this org are
     * treated as found; the setters must run before validate to take effect.
     */
    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    // 当前规则设置的区域类型
    private String areaType;
    // 当前规则设置的国家/地区
    private Long countryId;

    public RetroCfgEntImportValidator(Long orgId, String areaType, Long countryId) {
        this.orgId = orgId;
        this.areaType = areaType;
        this.countryId = countryId;
    }

    /**
     * Reports ValidatorOrderEnum.BEFORE as this handler's position in the validator order.
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    /**
     * Row errors go to importLog with the row's start index used as both the log row and the {0}
     * in the message; a null or empty list returns before any query runs.
     */
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {

        if (SWCListUtils.isEmpty(dataList)) {
            return;
        }
        // The set removes repeated numbers, so rows A→B and A→A give {A, B} and one query covers
        // them all.
        Set<String> salaryItemNumberSet = new HashSet<>(16);
        for (ImportBillData single :dataList) {

            JSONObject data = single.getData().getJSONObject("itementry");
            JSONObject salaryItemObj = data.getJSONObject("salaryitem");
            JSONObject targetItemObj = data.getJSONObject("targetitem");
            String targetType = data.getString("targettype");
            // This skip rule must stay identical to the one in the second loop, or rows would be
            // checked against numbers that were never queried.
            if (null == salaryItemObj || null == targetItemObj || SWCStringUtils.isEmpty(targetType)) {
                continue;
            }
            String salaryItemNumber = salaryItemObj.getString("number");
            String targetItemNumber = targetItemObj.getString("number");
            salaryItemNumberSet.add(salaryItemNumber);
            salaryItemNumberSet.add(targetItemNumber);
        }
        RetroCalService retroCalService = new RetroCalService();
        // The result is keyed by item number, and each inner map supplies the "dataTypeId",
        // "areaType" and "countryId" strings read below; a number with no entry fails the first
        // check.
        Map<String,Map<String,String>> itemMap = retroCalService.querySalaryItemByNumber(salaryItemNumberSet, orgId);

        // Data types are compared by database id, so only the numeric and amount types pass.
        List<Long> validDataTypeList = Arrays.asList(DataTypeEnum.NUMBERIC.getDbId(), DataTypeEnum.AMOUNT.getDbId());
        // The targettype cell is compared with this localized label; any other non-empty value
        // takes the "other salary item" branch.
        String targetTypeStr = ResManager.loadKDString("同薪酬项目", "RetroCfgEntImportValidator_9", "swc-hsas-formplugin");
        // Holds the salary item numbers of rows that passed every check, and is used to detect
        // duplicates among later rows.
        List<String> validItemNumberList = new ArrayList<>(10);
        for (ImportBillData billData : dataList) {
            JSONObject data = billData.getData().getJSONObject("itementry");
            JSONObject salaryItemObj = data.getJSONObject("salaryitem");
            JSONObject targetItemObj = data.getJSONObject("targetitem");
            String targetType = data.getString("targettype");
            if (null == salaryItemObj || null == targetItemObj || SWCStringUtils.isEmpty(targetType)) {
                continue;
            }

            String salaryItemNumber = salaryItemObj.getString("number");
            String targetItemNumber = targetItemObj.getString("number");

            Map<String, String> srcItemMap = itemMap.get(salaryItemNumber);
            Map<String, String> tarItemMap = itemMap.get(targetItemNumber);
            // An empty or absent map means the lookup did not return the item; the continue keeps
            // the report to one error per row, so the target item is not checked here.
            if (MapUtils.isEmpty(srcItemMap)) {
                // 第{0}行“薪酬项目”不在关联的算发薪管理组织使用范围内，或者当前用户没有“薪酬项目”的权限：编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“薪酬项目”不在关联的算发薪管理组织使用范围内，或者当前用户没有“薪酬项目”的权限：编码“{1}”。", "RetroCfgEntImportValidator_10", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(),salaryItemNumber));
                continue;
            }
            if (MapUtils.isEmpty(tarItemMap)) {
                // 第{0}行“目标薪酬项目”不在关联的算发薪管理组织使用范围内，或者当前用户没有“目标薪酬项目”的权限：编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“目标薪酬项目”不在关联的算发薪管理组织使用范围内，或者当前用户没有“目标薪酬项目”的权限：编码“{1}”。", "RetroCfgEntImportValidator_11", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg,billData.getStartIndex(),targetItemNumber));
                continue;
            }
            // Parses the stored strings into Long so the data types and countries can be compared
            // numerically with compareTo.
            Long srcDataTypeId = Long.valueOf(srcItemMap.get("dataTypeId"));
            Long tarDataTypeId = Long.valueOf(tarItemMap.get("dataTypeId"));
            String srcAreaType = srcItemMap.get("areaType");
            Long srcCountry = Long.valueOf(srcItemMap.get("countryId"));
            String tarAreaType = tarItemMap.get("areaType");
            Long tarCountry = Long.valueOf(tarItemMap.get("countryId"));
            // && binds tighter than ||. When the page area type is "1", the source item must also
            // be "1". When the page is "2" and the item is "2", the countries must be equal: page
            // country 10 with item country 20 fails, while any other combination passes.
            if (SWCStringUtils.equals("1", areaType) && !SWCStringUtils.equals("1", srcAreaType) || SWCStringUtils.equals("2", areaType) && SWCStringUtils.equals("2", srcAreaType) && countryId.compareTo(srcCountry) != 0) {
                // 第{0}行“薪酬项目”的国家/地区与页面不匹配，或者当前用户没有“薪酬项目”的权限：编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“薪酬项目”的国家/地区与页面不匹配，或者当前用户没有“薪酬项目”的权限：编码“{1}”。", "RetroCfgEntImportValidator_13", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), MessageFormat.format(errorMsg,billData.getStartIndex(),salaryItemNumber));
                continue;
            }
            // Same area and country rule as above, applied to the target item.
            if (SWCStringUtils.equals("1", areaType) && !SWCStringUtils.equals("1", tarAreaType) || SWCStringUtils.equals("2", areaType) && SWCStringUtils.equals("2", tarAreaType) && countryId.compareTo(tarCountry) != 0) {
                // 第{0}行“目标薪酬项目”的国家/地区与页面不匹配，或者当前用户没有“目标薪酬项目”的权限：编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“目标薪酬项目”的国家/地区与页面不匹配，或者当前用户没有“目标薪酬项目”的权限：编码“{1}”。", "RetroCfgEntImportValidator_14", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), MessageFormat.format(errorMsg,billData.getStartIndex(),targetItemNumber));
                continue;
            }
            // 校验薪酬项目类型
            if (!validDataTypeList.contains(srcDataTypeId)) {
                // 第{0}行“薪酬项目”的数据类型不是金额或者数值，编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“薪酬项目”的数据类型不是金额或者数值，编码“{1}”。", "RetroCfgEntImportValidator_2", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),MessageFormat.format(errorMsg, billData.getStartIndex(), salaryItemNumber));
                continue;
            }
            if (!validDataTypeList.contains(tarDataTypeId)) {
                // 第{0}行“目标薪酬项目”的数据类型不是金额或者数值，编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“目标薪酬项目”的数据类型不是金额或者数值，编码“{1}”。", "RetroCfgEntImportValidator_3", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),MessageFormat.format(errorMsg, billData.getStartIndex(), targetItemNumber));
                continue;
            }

            // Both types are already numeric or amount, so this rejects only a mix, such as an
            // amount item paired with a numeric target.
            if (srcDataTypeId.compareTo(tarDataTypeId) != 0) {
                // 第{0}行“薪酬项目”与“目标薪酬项目”的数据类型不一致。
                String errorMsg = ResManager.loadKDString("第{0}行“薪酬项目”与“目标薪酬项目”的数据类型不一致。", "RetroCfgEntImportValidator_4", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg,billData.getStartIndex()));
                continue;
            }
            // 校验结转类型
            if (SWCStringUtils.equals(targetTypeStr, targetType)) {
                if (!SWCStringUtils.equals(salaryItemNumber, targetItemNumber)) {
                    // 第{0}行，当前结转类型为“同薪酬项目”，“薪酬项目”与“目标薪酬项目”需保持一致，请调整。
                    String errorMsg = ResManager.loadKDString("第{0}行，当前结转类型为“同薪酬项目”，“薪酬项目”与“目标薪酬项目”需保持一致，请调整。", "RetroCfgEntImportValidator_5", "swc-hsas-formplugin");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            MessageFormat.format(errorMsg, billData.getStartIndex()));
                    continue;
                }
            } else {
                if (SWCStringUtils.equals(salaryItemNumber, targetItemNumber)) {
                    // 第{0}行，当前结转类型为“其他薪酬项目”，“薪酬项目”与“目标薪酬项目”不可相同，请调整。
                    String errorMsg = ResManager.loadKDString("第{0}行，当前结转类型为“其他薪酬项目”，“薪酬项目”与“目标薪酬项目”不可相同，请调整。", "RetroCfgEntImportValidator_6", "swc-hsas-formplugin");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            MessageFormat.format(errorMsg,billData.getStartIndex()));
                    continue;
                }
            }
            // Only the first fully valid row for a salary item number is kept. If rows 3 and 7
            // both use A, row 7 fails, but a row that failed earlier is never recorded and does
            // not block a later row.
            if (validItemNumberList.contains(salaryItemNumber)) {
                // 第{0}行“薪酬项目”分录数据已存在，编码“{1}”。
                String errorMsg = ResManager.loadKDString("第{0}行“薪酬项目”分录数据已存在，编码“{1}”。", "RetroCfgEntImportValidator_12", "swc-hsas-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), salaryItemNumber));
                continue;
            }
            // Recorded only after every check passes, which keeps failed rows out of the duplicate
            // test.
            validItemNumberList.add(salaryItemNumber);
        }
    }
}
