/*
 * Runs a dialog that imports result-cover data from an uploaded Excel file for one payroll task.
 * The coverType custom parameter ("2" for calculation-result cover, any other value for segment
 * cover) sets the title and the visible labels, and it selects the ResultCoverService used for
 * template download and validation. Uploading stores the file's name, relative path and full URL
 * in model fields, and OK reads the workbook, then checks the template, duplicate items and empty
 * data. After that it creates a background task sized by row count, caches its id by traceId,
 * returns the file info to the parent and closes. Every click first checks import permission, and
 * releasing the page frees the task's import lock.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 结果覆盖数据导入页面插件
 *
 */
public class CalResultCoverImportViewPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String KEY_BTN_OK = "btnok";

    /** 下载模板包含薪酬项目 */
    private static final String KEY_BTN_DOWNLOAD = "btndownloadhasitem";

    /** 下载模板不含薪酬项目 */
    private static final String KEY_BTN_DOWNLOAD_NOITEM = "btndownloadnoitem";

    /** 重置文件 */
    private static final String KEY_BTN_RESETFILE = "btnresetfile";

    /**
     * Key of an Image control used for uploads; it is not registered for clicks.
     */
    private static final String KEY_BTN_UPLOAD = "btnupload";

    @Override
    public void initialize() {
        // 注册按钮事件
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE, KEY_BTN_DOWNLOAD_NOITEM);
        Image label = this.getControl(KEY_BTN_UPLOAD);
        // Registering as upload listener routes finished uploads to upload.
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // At first only the upload panel shows and key fields are disabled; upload and
        // propertyChanged change these.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");
        // 根据覆盖类型设置标题
        Label title = this.getControl("title");
        String coverType = getCoverType();
        String titleStr;
        // Cover type "2" gives the calculation-result title; every other value, including null,
        // gives the segment title, and each branch hides the labels of the other mode.
        if (SWCStringUtils.equals("2", coverType)) {
            titleStr = ResManager.loadKDString("计算结果覆盖", "CalResultCoverImportViewPlugin_0", "swc-hsas-formplugin");
            this.getView().setVisible(Boolean.FALSE, "labelap4");
        } else {
            titleStr =
                ResManager.loadKDString("分段覆盖数据", "CalResultCoverImportViewPlugin_3", "swc-hsas-formplugin");
            this.getView().setVisible(Boolean.FALSE, "labelap42", "flexpanelap151");
        }
        title.setText(titleStr);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        if ("importtype".equalsIgnoreCase(propertyName)) {
            // 导入方式选择时，对应的右侧是否可以选择key字段
            this.getView().setEnable(!"new".equalsIgnoreCase((String) args.getChangeSet()[0].getNewValue()),
                "keyfields");
        }
    }

    @Override
    public void click(EventObject evt) {
        // 添加点击前校验
        boolean hasPerm =
            SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae");
        if (!hasPerm) {
            getView()
                .showErrorNotification(ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。",
                    "CalResultCoverImportViewPlugin_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK:
                importData();
                break;
            case KEY_BTN_DOWNLOAD:
            case KEY_BTN_DOWNLOAD_NOITEM:
                Long taskId = getTaskId();
                String coverType = getCoverType();
                // The with-items button gives template type "1" and the no-items button gives "2";
                // the task's tax-calculation enable status goes to the export.
                String tplType = SWCStringUtils.equals(KEY_BTN_DOWNLOAD, key) ? "1" : "2";
                ResultCoverService residCoverService = CalResultCoverHelper.getResultCoverService(coverType);
                final Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
                residCoverService.exportExcelTemplate(tplType, this.getView(), taxCalEnable);

                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。",
                    "CalResultCoverImportViewPlugin_14", "swc-hsas-formplugin");
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下载导入模板",
                    "CalResultCoverImportViewPlugin_12", "swc-hsas-formplugin");
                // Both download buttons log under KEY_BTN_DOWNLOAD.
                SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_DOWNLOAD, opNameBridge, null, opDescBridge, null);
                break;
            case KEY_BTN_RESETFILE:
                resetFileInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 上传
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an empty array changes nothing.
        if (urls.length > 0) {
            final IFormView view = this.getView();
            final String url = ((String)urls[0]);
            view.setVisible(Boolean.TRUE, new String[] {"filepanel"});
            view.setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
            IDataModel model = this.getModel();
            // Takes the text after the last slash, so "a/b/data.xlsx" gives "data.xlsx"; with no
            // slash, lastIndexOf returns -1 and the whole url is kept.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            model.setValue("filename", fileName);
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            // importData reads the relative path from filepath and the resolved URL from fullpath,
            // and both must be non-blank to import.
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);

            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("文件{0}已成功上传。",
                "CalResultCoverImportViewPlugin_11", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("上传文件",
                "CalResultCoverImportViewPlugin_13", "swc-hsas-formplugin");
            // The file name fills the {0} placeholder in the log description.
            SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_UPLOAD, opNameBridge, null, opDescBridge,
                new String[] {fileName });
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the import operation lock on the payroll task whenever the page is released;
        // with no taskId, String.valueOf passes "null".
        PayrollTaskHelper.release("hsas_calpayrolltask",
            String.valueOf(getTaskId()), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    private String getCoverType() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("coverType");
    }

    private String getTraceId() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("traceId");
    }

    private Long getTaskId() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Custom parameters come from the opener; an absent key gives null.
        Long taskId = (Long)parameter.getCustomParam("taskId");
        return taskId;
    }

    private String getTaskName() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String taskId = (String)parameter.getCustomParam("taskName");
        return taskId;
    }

    private String getPageId() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String pageId = (String)parameter.getCustomParam("pageId");
        return pageId;
    }

    private void resetFileInfo() {
        // Clears name and path but not fullpath; importData still refuses, because the blank
        // filepath fails its check.
        getModel().setValue("filename", "");
        getModel().setValue("filepath", "");
        getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
        getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
    }

    private void importData() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String url = dataEntity.getString("filepath");
        String fullPath = (String)getModel().getValue("fullpath");
        // Import needs both the full URL and a non-blank relative path, otherwise the user is told
        // to upload first.
        if (SWCStringUtils.isEmpty(fullPath) || StringUtils.isBlank(url)) {
            getView()
                .showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                    "CalResultCoverImportViewPlugin_16", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        String coverType = getCoverType();
        // 数据头
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        // 数据行
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        // Receives two empty lists and fills them with header rows and data rows, which the checks
        // below read.
        CalResultCoverHelper.readExcelData(url, dataHead, dataRow);

        ResultCoverService residCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        // The template is validated against the payroll task before any data is looked at.
        boolean templateRight = residCoverService.checkExcelTemplate(dataHead, getTaskId());

        if (!templateRight) {
            getView()
                .showErrorNotification(ResManager.loadKDString("导入模板有误，请按照下载的模板填写并导入。",
                    "CalResultCoverImportViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Index 2 is the third header row, the one checked for duplicate pay items, so a template
        // that passes must yield at least three header rows.
        boolean checkItemDuplicate = residCoverService.checkItemDuplicate(dataHead.get(2));
        if (!checkItemDuplicate) {
            getView()
                .showErrorNotification(ResManager.loadKDString("导入模板存在重复的薪酬项目，请检查后重新填写。",
                    "CalResultCoverImportViewPlugin_15", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 总结果集不能为空
        if (SWCListUtils.isEmpty(dataRow)) {
            getView()
                .showErrorNotification(ResManager.loadKDString("模板数据为空，请检查后重新填写。",
                    "CalResultCoverImportViewPlugin_17", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 初始化进度条后台任务控件
        initFloatingTask(dataRow.size());
        // 返回成功的数值给编辑页面，让对应的页面处理
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("url", url);
        returnData.put("fullPath", fullPath);
        returnData.put("coverType", coverType);
        // The parent receives the OK flag, both paths and the cover type, and runs the import
        // itself.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    private void initFloatingTask(int total) {
        // Progress type, task id, row total, cover type and trace id become the background task's
        // parameters.
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("结果覆盖数据导入-{0}",
            "CalResultCoverImportViewPlugin_10", "swc-hsas-formplugin", new Object[] {getTaskName()});
        Long taskId = getTaskId();
        String traceId = getTraceId();
        String pageId = getPageId();
        params.put("progressType", "22");
        params.put("taskId", taskId);
        // 导入数据数
        params.put("total", total);
        params.put("coverType", getCoverType());
        params.put("traceId", traceId);
        // Created against the opener's page id, with the payroll task name filling the task title.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_resultcover_import", name, true, pageId, params);
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
        appCache.put("bgTaskId", bgTaskId);
    }
}
