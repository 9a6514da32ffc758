/*
 * Fills the header of the read-only Vietnam social insurance history view and locks it. After
 * binding, it reads a map custom parameter; missing keys fall back to 0 for the employee id and
 * ISEMPY for the texts. The texts go straight into the header labels. The employee id is used only
 * to look up the person's head sculpture for the portrait. When the map is absent or empty, the
 * form is left exactly as bound.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 越南社保信息查看界面插件
 */
public class VnInsuInfHisViewPlugin extends SWCDataBaseEdit {
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String PERSON_NAME = "personName";
    public static final String PERSON_NUMBER = "personNumber";
    public static final String PERSON_HEADSCULPTURE = "person.headsculpture";
    public static final String HSAS_EMPLOYEE = "hsas_employee";
    public static final String ISEMPY = "";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map customParam = (Map) this.getView().getFormShowParameter()
                .getCustomParam("hsas_vninsuinfhisview_ly");
        // Without the parameter map, the header stays blank and the save controls stay visible.
        if (CollectionUtils.isEmpty(customParam)) {
            return;
        }
        Long employeeId = customParam.containsKey(EMPLOYEE_ID)
                ? MapUtils.getLong(customParam, EMPLOYEE_ID) : 0;
        String personName = customParam.containsKey(PERSON_NAME)
                ? MapUtils.getString(customParam, PERSON_NAME) : ISEMPY;
        String personNumber = customParam.containsKey(PERSON_NUMBER)
                ? MapUtils.getString(customParam, PERSON_NUMBER) : ISEMPY;
        String company = customParam.containsKey("company") ? MapUtils.getString(customParam,
                "company") : ISEMPY;
        String adminOrg = customParam.containsKey("adminorg") ? MapUtils.getString(customParam,
                "adminorg") : ISEMPY;
        String position = customParam.containsKey("position") ? MapUtils.getString(customParam,
                "position") : ISEMPY;
        setHeadInfo(employeeId, personName, personNumber, company, adminOrg, position);
        // Hiding the save and cancel controls and disabling fs_baseinfo makes the bound record
        // view-only.
        getView().setVisible(Boolean.FALSE, "insuredstatuslab", "bar_save", "save", "cancel");
        getView().setEnable(Boolean.FALSE, "fs_baseinfo");

    }

    private void setHeadInfo(Long employeeId, String personName, String personNumber,
                             String company, String adminorg, String position) {
        Label companyLab = this.getView().getControl("comanpylab");
        Label deptLab = this.getView().getControl("deptlab");
        Label positionLab = this.getView().getControl("postionlab");
        // An id of 0 skips the query. The portrait is then not set at all, not even to the default
        // image.
        DynamicObject employeeDyObj = getEmployeeDyobj(employeeId);
        if (null != employeeDyObj) {
            setPortrait(employeeDyObj.getString(PERSON_HEADSCULPTURE));
        }
        Label employeeLab = this.getView().getControl("employeelab");
        Label numberLab = this.getView().getControl("numberlab");
        employeeLab.setText(personName);
        numberLab.setText(personNumber);
        companyLab.setText(company);
        deptLab.setText(adminorg);
        positionLab.setText(position);
    }

    /**
     * 设置人员头像
     *
     * @param portraitUrl 头像地址
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = (Image) this.getControl("imageap");
        if (portrait == null) {
            return;
        }
        // A null or whitespace-only URL shows the bundled default picture. Any other value is
        // turned into a full URL by SWCImageUrlUtil.
        if (null == portraitUrl || "".equals(portraitUrl.trim())) {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        }
    }

    /**
     * 查询人员基本信息
     * @param employeeId 员工id
     * @return 人员信息
     */
    private DynamicObject getEmployeeDyobj(long employeeId) {
        // 0 is what afterBindData passes when the map has no employeeId, so no query is made.
        if (employeeId == 0L) {
            return null;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_EMPLOYEE);
        // Only person.headsculpture is read by the caller; the texts come from the custom
        // parameter, not from here.
        return serviceHelper.queryOne("person.headsculpture, empnumber, person.name, person.id",
                employeeId);
    }
}
