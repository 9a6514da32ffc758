/*
 * Sets up a confirmation form for calculating payroll tasks. It fills the entries from the shared
 * task context, then shows either the start and cancel controls or only the back button and notes,
 * depending on the calculable person count. It also hides the proration preview when no valid task
 * has it enabled.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CalTaskConfirmPlugin extends CalCalPersonFormPlugin {

    private static final Log logger = LogFactory.getLog(CalTaskConfirmPlugin.class);
    private static final String BUTTON_AP = "buttonap";
    private static final String CANCEL = "cancel";
    private static final String CANCEL_LABEL = "cancal";
    private static final String NOT_CANCEL_LABEL = "flexpanelap1";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long startTime = System.currentTimeMillis();
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // 核算任务初始化
        int sumCanCalCount = initEntry(calPayRollTaskContext);
        // sumCanCalCount 可核算人员数为0 说明没有可以核算的名单 在确认页面只能显示退回按钮和说明
        getView().setVisible(sumCanCalCount == 0, BUTTON_AP, NOT_CANCEL_LABEL);
        // The two calls are complementary, so exactly one control group is visible.
        getView().setVisible(sumCanCalCount != 0, CANCEL, "startcal", CANCEL_LABEL);
        // 看任务中是否都开启补缺勤扣款，没有的话隐藏掉补缺勤扣款预览框
        boolean hasProratonTask = false;
        for(CalPayRollTask task : calPayRollTaskContext.getValidDatas()) {
            if("1".equals(task.getHandleProration())) {
                hasProratonTask = true;
                break;
            }
        }
        // The panel is only ever hidden here; otherwise it keeps its default visibility.
        if(!hasProratonTask) {
            getView().setVisible(Boolean.FALSE, "flexpanelap");
        }
        logger.info("多核算任务初始化总耗时：{}", (System.currentTimeMillis() - startTime));
    }
}
