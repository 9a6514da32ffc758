// Stand-in of the maker's shared library: background tasks, kept in the store (hbp_bgtask) and shown on the page that started them.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public final class HRBackgroundTaskHelper {
    private static final String ENTITY = "hbp_bgtask";
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** 新建后台任务，返回任务标识。 */
    public String createBaskgroundTask(String type, String name, boolean showProgress, String pageId, Map<String, Object> params) {
        DynamicObject task = new DynamicObject(new DynamicObjectType(ENTITY));
        task.set("type", type);
        task.set("name", name);
        task.set("pageid", pageId);
        task.set("params", JSON.toJSONString(params));
        task.set("progress", 0);
        task.set("status", "running");
        Object id = Store.get().put(ENTITY, task);
        show(pageId, "background task " + id + " \"" + name + "\" started");
        return String.valueOf(id);
    }

    /** 新建挂在主页面与父页面上的后台任务，返回任务标识。 */
    public String createBaskgroundTask(String type, String name, boolean showProgress, String mainPageId, String parentPageId,
            Map<String, Object> params) {
        return createBaskgroundTask(type, name, showProgress, parentPageId, params);
    }

    /** 在页面上展示后台任务（进度浮窗）。 */
    public void showBaskgroundTask(String taskId) {
        DynamicObject task = Store.get().find(ENTITY, taskId);
        if (task != null) {
            show(task.getString("pageid"), "background task " + taskId + " \"" + task.getString("name") + "\" shown");
        }
    }

    /** 结束后台任务，status 为结束状态（如 COMPLETED）。 */
    public void confirmEndTask(String taskId, String status) {
        feedbackStatus(taskId, status, "", null);
    }

    /** 后台任务的状态（如 COMPLETED）。 */
    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> data) {
        DynamicObject task = Store.get().find(ENTITY, taskId);
        if (task == null) {
            return;
        }
        task.set("status", status);
        task.set("desc", desc);
        Store.get().put(ENTITY, task);
        show(task.getString("pageid"), "background task " + taskId + " \"" + task.getString("name") + "\": " + status);
    }

    /** 后台任务的进度（0 - 100）；到 100 即完成。 */
    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        DynamicObject task = Store.get().find(ENTITY, taskId);
        if (task == null) {
            return;
        }
        task.set("progress", progress);
        task.set("status", progress >= 100 ? "done" : "running");
        task.set("desc", desc);
        Store.get().put(ENTITY, task);
        show(task.getString("pageid"), "background task " + taskId + " \"" + task.getString("name") + "\": " + progress + "%");
    }

    private static void show(String pageId, String line) {
        FormView view = pageId == null ? null : Host.view(pageId);
        if (view != null) {
            view.show(line);
        }
    }

    /** 任务的进度页面标识；还没有进度页面时为 null。 */
    public String getProgressPageId(kd.bos.form.IFormView mainView, String taskId) {
        DynamicObject task = Store.get().find(ENTITY, taskId);
        return task == null ? null : task.getString("progresspageid");
    }

    /** 记下任务的进度页面。 */
    public void setProgressPageId(String taskId, String pageId) {
        DynamicObject task = Store.get().find(ENTITY, taskId);
        if (task != null) {
            task.set("progresspageid", pageId);
            Store.get().put(ENTITY, task);
        }
    }
}
