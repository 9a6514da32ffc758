// Stand-in of the maker's shared library: what happens when the user clicks a background task's floating entry.
package kd.hr.hbp.formplugin.web.bgtask;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

/**
 * 后台任务点击处理：任务类型的元数据（与任务类型同名）plugins 中登记本类的子类；
 * 任务仍在运行时调用 excuteOnRunningTask，已结束时调用 excuteOnEndTask。
 */
public abstract class AbstractBizTaskClick {
    private String taskId;
    private IFormView mainView;
    private JobFormInfo jobFormInfo;

    /** 宿主：用户在主页面上点了该后台任务。 */
    @SuppressWarnings("unchecked")
    public void click(String taskId, IFormView mainView) {
        DynamicObject task = Store.get().find("hbp_bgtask", taskId);
        this.taskId = taskId;
        this.mainView = mainView;
        this.jobFormInfo = new JobFormInfo(task == null ? null : JSON.parseObject(task.getString("params"), Map.class));
        boolean ended = task != null && !"running".equals(task.getString("status"));
        if (ended) {
            excuteOnEndTask(mainView);
        } else {
            excuteOnRunningTask(mainView);
        }
    }

    protected void excuteOnEndTask(IFormView parentView) {
        ((FormView) parentView).show("background task " + taskId + " ended");
    }

    protected void excuteOnRunningTask(IFormView parentView) {
        ((FormView) parentView).show("background task " + taskId + " still running");
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    /** 该任务的进度页面是否还开着。 */
    public boolean isExistProgressForm() {
        String pageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(mainView, taskId);
        FormView view = pageId == null ? null : Host.view(pageId);
        return view != null && view.isOpened();
    }

    public void setProgressPageId(String pageId) {
        HRBackgroundTaskHelper.getInstance().setProgressPageId(taskId, pageId);
    }
}
