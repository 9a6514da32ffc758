/*
 * Imports bank card rows in batches and hands them to a remote personnel service in one call per
 * batch. save drops rows that already have logged errors, runs the rest through the multithreaded
 * validator and the importable-data filter, then passes the survivors to dealImportableData. That
 * method pre-generates one id per row, maps each employee to its current person id with one query,
 * and builds one map per row. If the service call succeeds, every row's index range is added to
 * the logger's delete rows; otherwise the message is logged against each row of the batch, as it
 * is when validation or filtering throws.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class PersonBankCardImportPlugin extends BatchImportPlugin
{

    private static final Log LOGGER = LogFactory.getLog(PersonBankCardImportPlugin.class);

    /**
     * Returned by getBatchImportSize as the number of rows the import framework groups into one
     * batch for save.
     */
    private static final int BATCH_IMPORT_SIZE = 1000;

    private static final String KEY_ID = "id";

    private static final String KEY_USER_NAME = "username";

    private static final String KEY_ACCOUNT_NAME = "accountname";
    /**
     * These dotted keys are used twice: as read paths on the validated row object and as the keys
     * of the map sent to the bank card service.
     */
    private static final String KEY_BANK_DEPOSIT_ID = "bankdeposit.id";
    private static final String KEY_CARD_PURPOSE = "cardpurpose";
    private static final String KEY_CARD_PURPOSE_ID = "cardpurpose.id";
    private static final String KEY_ACCOUNT_RELATION_ID = "accountrelation.id";
    private static final String KEY_BANK_CARD_NUM = "bankcardnum";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_EMPLOYEE_ID = "employee.id";
    private static final String KEY_PERSON_ID = "person.id";

    private static final String KEY_NUMBER = "number";
    //hrpi基础服务
    private static final String KEY_HRPI = "hrpi";
    /**
     * Entity name used only to generate the new bank card ids in advance, one per importable row.
     */
    private static final String KEY_HRPI_PER_BANK_CARD = "hrpi_perbankcard";
    private static final String KEY_PER_BANK_CARD_SERVICE = "IHRPIPerBankCardService";

    /**
     * Service method invoked with a single argument, the list of per-row maps built in
     * dealImportableData.
     */
    private static final String KEY_ADD_PER_BANK_CARD_NO_PER = "addPerBankCardNoPer";

    public String getBillFormId() {
        return super.getBillFormId();
    }

    @Override
    protected boolean isForceBatch() {
        // Forcing batch mode means rows reach this plugin through save in groups rather than one
        // at a time.
        return true;
    }

    /**
     * 设置导入批次大小
     *
     * @return
     */
    @Override
    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * 批量保存待导入单据
     *
     * @param bills  待导入单据
     * @param logger 日志记录器
     * @return 批量执行接口结果
     */
    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {

        LOGGER.error("-----------save()-----------------");

        List<ImportRowEntity> rightBills = new ArrayList<>(10);

        // 获取错误日志
        for (ImportBillData rowData : bills) {
            // The log cache is keyed by a row's start index, so any row that already has a logged
            // entry is counted and failed here and never reaches validation.
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            int index = rowData.getStartIndex();
            List<ImportLogger.ImportLog> logList = logCache.get(index);
            if (logList != null && logList.size() > 0) {
                logger.tick();
                logger.fail();
            } else {
                // Start and end indexes are kept so later steps can map results back to the sheet
                // rows.
                ImportRowEntity rowInfo = new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), rowData.getData());
                rightBills.add(rowInfo);
            }

        }

        MainEntityType mainEntityType = super.buildMainEntityType(null);
        try {
            long begin = System.currentTimeMillis();
            // call() runs the validator synchronously in this thread; its output then goes through
            // filterImportableData, which keeps only the rows that can be imported.
            List<ImportRowEntity> rowInfos = new SalaryFileBlockBatchImportPlugin.MutiThreadValidator(mainEntityType, rightBills, logger, ctx, null).call();

            List<ImportRowEntity> importableRowInfos = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);

            dealImportableData(importableRowInfos, mainEntityType, logger);

            LOGGER.info("perBankCard  cost :{}", System.currentTimeMillis() - begin);
        } catch (Exception e) {
            // Any validation or save exception fails every row of the batch with its message.
            LOGGER.error("mutil thread validate error : ", e);
            for (ImportRowEntity row : rightBills) {
                SalaryFileImportDataOperate.log(row.getRowIndex(), e.getMessage(), logger);
            }
        }
        return null;
    }

    private static void dealImportableData(List<ImportRowEntity> importableRowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        if (importableRowInfos.isEmpty()) {
            return;
        }
        ORM orm = ORM.create();
        // Ids are consumed in row order through index, so this array and importableRowInfos must
        // keep the same length and order.
        long[] perBankCardIds = orm.genLongIds(KEY_HRPI_PER_BANK_CARD, importableRowInfos.size());

        int index = 0;
        String currEntity = mainEntityType.getName();
        List<int[]> rows = new ArrayList<>(10);

        List<Map<String, Object>> bankCardList = new ArrayList<>(16);
        Map<Long, Long> employeePersonMap = new HashMap<>(16);

        List<Long> employeeIdList = importableRowInfos.stream().map(importableRowInfo -> importableRowInfo.getEntityDyobj(currEntity).getLong(KEY_EMPLOYEE_ID)).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(employeeIdList)) {
            return;
        }

        // One query resolves every employee at once; the history filter limits results to current
        // versions. If duplicate employee ids are returned, the last person id wins in the map.
        SWCDataServiceHelper emlployeeHelper = new SWCDataServiceHelper("hrpi_employee");
        QFilter employeeFilter = new QFilter(KEY_ID, "in", employeeIdList);
        employeeFilter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] employeeResults = emlployeeHelper.query("id,person.id", new QFilter[]{employeeFilter});
        for (DynamicObject employeeResult: employeeResults) {
            Long employeeId = employeeResult.getLong(KEY_ID);
            Long personId = employeeResult.getLong(KEY_PERSON_ID);
            employeePersonMap.put(employeeId,personId);
        }

        for (ImportRowEntity importableRowInfo : importableRowInfos) {
            Map<String, Object> variableMap = new HashMap<>(16);
            DynamicObject dynamicObject = importableRowInfo.getEntityDyobj(currEntity);
            Long employeeId = dynamicObject.getLong(KEY_EMPLOYEE_ID);

            // rows stores [start, end] per row, for example {3,3} and {4,5}, in the same order as
            // bankCardList.
            rows.add(new int[]{importableRowInfo.getRowIndex(), importableRowInfo.getEndRowIndex()});
            variableMap.put(KEY_ID, perBankCardIds[index++]);
            variableMap.put(KEY_USER_NAME, dynamicObject.getString(KEY_ACCOUNT_NAME));
            variableMap.put(KEY_BANK_DEPOSIT_ID, dynamicObject.getLong(KEY_BANK_DEPOSIT_ID));

            // Card purpose is a multi-valued collection, so its ids are sent as a list under
            // cardpurpose.id.
            List<Long> cardPurposeList = dynamicObject.getDynamicObjectCollection(KEY_CARD_PURPOSE).stream().map(t -> (Long) t.getLong(KEY_ID)).collect(Collectors.toList());
            variableMap.put(KEY_CARD_PURPOSE_ID, cardPurposeList);
            variableMap.put(KEY_ACCOUNT_RELATION_ID, dynamicObject.getLong(KEY_ACCOUNT_RELATION_ID));
            variableMap.put(KEY_BANK_CARD_NUM, dynamicObject.getString(KEY_BANK_CARD_NUM));
            variableMap.put(KEY_DESCRIPTION, dynamicObject.getString(KEY_DESCRIPTION));
            variableMap.put(KEY_EMPLOYEE_ID, employeeId);
            // An employee with no current record yields a null person id in the payload.
            variableMap.put(KEY_PERSON_ID, employeePersonMap.get(employeeId));


            bankCardList.add(variableMap);
        }
        try {
            long begin = System.currentTimeMillis();
            // The whole batch goes in one remote call, so the outcome is all or nothing; unboxing
            // a null result would throw and be handled by the catch below.
            boolean isSuccess = (boolean) SWCMServiceUtils.invokeHRMPService(KEY_HRPI, KEY_PER_BANK_CARD_SERVICE, KEY_ADD_PER_BANK_CARD_NO_PER, new Object[]{bankCardList});
            LOGGER.info("insert perBankCard  cost :{}", System.currentTimeMillis() - begin);

            if (isSuccess) {
                // On success every row of the batch is added to the logger's delete rows.
                List<int[]> delRows = logger.getDelRows();
                delRows.addAll(rows);
                logger.setDelRows(delRows);
            } else {
                // On failure the message is logged against each row of the batch.
                String msg = ResManager.loadKDString("导入异常，请联系管理员。", "PersonBankCardImportPlugin_0", "swc-hsas-formplugin", new Object[0]);
                for (int[] row : rows) {
                    SalaryFileImportDataOperate.log(row[0], msg, logger);
                }
            }
        } catch (Exception e) {
            LOGGER.error("import data error, msg: ", e);
            for (int[] row : rows) {
                SalaryFileImportDataOperate.log(row[0], e.getMessage(), logger);
            }
        }
    }
}
