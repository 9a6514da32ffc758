/*
 * Keeps the person, nationality and insurance types of a Vietnam insurance record in step with the
 * chosen employee and insured status. Whenever either field changes, the employee's person is
 * copied to the model. Its nationality is read from the current version of hrpi_pernontsprop, and
 * the insurancetypes value is derived from the insured status and whether the nationality is
 * VnInsuInfoConstants.VIETNAM. Choosing an employee with no nationality is rejected and the
 * employee is cleared.
 */
package kd.swc.hsas.formplugin.web.vninsuinfo;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.common.constants.VnInsuInfoConstants;
import kd.swc.hsas.common.enums.InSuranceTypesEnum;
import kd.swc.hsas.common.enums.InsuredStatusEnum;

/**
 * Description: 越南社保信息界面插件
 */
public class VnInsuInfoEditPlugin extends AbstractFormPlugin {

    /**
     * Preset insurancetypes values, written in the comma-wrapped form the field is set with.
     */
    public static final String VIETNAM_INSURANCE = ",1,2,4,";
    public static final String NOT_VIETNAM_INSURANCE = ",1,2,";
    public static final String CURRENT_VERSION = "1";
    private static final String[] COPY_FIELDS = {"employee", "person", "nationality", "insuredstatus",
        "insurancetypes", "vninsurunit"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 复制：列表以 copyDataId 传来焦点行的 id，新增界面带出该记录的内容（员工在前，其联动先行，保险种类随后按原记录写回）。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String copyDataId = getView().getFormShowParameter().getCustomParam("copyDataId");
        if (StringUtils.isEmpty(copyDataId)) {
            return;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(Long.valueOf(copyDataId), "hrpi_vninsuinfo");
        for (String field : COPY_FIELDS) {
            getModel().setValue(field, source.get(field));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Both triggers run the same sync, because insurance types depend on the person's
        // nationality and on the insured status.
        if ("employee".equals(name) || "insuredstatus".equals(name)) {
            DynamicObject person = getModel().getDataEntity().getDynamicObject("employee.person");
            // With no employee, or an employee without a person, the derived fields are cleared.
            if (person == null) {
                getModel().setValue("nationality", null);
                getModel().setValue("insurancetypes", null);
                return;
            }
            getModel().setValue("person", person);
            QFilter qFilter = new QFilter("person.id", "=", person.getLong("id"));
            // Only the current-version nationality record is used.
            qFilter.and("iscurrentversion", "=", CURRENT_VERSION);
            DynamicObject pernonTsprop = BusinessDataServiceHelper.loadSingle("hrpi_pernontsprop",
                    "nationality", qFilter.toArray());
            // With no such record, the nationality is treated as missing.
            DynamicObject employeeNationality = pernonTsprop == null ? null
                    : pernonTsprop.getDynamicObject("nationality");
            // The rejection applies only when the employee changes. On a status change, a missing
            // nationality just sets nationality to null, and the id check below leaves
            // insurancetypes untouched.
            if ("employee".equals(name) && employeeNationality == null) {
                String tips = ResManager.loadKDString("{0}（工号{1}）的人员信息“国籍（地区）”未维护，无法选中。",
                        "VnInsuInfoEditPlugin_01",
                        "swc-hsas-formplugin",
                        new Object[]{person.getString("name"), person.getString("number")});
                this.getView().showErrorNotification(tips);
                getModel().setValue("nationality", null);
                getModel().setValue("insurancetypes", null);
                getModel().setValue("employee", null);
                return;
            }
            if (pernonTsprop == null) {
                getModel().setValue("nationality", null);
                return;
            }
            getModel().setValue("nationality", pernonTsprop.getDynamicObject("nationality"));
            long natioNalityId = pernonTsprop.getLong("nationality.id");
            String insuredStatus = getModel().getDataEntity().getString("insuredstatus");
            // Example: an enrolled status with the Vietnam nationality id gives ",1,2,4,", while
            // any other nationality gives ",1,2,". Medical-only gives the medical code alone, and
            // any other status clears the field. An empty status or nationality id 0 leaves
            // insurancetypes unchanged.
            if (StringUtils.isNotEmpty(insuredStatus) && natioNalityId != 0L) {
                if (InsuredStatusEnum.ENROLL_SOCIAL_INSURANCE.getCode().equals(insuredStatus)) {
                    if (VnInsuInfoConstants.VIETNAM.longValue() == natioNalityId) {
                        getModel().setValue("insurancetypes", VIETNAM_INSURANCE);
                    } else {
                        getModel().setValue("insurancetypes", NOT_VIETNAM_INSURANCE);
                    }
                } else if (InsuredStatusEnum.MEDICAL_ONLY.getCode().equals(insuredStatus)) {
                    getModel().setValue("insurancetypes", InSuranceTypesEnum.MEDICAL_INSURANCE.getCode());
                } else {
                    getModel().setValue("insurancetypes", null);
                }
            }
        }
    }
}
