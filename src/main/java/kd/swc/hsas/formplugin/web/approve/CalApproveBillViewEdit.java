/*
 * Turns the approval bill form into a read-only preview when it is opened with an "ispreview"
 * custom parameter, and deletes the temporary preview data when the page is released. After
 * binding, the preview hides the flow panel, action buttons and several fields, and expands two
 * panels. It also strips the preview prefix from the bill number and copies the template value,
 * clearing the data-changed flag so the page is not treated as edited. On release, the "pkId"
 * custom parameter identifies the approval bill and its item-account rows to delete.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 审批单查看/编辑插件
 *
 */
public class CalApproveBillViewEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject eventObject) {
        // Only emptiness is checked, so any non-empty value switches preview mode on, both here
        // and in pageRelease.
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {// 预览操作

            // 隐藏右侧流程面板
            SplitContainer panel = (SplitContainer) this.getView().getControl("splitcontainerap");
            panel.hidePanel(SplitDirection.right, true);

            // 隐藏按钮
            this.getView().setVisible(Boolean.FALSE, "bar_modify", "bar_save", "bar_changetpl", "bar_submit",
                    "bar_viewflowchart");
            // 隐藏审批单模板字段
            this.getView().setVisible(Boolean.FALSE, "advconap");
            // 设置单据标题字段不可录入
            this.getView().setEnable(Boolean.FALSE, "billname");
            // 隐藏申请人字段
            this.getView().setVisible(Boolean.FALSE, "headpanelview");
            // 隐藏申请单号字段
            this.getView().setVisible(Boolean.FALSE, "billno");
            // 设置描叙不可录入
            this.getView().setEnable(Boolean.FALSE, "description");
            // 流程步骤展开
            Container baseInfoPanel = (Container) this.getView().getControl("flexpanelap71");
            baseInfoPanel.setCollapse(false);
            // 基本信息展开
            Container overallViewPanel = (Container) this.getView().getControl("overallview");
            overallViewPanel.setCollapse(false);

            // 审批单加载变更模板，清空变更标识
            getView().getModel().setDataChanged(false);

            // 去掉单号的预览前缀
            getModel().setValue("billno", SWCStringUtils.split((String) getModel().getValue("billno"), "PREVIEW_")[1]);
            // 审批单设置审批后模板
            getModel().setValue("approvebilltplv", getModel().getValue("approvebilltpl"));

            //不触发数据变更
            getModel().setDataChanged(false);

        }

    }

    @Override
    public void pageRelease(EventObject event) {
        super.pageRelease(event);

        Object pkIdParam = this.getView().getFormShowParameter().getCustomParam("pkId");
        Long pkId = null;
        if (pkIdParam != null) {
            // Going through String.valueOf accepts the key whether it was passed as a number or as
            // text; a non-numeric value throws NumberFormatException.
            pkId = Long.parseLong(String.valueOf(pkIdParam));
        }
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        // Data is deleted only for preview pages with a known pkId, so closing a normally opened
        // bill never removes anything.
        if (StringUtils.isNotEmpty(ispreview) && ObjectUtils.isNotEmpty(pkId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
            helper.deleteOne(pkId);
            // The same helper is reused by switching its entity name, so the item-account rows
            // linked through approvebill are removed after the bill itself.
            helper.setEntityName("hsas_itemaccount");
            helper.deleteByFilter(new QFilter("approvebill", "=", pkId).toArray());
        }
    }
}
