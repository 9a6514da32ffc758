/*
 * Checks imported retro event rows before they are saved and writes one log entry per failing row.
 * It first rejects every row when retro calculation is disabled. Otherwise it collects the salary
 * file and scene numbers from all rows and resolves each number to its org in one batch query per
 * entity. It then checks each row against the permitted orgs and checks that both orgs match.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.Pair;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.utils.RetroCalUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资回溯事件数据导入校验类
 */
public class RetroEventImportValidator extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {return ValidatorOrderEnum.BEFORE;}

    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        if( SWCListUtils.isEmpty(dataList) ) {
            return;
        }

//    	1、回溯计算功能未启用不能创建薪资回溯事件
        Boolean isEnableRetroCal = RetroCalUtils.isEnableRetroCal();
        // With retro calculation disabled, each row gets the same message and no further checks
        // run.
        if( !isEnableRetroCal ) {
            String msg = ResManager.loadKDString( "回溯计算功能灰度中，不允许创建薪资回溯事件，请联系管理员。", "RetroEventImportDataValidateHander_0",
                    "swc-hsas-formplugin", new Object[0]);
            for(ImportBillData bill:dataList) {
                importLog.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), msg);
            }
            return;
        }

//    	2、“人员薪资档案”的组织与“薪资核算场景”的组织需要一致，且操作人在对应算发薪管理组织下有维护回溯事件的权限
        List<String> salaryFileNumberList = new ArrayList<>(10);
        List<String> sceneNumberList = new ArrayList<>(10);
        for( ImportBillData single : dataList) {
            JSONObject data = single.getData().getJSONObject("hsas_retroevent");
            JSONObject salaryFileObj = data.getJSONObject("salaryfile");
            JSONObject sceneObj = data.getJSONObject("payrollscene");

            if (salaryFileObj == null || sceneObj == null) {
                continue;
            }

            String salaryFileNumber = salaryFileObj.getString("number");
            String sceneNumber = sceneObj.getString("number");
            salaryFileNumberList.add(salaryFileNumber);
            sceneNumberList.add(sceneNumber);
        }

        RetroCalService retroCalService = new RetroCalService();
        //编码 -> 关联的算发薪管理组织
        Map<String, Pair<Long, String>> salaryFileOrgMap = retroCalService.queryRelatedOrg(salaryFileNumberList, "hsas_salaryfile");
        Map<String, Pair<Long, String>> sceneOrgMap = retroCalService.queryRelatedOrg(sceneNumberList, "hsas_payrollscene");
        HasPermOrgResult hasPermOrgResult  = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_retroevent", "47150e89000000ac");
        // The list stays empty when the user holds all orgs or no result is returned, and only
        // in those two cases are both permission branches below skipped.
        List<Long> hasAuthOrgList = new ArrayList<>(10);
        boolean checkOrgPerm = (null != hasPermOrgResult) && (!hasPermOrgResult.hasAllOrgPerm());
        if (checkOrgPerm) {
            hasAuthOrgList.addAll(hasPermOrgResult.getHasPermOrgs());
        }
        // Second pass: rows with a missing object, an empty number or an unresolved org are
        // skipped without a log entry. The checks run in order (file permission, then scene
        // permission, then org equality), and only the first failure is logged for a row.
        for (ImportBillData billData : dataList) {
            JSONObject data = billData.getData().getJSONObject("hsas_retroevent");
            JSONObject salaryFileObj = data.getJSONObject("salaryfile");
            JSONObject sceneObj = data.getJSONObject("payrollscene");

            if (salaryFileObj == null || sceneObj == null) {
                continue;
            }

            String salaryFileNumber = salaryFileObj.getString("number");
            String sceneNumber = sceneObj.getString("number");
            if (SWCStringUtils.isEmpty(salaryFileNumber) || SWCStringUtils.isEmpty(sceneNumber)) {
                continue;
            }

            Pair<Long, String> fileOrgPair = salaryFileOrgMap.get(salaryFileNumber);
            Pair<Long, String> sceneOrgPair = sceneOrgMap.get(sceneNumber);
            if (fileOrgPair == null) {
                continue;
            }
            else if (sceneOrgPair == null) {
                continue;
            }
            else if (checkOrgPerm
                    && !hasAuthOrgList.contains(fileOrgPair.getKey()) ) {
                // The text is loaded without arguments, so its placeholders are filled by
                // MessageFormat with the row's start index and the pair's value.
                String errorMsg = ResManager.loadKDString("第{0}行“人员薪资档案”关联的算发薪管理组织数据不存在，或者没有权限：编码“{1}”。",
                        "RetroEventImportValidator_0", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), fileOrgPair.getValue()));
            }
            else if (checkOrgPerm
                    && !hasAuthOrgList.contains(sceneOrgPair.getKey()) ) {
                String errorMsg = ResManager.loadKDString("第{0}行“薪资核算场景”关联的算发薪管理组织数据不存在，或者没有权限：编码“{1}”。",
                        "RetroEventImportValidator_1", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), sceneOrgPair.getValue()));
            }
            else {
                // Both sides are permitted here, so the row only fails when the orgs differ. For
                // example, a file with org 100 and a scene with org 200 log the mismatch message,
                // while 100 and 100 pass.
                if( fileOrgPair.getKey().compareTo(sceneOrgPair.getKey() ) != 0) {
                    String errorMsg = ResManager.loadKDString("第{0}行“薪资档案”与“薪资核算场景”对应的算发薪管理组织不一致。",
                            "RetroEventImportValidator_2", "swc-hsas-formplugin", new Object[0]);
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
                }
            }
        }
    }
}
