/*
 * Lets the user pick buttons for a page type from a selection form and sends the chosen rows back
 * to the caller. During data binding the grid "entryentity" is filled with one key/name row per
 * entry returned by CalStepHelper.getBtnInfo for the "billNumber" parameter. After binding, the
 * rows whose keys appear in the comma-separated "buttons" parameter are pre-selected. On "btnok",
 * the selected row objects go back to the parent view as a list and the form closes.
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 按钮选择插件
 */
public class ButtonF7Plugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeBindData(EventObject e) {
        //页面类型标识
        String billNumber = (String)this.getView().getFormShowParameter().getCustomParam("billNumber");

        // Declares the two entry columns in the order that each addRow array must follow: key
        // first, then display name.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("key", new Object[0]);
        setter.addField("name", new Object[0]);

        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // Row creation is bracketed by beginInit/endInit so the rows are loaded as initial data;
        // the row order follows the map's iteration order.
        model.beginInit();
        Map<String, String> btnInfo = CalStepHelper.getBtnInfo(billNumber);
        for (Map.Entry<String, String> entry : btnInfo.entrySet()) {
            setter.addRow(new Object[] { entry.getKey(), entry.getValue() });
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e){
        // Pre-selection runs after binding because the grid rows only exist once beforeBindData
        // has created them.
        String buttons = (String)this.getView().getFormShowParameter().getCustomParam("buttons");
        if(SWCStringUtils.isNotEmpty(buttons)){
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();

            // Keys are split without trimming, so "a, c" matches "a" but not " c". With "a,c" and
            // rows [a,b,c], rows 0 and 2 are selected and row 0 takes the focus.
            String[] buttonKeys = buttons.split(",");
            Set<String> buttonKeySet = Arrays.stream(buttonKeys).collect(Collectors.toSet());
            List<Integer> selectRows = new ArrayList<>(10);
            for (int i=0; i<dataEntitys.length; i++) {
                if(buttonKeySet.contains(dataEntitys[i].getString("key"))){
                    selectRows.add(i);
                }
            }
            // If no key matches, the grid keeps its default selection.
            if(selectRows.size() > 0){
                entryGrid.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), selectRows.get(0));
            }
        }
    }

    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if ("btnok".equals(key)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Selected indexes go into a set so each row is tested in constant time; the returned
            // list therefore keeps grid order, not click order.
            Set<Integer> selectRowSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());

            List<DynamicObject> returnData = new ArrayList<>(10);
            DynamicObject[] entryData = entryGrid.getEntryData().getDataEntitys();
            for (int i=0; i<entryData.length; i++) {
                if(selectRowSet.contains(i)){
                    returnData.add(entryData[i]);
                }
            }
            // If nothing is selected, an empty list is still returned before the form closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
