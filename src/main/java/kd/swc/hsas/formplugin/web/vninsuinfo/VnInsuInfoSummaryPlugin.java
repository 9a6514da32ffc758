/*
 * Drives the Vietnamese social insurance info form. On the view form it fills the header with the
 * person's name, number, portrait, company, department and position, and switches between a
 * read-only layout and an edit layout. The modify operation unlocks the fs_baseinfo panel and
 * swaps the modify button for save and cancel. A successful save or a cancel restores the
 * read-only layout. Changing the insured status rewrites the insurance types from the status and
 * the nationality, and hisinfo opens the history view in a new tab with the current record's key
 * and employee details.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.common.constants.VnInsuInfoConstants;
import kd.swc.hsas.common.enums.InSuranceTypesEnum;
import kd.swc.hsas.common.enums.InsuredStatusEnum;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;

public class VnInsuInfoSummaryPlugin extends AbstractFormPlugin {

    /**
     * Property path read for the number label when the view form binds its data.
     */
    public static final String EMPLOYEE_PERSON_NUMBER = "employee.person.number";
    // 越南国籍员工的保险种类value:,1,2,4,
    public final static String VIETNAM_INSURANCE = ",1,2,4,";
    // 非越南国籍员工的保险种类value:,1,2,
    public final static String NOT_VIETNAM_INSURANCE = ",1,2,";
    public final static String CURRENT_VERSION = "1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Header filling runs only for the view form id, and any other form using this plugin skips
     * it. The initial read-only layout is also set from here, through setHeadInfo.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("hsas_vninsuinfoview_ly".equals(formId)) {
            // The person id and the position/org relation may both be null. In that case
            // setHeadInfo only blanks the organisation labels and leaves the edit controls
            // untouched.
            DynamicObject entity = this.getModel().getDataEntity(true);
            Long personId = this.getModel().getDataEntity().getLong("employee.person.id");
            DynamicObject empposorgrel = this.getModel().getDataEntity().getDynamicObject("empposorgrel");
            Label employeeLab = (Label)this.getView().getControl("employeelab");
            Label numberLab = (Label)this.getView().getControl("numberlab");
            employeeLab.setText(entity.getString("employee.person.name"));
            numberLab.setText(entity.getString(EMPLOYEE_PERSON_NUMBER));
            // 设置头像、所属公司、部门、岗位
            this.setHeadInfo(personId, empposorgrel);
        }
    }

    /**
     * Only insuredstatus changes rewrite insurancetypes, and only when the status is non-empty and
     * a nationality is chosen (id not 0). Otherwise the existing value stays. Enrolment maps by
     * nationality, medical-only maps to the single medical code, and any other status clears the
     * field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("insuredstatus".equals(name)){
            long natioNalityId = this.getModel().getDataEntity().getLong("nationality.id");
            String insuredStatus = this.getModel().getDataEntity().getString("insuredstatus");
            if (StringUtils.isNotEmpty(insuredStatus) && natioNalityId != 0){
                // 参保状态为加入社保
                if (InsuredStatusEnum.ENROLL_SOCIAL_INSURANCE.getCode().equals(insuredStatus)){
                    // 越南国籍与非越南国籍的保险种类不同
                    if (VnInsuInfoConstants.VIETNAM.longValue() == natioNalityId){
                        // For example, an enrol status with a nationality id equal to
                        // VnInsuInfoConstants.VIETNAM stores ",1,2,4,". Any other non-zero
                        // nationality stores ",1,2,". Both values are comma-delimited with a
                        // leading and a trailing comma.
                        this.getModel().setValue("insurancetypes", VIETNAM_INSURANCE);
                    }else{
                        this.getModel().setValue("insurancetypes", NOT_VIETNAM_INSURANCE);
                    }
                }else if(InsuredStatusEnum.MEDICAL_ONLY.getCode().equals(insuredStatus)){
                    // 仅医疗保险时，保险种类为医疗保险
                    this.getModel().setValue("insurancetypes", InSuranceTypesEnum.MEDICAL_INSURANCE.getCode());
                }else{
                    this.getModel().setValue("insurancetypes", null);
                }
            }
        }
        // Refreshes the insurance types control after every property change, not only after
        // insuredstatus changes.
        this.getView().updateView("insurancetypes");
    }

    /**
     * 查询人员信息
     */
    private DynamicObject getEmployeeDyobj(long personId) {
        // Fetches at most one hsas_employee row for the person. The caller leaves the portrait
        // unchanged when nothing is found.
        QFilter filter = new QFilter("person.id", "=", personId);
        return QueryServiceHelper.queryOne("hsas_employee", "person.headsculpture, empnumber, person.name, person.id",
                filter.toArray());
    }

    @Override
    /**
     * 单据操作前事件
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String formId = this.getView().getFormShowParameter().getFormId();
        String operateKey = source.getOperateKey();
        // 只针对查看页面的取消操作
        if ("hsas_vninsuinfoview_ly".equals(formId) && ("cancel").equals(operateKey)){
            // Cancel on the view form puts back the read-only layout before the operation runs.
            // Modify is shown, the status label, save and cancel are hidden, and the base info
            // panel is locked again.
            this.getView().setVisible(Boolean.TRUE, "modify");
            this.getView().setVisible(Boolean.FALSE, "insuredstatuslab", "cancel", "save");
            this.getView().setEnable(Boolean.FALSE, "fs_baseinfo");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // A failed save skips the layout change, so the fields stay editable for correction. Keys
        // other than modify, save and hisinfo do nothing here.
        switch (itemKey){
            case "modify":
                this.getView().setVisible(Boolean.FALSE, "insuredstatuslab","modify");
                this.getView().setVisible(Boolean.TRUE, "cancel","save");
                this.getView().setEnable(Boolean.TRUE, "fs_baseinfo");
                break;
            case "save":
                if (operationResult.isSuccess()){
                    this.getView().setEnable(Boolean.FALSE, "fs_baseinfo");
                    this.getView().setVisible(Boolean.FALSE, "insuredstatuslab","bar_save","save","cancel");
                    this.getView().setVisible(Boolean.TRUE, "modify");
                }
                break;
            case "hisinfo":
                //打开越南社保信息的历史版本页面
                OpenFormHisInfoList();
                break;
        }
    }

    /**
     * 打开越南社保信息的历史版本页面
     */
    private void OpenFormHisInfoList() {
        // Assumes the record has an employee with a person. The insurance unit id is passed as a
        // string.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        DynamicObject person = employee.getDynamicObject("person");
        Map<String,Object> paramsMap = new HashMap<String, Object>(16);
        paramsMap.put("employeeId",employee.getLong("id"));
        paramsMap.put("personName",person.getString("name"));
        paramsMap.put("personNumber",person.getString("number"));
        paramsMap.put("vninsurunitId",dataEntity.getString("vninsurunit.id"));
        DynamicObject empPosOrgRel = dataEntity.getDynamicObject("empposorgrel");
        // The company, department and position keys are added only when the position/org relation
        // is set. Each value is the related name, or null when that part is missing.
        if (empPosOrgRel != null) {
            DynamicObject company = empPosOrgRel.getDynamicObject("company");
            DynamicObject adminorg = empPosOrgRel.getDynamicObject("adminorg");
            DynamicObject postition = empPosOrgRel.getDynamicObject("position");
            paramsMap.put("company",company != null ? company.getString("name") : null);
            paramsMap.put("adminorg",adminorg != null ? adminorg.getString("name") : null);
            paramsMap.put("position",postition != null ? postition.getString("name") : null);
        }
        //打开历史版本页面，并传入当前数据的参数
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setFormId("hsas_vninsuinfhisview_ly");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The map travels as a custom parameter keyed by the target form's id, together with the
        // current record's primary key set above.
        baseShowParameter.setCustomParam("hsas_vninsuinfhisview_ly", paramsMap);
        // The caption is a localized template whose {0} is filled with the employee's person name.
        String kdString = ResManager.loadKDString("越南社保信息历史版本-{0}", "VnInsuInfoSummaryPlugin_01",
                "swc-hsas-formplugin", new Object[] {employee.getString("person.name")});
        baseShowParameter.setCaption(kdString);
        getView().showForm(baseShowParameter);
    }
    /**
     * 设置头像
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = (Image)super.getControl("imageap");
        // A null, empty or whitespace-only path falls back to the bundled default person image.
        // Any other path is expanded to a full URL by SWCImageUrlUtil.
        if(null != portraitUrl && !"".equals(portraitUrl.trim())) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }
    /**
     * 设置头像、所属公司、部门、岗位
     */
    private void setHeadInfo(Long personId, DynamicObject empposorgrel) {
        Label comanpyLab = (Label)this.getView().getControl("comanpylab");
        Label deptLab = (Label)this.getView().getControl("deptlab");
        Label postionLab = (Label)this.getView().getControl("postionlab");

        // Only when both the relation and the person id are present does this set the portrait,
        // hide save, cancel and the status label, and lock the base info panel. Otherwise it just
        // blanks the three organisation labels.
        if (empposorgrel != null && personId != null) {
            DynamicObject employeeDyObj = this.getEmployeeDyobj(personId);
            if (employeeDyObj != null) {
                setPortrait(employeeDyObj.getString("person.headsculpture"));
            }

            this.getView().setVisible(Boolean.FALSE, "insuredstatuslab","bar_save","save","cancel");
            this.getView().setEnable(Boolean.FALSE, "fs_baseinfo");

            if (empposorgrel != null){
                DynamicObject company = empposorgrel.getDynamicObject("company");
                DynamicObject adminorg = empposorgrel.getDynamicObject("adminorg");
                DynamicObject postition = empposorgrel.getDynamicObject("position");
                comanpyLab.setText(company != null ? company.getString("name"): null);
                deptLab.setText(adminorg != null ? adminorg.getString("name") : null);
                postionLab.setText(postition != null ? postition.getString("name") : null);
            }
        } else {
            comanpyLab.setText(null);
            deptLab.setText(null);
            postionLab.setText(null);
        }
    }
}
