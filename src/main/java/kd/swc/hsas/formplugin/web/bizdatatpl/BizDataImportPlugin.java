/*
 * Adjusts imported business data rows before they are saved. For hsas_nonrecurbizdata it first
 * copies the org, payroll region, payroll group, admin org and employee group ids from the
 * matching salary file into each row. For every form it then replaces the salary file number with
 * that file's id. Finally it looks up each row's business item storage type and removes rows whose
 * item stores "num" but that still carry a currency number or name, logging an error against the
 * row. Salary file lookups only match rows that pass BaseDataHisHelper's history filter and have
 * status C.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 业务数据导入插件
 */
public class BizDataImportPlugin extends BatchImportPlugin {

	private static final Log log = LogFactory.getLog(BizDataImportPlugin.class);

	/**
	 * 数据锁定字段
	 */
	public List<String> getDefaultLockUIs() {
		List<String> lockKeys = new ArrayList<String>();
		lockKeys.add("radiofield1");
		lockKeys.add("radiofield2");
		lockKeys.add("keyfields");
		return lockKeys;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
		super.beforeSave(billData, logger);
		String billFormId = this.getBillFormId();
		// Redundant fields are filled only for the non-recurring form, and before the id rebuild;
		// both steps read the same salaryfile number.
		if (SWCStringUtils.equals(billFormId, "hsas_nonrecurbizdata")) {
			// 非周期性业务数据表单导入
			salaryFileRedundanceBuild(billData);
		}
		// 导入主数据的方式---fid重构(必做)
		salaryFileFidBuild(billData);

		// The first pass gathers every non-empty bizitem number so that all items are fetched in
		// one query. Rows that lack data or bizitem are skipped.
		List<String> bizItemNumList = new ArrayList<>(billData.size());
		for (ImportBillData importBillData : billData) {
			JSONObject billDataObj = importBillData.getData();
			if (billDataObj == null) {
				continue;
			}
			JSONObject bizItemObj = billDataObj.getJSONObject("bizitem");
			if (bizItemObj == null) {
				continue;
			}
			String bizDataNumber = bizItemObj.getString("number");
			if (SWCStringUtils.isNotEmpty(bizDataNumber)) {
				bizItemNumList.add(bizDataNumber);
			}
		}
		Object[] bizItemNumbers = bizItemNumList.toArray();
		// With no item numbers there is nothing to check, so the currency rule is not applied at
		// all.
		if (bizItemNumbers == null || bizItemNumbers.length == 0) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		QFilter filter = new QFilter("number", "in", bizItemNumbers);
		DynamicObject[] bizItemArray = helper.query("id,number,datatype.storagetype", new QFilter[] { filter });

		if (bizItemArray == null || bizItemArray.length == 0) {
			return;
		}
		// Maps item number to datatype.storagetype. If a number appears twice in the result, the
		// last row's type is kept.
		Map<String, String> dataTypeMap = new HashMap<String, String>(bizItemArray.length);
		for (DynamicObject bizItemObj : bizItemArray) {
			// 业务项目编号
			String number = bizItemObj.getString("number");
			DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
			// 业务项目存储类型
			String storagetype = dataTypeObj.getString("storagetype");
			dataTypeMap.put(number, storagetype);
		}
		// An explicit Iterator is used because failing rows are removed from billData during the
		// loop, so they are not passed on.
		Iterator<ImportBillData> it = billData.iterator();
		while (it.hasNext()) {
			ImportBillData importData = it.next();
			if (importData.isEmpty()) {
				continue;
			}
			JSONObject bizItemObj = importData.getData().getJSONObject("bizitem");
			if (bizItemObj == null) {
				continue;
			}
			String bizItemNum = bizItemObj.getString("number");
			if (SWCStringUtils.isEmpty(bizItemNum)) {
				continue;
			}
			String storagetype = dataTypeMap.get(bizItemNum);
			if (SWCStringUtils.isEmpty(storagetype)) {
				continue;
			}
			// Only items whose storage type is exactly "num" are checked. Rows whose item was not
			// found fall through unchanged.
			if (!SWCStringUtils.equals(storagetype, "num")) {
				continue;
			}
			JSONObject currencyObj = importData.getData().getJSONObject("currency");
			if (currencyObj == null) {
				continue;
			}
			String currencyNumber = importData.getData().getJSONObject("currency").getString("number");
			String currencyName = importData.getData().getJSONObject("currency").getString("name");
			// A row survives only when both the currency number and the currency name are empty.
			// For example, a "num" item with a currency number and no name is removed.
			if (!SWCStringUtils.isNotEmpty(currencyNumber) && !SWCStringUtils.isNotEmpty(currencyName)) {
				continue;
			}
			it.remove();
			// The error is logged by the row's start index so that it is reported against that
			// source row.
			log(importData.getStartIndex(),ResManager.loadKDString("数值类型的业务项目币种必须为空。",
					"BizDataImportPlugin_2", "swc-hsas-formplugin", new Object[0]),
					logger);
		}
	}

	/**
	 * Looks up the salary files by number in one query and writes the matching id into each row.
	 * Rows with no salaryfile object, or whose number has no match, are left as they are.
	 */
	private void salaryFileFidBuild(List<ImportBillData> billData) {
		Object[] salaryFileNumbers = billData.stream()
				.map(bill -> bill.getData().getJSONObject("salaryfile")).filter(obj -> obj != null)
				.map(obj -> obj.getString("number")).toArray();
		String field = "id,number";
		QFilter filter = new QFilter("number", "in", salaryFileNumbers);
		// The history filter and status C limit which salary file rows can match.
		filter.and(BaseDataHisHelper.getHisCurrFilter());
		filter.and("status", "=", "C");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject[] queryDatas = helper.query(field, new QFilter[] { filter });
		if (queryDatas == null || queryDatas.length == 0) {
			return;
		}
		Map<String, Long> cacheDataMap = new HashMap<String, Long>(queryDatas.length);
		for (DynamicObject dataObj : queryDatas) {
			String number = dataObj.getString("number");
			Long salaryFileId = dataObj.getLong("id");
			cacheDataMap.put(number, salaryFileId);
		}
		log.info("salaryFileFidBuild result is:{}", cacheDataMap.toString());
		for (ImportBillData importBillData : billData) {
			JSONObject billDataObj = importBillData.getData();
			JSONObject salaryFileObj = billDataObj.getJSONObject("salaryfile");
			if (salaryFileObj == null || salaryFileObj.size() == 0) {
				continue;
			}
			String salaryFilenumber = salaryFileObj.getString("number");
			Long salaryFileId = cacheDataMap.get(salaryFilenumber);
			// An id of zero is treated the same as no match.
			if(salaryFileId == null || salaryFileId == 0) {
				continue;
			}
			// The id is written into the existing salaryfile object, which is then put back under
			// the same key.
			salaryFileObj.put("id", salaryFileId);
			billDataObj.put("salaryfile", salaryFileObj);
		}
	}

	/**
	 * 非周期性业务数据表单导入时冗余调整
	 * 
	 * @param billData
	 */
	private void salaryFileRedundanceBuild(List<ImportBillData> billData) {
		Object[] salaryFileNumbers = billData.stream()
				.map(bill -> bill.getData().getJSONObject("salaryfile")).filter(obj -> obj != null)
				.map(obj -> obj.getString("number")).toArray();
		String field = "number,org.id,payrollregion.id,payrollgroup.id,adminorg.id,empgroup.id";
		QFilter filter = new QFilter("number", "in", salaryFileNumbers);
		filter.and(BaseDataHisHelper.getHisCurrFilter());
		filter.and("status", "=", "C");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject[] queryDatas = helper.query(field, new QFilter[] { filter });
		if (queryDatas == null || queryDatas.length == 0) {
			return;
		}
		Map<String, Map<String, Long>> cacheDataMap = new HashMap<String, Map<String, Long>>(queryDatas.length);
		for (DynamicObject dataObj : queryDatas) {
			String number = dataObj.getString("number");
			Map<String, Long> redundanceMap = cacheDataMap.get(number);
			// A repeated number reuses its map, so the later result row's ids win.
			if(redundanceMap == null || redundanceMap.size() == 0) {
				redundanceMap = new HashMap<String, Long>(4);
			}
			redundanceMap.put("org", dataObj.getLong("org.id"));
			redundanceMap.put("payrollregion", dataObj.getLong("payrollregion.id"));
			redundanceMap.put("payrollgroup", dataObj.getLong("payrollgroup.id"));
			redundanceMap.put("adminorg", dataObj.getLong("adminorg.id"));
			redundanceMap.put("empgroup", dataObj.getLong("empgroup.id"));
			cacheDataMap.put(number, redundanceMap);
		}
		for (ImportBillData importBillData : billData) {
			JSONObject billDataObj = importBillData.getData();
			JSONObject salaryFileObj = billDataObj.getJSONObject("salaryfile");
			if (salaryFileObj == null || salaryFileObj.size() == 0) {
				continue;
			}
			String salaryFilenumber = salaryFileObj.getString("number");
			Map<String, Long> otherMap = cacheDataMap.get(salaryFilenumber);
			// Rows whose salary file was not found keep whatever org and group values the import
			// file gave.
			if(otherMap != null && otherMap.size() != 0){
				Long orgId = otherMap.get("org");
				if(orgId != null && orgId != 0){
					JSONObject orgObj = new JSONObject();
					orgObj.put("importprop","number");
					orgObj.put("id", orgId);
					billDataObj.put("org", orgObj);
				}
				Long regionId = otherMap.get("payrollregion");
				if(regionId != null && regionId != 0){
					JSONObject regionObj = new JSONObject();
					regionObj.put("importprop","number");
					regionObj.put("id", regionId);
					billDataObj.put("payrollregion", regionObj);
				}
				Long groupId = otherMap.get("payrollgroup");
				if(groupId != null && groupId != 0){
					JSONObject groupObj = new JSONObject();
					groupObj.put("importprop","number");
					groupObj.put("id", groupId);
					billDataObj.put("payrollgroup", groupObj);
				}
				Long adminOrgId = otherMap.get("adminorg");
				if(adminOrgId != null && adminOrgId != 0){
					JSONObject adminOrgObj = new JSONObject();
					adminOrgObj.put("importprop","number");
					adminOrgObj.put("id", adminOrgId);
					billDataObj.put("adminorg", adminOrgObj);
				}
				Long empId = otherMap.get("empgroup");
				if(empId != null && empId != 0){
					JSONObject empObj = new JSONObject();
					empObj.put("importprop","number");
					empObj.put("id", empId);
					billDataObj.put("empgroup", empObj);
				}
			}
		}
	}

	/**
	 * 错误信息输出日志
	 * 
	 * @param rowIndex
	 * @param errorMsg
	 * @param logger
	 */
	private void log(int rowIndex, String errorMsg, ImportLogger logger) {
		// If the row already has log entries, the message is appended to its cached list.
		// Otherwise a new entry is created and marked as failed through logger.log(...).fail().
		Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
		if (logCache.get(rowIndex) != null) {
			logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
			logger.setLogCache(logCache);
		} else {
			logger.log(rowIndex, errorMsg).fail();
		}
	}
}
