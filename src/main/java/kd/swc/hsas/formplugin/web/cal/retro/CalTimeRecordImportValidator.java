/*
 * Runs after the standard import checks and logs an error for each row whose salary file belongs
 * to an organization the current user has no permission on. A first pass collects the salary file
 * numbers of all rows, so that a single RetroCalService call can map each number to an org id and
 * a value used in the message. The permission lookup supplies the allowed org ids. A second pass
 * over the same rows compares each row's org against them and writes a row log for every row that
 * falls outside.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.Pair;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 补发计算场景记录导入校验
 */
public class CalTimeRecordImportValidator extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(CalTimeRecordImportValidator.class);

    /**
     * 设置该校验器负责的校验阶段
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {

        log.info("begin custom validate");
        // A null or empty list returns at once, so no query or permission lookup is made.
        if (SWCListUtils.isEmpty(dataList)) {
            return;
        }
        String errorMsg;
        // Numbers are gathered from every row, duplicates included, so that one batch query serves
        // the whole import.
        List<String> salaryFileList = new ArrayList<>(10);
        for (ImportBillData single : dataList) {
            // 行, billdata
            JSONObject data = single.getData().getJSONObject("hsas_caltimerecord");
            JSONObject salaryFile = data.getJSONObject("salaryfile");

            if (salaryFile == null) {
                continue;
            }

            String salaryFileNumber = salaryFile.getString("number");
            salaryFileList.add(salaryFileNumber);
        }
        RetroCalService retroCalService = new RetroCalService();
        Map<String, Pair<Long, String>> salaryFileOrgMap = retroCalService.queryRelatedOrg(salaryFileList, "hsas_salaryfile");

        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_caltimerecord", "47150e89000000ac");
        // 用户拥有的权限业务单元
        List<Long> hasAuthOrgList = new ArrayList<>(10);
        // A null permission result is treated as full permission, so no row is then reported; with
        // full permission hasAuthOrgList stays empty and is never consulted.
        boolean hasAllOrgPerm = hasPermOrgResult == null || hasPermOrgResult.hasAllOrgPerm();
        if (!hasAllOrgPerm && hasPermOrgResult.getHasPermOrgs() != null) {
            hasAuthOrgList.addAll(hasPermOrgResult.getHasPermOrgs());
        }
        log.info("hasAuthOrgList:{}", hasAuthOrgList);
        for (ImportBillData billData : dataList) {
            // 行, billdata
            JSONObject data = billData.getData().getJSONObject("hsas_caltimerecord");
            JSONObject salaryFile = data.getJSONObject("salaryfile");

            if (salaryFile == null) {
                // NOTE hr校验完，有可能某行没有薪资档案
                continue;
            }

            String salaryFileNumber = salaryFile.getString("number");
            if (SWCStringUtils.isEmpty(salaryFileNumber)) {
                // NOTE hr校验完，有可能不存在该编码
                continue;
            }

            Pair<Long, String> orgPair = salaryFileOrgMap.get(salaryFileNumber);
            // Rows whose number is missing from the map are skipped rather than reported;
            // otherwise the pair's key is matched against the allowed org ids.
            if (orgPair == null || hasAllOrgPerm || hasAuthOrgList.contains(orgPair.getKey())) {
                continue;
            }

            errorMsg = ResManager.loadKDString("第{0}行“人员薪资档案”关联的算发薪管理组织数据不存在，或者没有权限：编码“{1}”。",
                    "CalTimeRecordImportValidator_0", "swc-hsas-formplugin", new Object[0]);

            // The start index is used both as the logged row position and as the row number in the
            // text; for example, a row starting at 5 with pair value "S01" reads "第5行…编码“S01”".
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                    billData.getStartIndex(),
                    MessageFormat.format(errorMsg, billData.getStartIndex(), orgPair.getValue()));
        }
    }
}
