/*
 * Lists the calculation step configurations of the parent form so the user can pick one, and
 * returns the chosen row to the parent. The rows come from the parent model's "cfgtreeent"
 * collection. Steps that have children, and steps whose ids are in "removeCfgIds", are left out,
 * so only leaf steps can be chosen. Child steps are shown with their top-level parent's step name
 * next to their own sub-step name.
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 步骤选择插件
 */
public class StepF7Plugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        //需要排除的步骤id
        List<Long> cfgids = (List)this.getView().getFormShowParameter().getCustomParam("removeCfgIds");

        // Reads the parent view's model directly, so this form must be opened from a form that has
        // a "cfgtreeent" entry.
        DynamicObjectCollection cfgtreeent = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("cfgtreeent");
        // Every pid in use is collected; any row whose id appears here has a child and is skipped
        // below. Top-level rows add 0 to the set.
        Set<Long> pids = cfgtreeent.stream().map(o -> o.getLong("pid")).collect(Collectors.toSet());

        //顶层步骤id到步骤名称的映射
        Map<Long, String> pidNameMap = cfgtreeent.stream().filter(o -> o.getLong("pid") == 0)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("stepname"),(x,y) ->x));

        TableValueSetter setter = new TableValueSetter();
        setter.addField("stepname", new Object[0]);
        setter.addField("substepname", new Object[0]);
        // cfgid is carried in each row so the returned row identifies the configuration it came
        // from.
        setter.addField("cfgid", new Object[0]);

        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        model.beginInit();
        for (DynamicObject cfg : cfgtreeent) {
            Long cfgId = cfg.getLong("id");
            //跳过已排除的步骤和含有子步骤的父步骤
            if((cfgids != null && cfgids.contains(cfgId)) || pids.contains(cfgId)){
                continue;
            }
            long pid = cfg.getLong("pid");
            //子步骤取父步骤的名称
            String stepname = cfg.getString("stepname");
            if(pid != 0){
                // Only top-level names are in the map, so a child whose parent is itself a child
                // gets no step name here.
                stepname = pidNameMap.get(pid);
            }
            String substepname = cfg.getString("substepname");
            setter.addRow(new Object[] { stepname,substepname,cfgId });
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if ("btnok".equals(key)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only one row is returned: the lowest selected index. The loop breaks after closing
            // the form.
            if(null != selectRows && selectRows.length != 0){
                Set<Integer> selectRowSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
                DynamicObject[] entryData = entryGrid.getEntryData().getDataEntitys();
                for (int i=0; i<entryData.length; i++) {
                    if(selectRowSet.contains(i)){
                        this.getView().returnDataToParent(entryData[i]);
                        this.getView().close();
                        break;
                    }
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","StepF7Plugin_0", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }
}
