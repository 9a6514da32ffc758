/*
 * Walks the historical data migration guide for import task 7001 through the Runner, checking the
 * stored data status, task status and messages after each stage. setUp opens the guide with task,
 * template and org parameters, and the two helpers read a temporary row's datastatus and the
 * task's taskstatus from Store. The stages run in the order predeal, check, audit, write and
 * unwrite, and each assertion depends on the status the stage before it left. Other tests cover
 * the tab list, the lock a second guide sees, and stages blocked by a closed task or a missing
 * permission.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 历史数据迁移向导：页签加载中间表列表，预处理、校验、审核、写入、反写入各阶段改数据与任务状态，经替身宿主执行。
 */
class ImportTaskGuideTest {
    private Runner runner;

    @BeforeEach
    void setUp() throws Exception {
        runner = new Runner(Files.readString(Paths.get("examples/importtask.json")));
        // creator=1 is the user that a second guide on the same task later names as holding the
        // lock.
        runner.exec("open hsas_importtaskguide importTaskId=7001L importTaskName=2023年历史工资 migrationtplId=71L writetasktype=0 creator=1 orgId=10L");
    }

    private String status(long id) {
        return Store.get().find("hsas_temporarydata", id).getString("datastatus");
    }

    private String taskStatus() {
        return Store.get().find("hsas_importtask", 7001L).getString("taskstatus");
    }

    @Test
    void tabsLoadTaskRowsAndSecondGuideFindsTaskLocked() {
        assertEquals("数据导入", runner.current().getFormShowParameter().getCaption());
        runner.exec("focus hsas_importtaskguide");
        // The tab loads the task's four temporary rows into an embedded list filtered by task
        // 7001.
        String shown = runner.exec("tab tabap dealandcheck");
        assertTrue(shown.contains("opened: bos_list \"数据处理与校验\" (InContainer)"), shown);
        assertTrue(shown.contains("rows: 4 filters [importtask = 7001]"), shown);
        assertEquals(Boolean.FALSE, runner.current().getFormShowParameter().getCustomParam("isLocked"));
        // A second guide opened on the same task while the first is still open finds it locked by
        // user 1 and gets isLocked TRUE.
        shown = runner.exec("open hsas_importtaskguide importTaskId=7001L migrationtplId=71L");
        assertTrue(shown.contains("数据已被用户（1）锁定"), shown);
        assertEquals(Boolean.TRUE, runner.current().getFormShowParameter().getCustomParam("isLocked"));
    }

    @Test
    void preDealCheckAuditWriteAndUnwrite() {
        // Predeal opens a progress board and updates the rows: 8001's status, 8003's missing-file
        // error, 8002's payroll task number, and the task status.
        String shown = runner.exec("op donothing_datapredeal");
        assertTrue(shown.contains("opened: hsas_datacheckprogress \"数据预处理看板\""), shown);
        assertEquals("1", status(8001L));
        assertEquals("薪资档案“SF799”不存在。", Store.get().find("hsas_temporarydata", 8003L).getString("errormsg"));
        assertEquals("HIS-G801-2023-01", Store.get().find("hsas_temporarydata", 8002L).getString("caltask.number"));
        assertEquals("1", taskStatus());
        runner.exec("close");
        // The background-task entry reports the finished task through isTaskEnd as the string
        // true.
        assertTrue(runner.exec("bgtask").contains("background task"));
        assertEquals("true", runner.current().getFormShowParameter().getCustomParam("isTaskEnd"));
        runner.exec("close");
        runner.exec("op donothing_check");
        runner.exec("close");
        assertEquals("3", status(8001L));
        assertEquals("2", status(8004L));
        // Audit needs a selection and rejects 8004, which does not have check-success status. It
        // passes for 8001 and 8002.
        assertTrue(runner.exec("op donothing_audit").contains("请选择要执行的数据。"));
        runner.exec("select 8004");
        assertTrue(runner.exec("op donothing_audit").contains("仅能审核数据状态为校验成功的数据。"));
        runner.exec("select 8001 8002");
        assertTrue(runner.exec("op donothing_audit").contains("审核成功。"));
        // Write requires every record to be audited, so 8003 and 8004 are deleted before write is
        // run.
        assertTrue(runner.exec("op donothing_writein").contains("导入记录的数据状态均为“已审核”才可进行写入。"));
        runner.exec("select 8003 8004");
        runner.exec("op delete");
        runner.exec("op donothing_writein");
        runner.exec("close");
        assertEquals("5", status(8001L));
        assertEquals("2", taskStatus());
        // Write created a calc person with file number SF701 and linked it from row 8001.
        long calPerson = Store.get().find("hsas_temporarydata", 8001L).getLong("calperson");
        assertEquals("SF701", Store.get().find("hsas_calperson", calPerson).getString("filenumber"));
        // The verify report lists three rows for task 7001.
        assertTrue(runner.exec("op donothing_viewverifyreport").contains("rows: 3 filters [importtask.id = 7001]"));
        runner.exec("close");
        runner.exec("select 8001");
        // Unwriting 8001 deletes that calc person and moves the row status and task status back.
        runner.exec("op donothing_unwritein");
        assertEquals("4", status(8001L));
        assertNull(Store.get().find("hsas_calperson", calPerson));
        assertEquals("1", taskStatus());
    }

    @Test
    void closedTaskAndMissingPermissionBlockStages() {
        // The user has no import permission on this task, so the import stage is refused.
        assertTrue(runner.exec("op donothing_import").contains("无“历史数据迁移任务”的“导入”权限"));
        kd.bos.dataentity.entity.DynamicObject task = Store.get().find("hsas_importtask", 7001L);
        // Once taskstatus is 7, predeal is refused as a closed task and row 8001 keeps status 0.
        task.set("taskstatus", "7");
        Store.get().put("hsas_importtask", task);
        assertTrue(runner.exec("op donothing_datapredeal").contains("任务已关闭，无法操作。"));
        assertEquals("0", status(8001L));
    }
}
