/*
 * Drives a single-select list of salary-to-tax-file relations whose rows are enriched with tax
 * file details. A link click checks the tax file query permission and that the relation still
 * points to a tax file, then opens that file's preview. The nested data provider makes sure the
 * taxfile column is loaded and reads every row at once. It fetches the matching tax files for the
 * regionId and isShowStopTax custom parameters, drops rows without a usable tax file, and copies
 * the details into taxfiletmp. Paging is applied in memory only after this filtering, so the page
 * count matches the rows that remain.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资服务关系人员归属列表插件
 */
public class SalaryTaxFileRelList extends HRDataBaseList {

    /**
     * Used only to log the list fields and the taxfiletmp property while data loads.
     */
    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelList.class);
    
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getSource();
        // Only one row can be picked, which matches the link handler acting on the single focus
        // row.
        listShowParameter.setMultiSelect(false);
    }
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled on every path, so only this handler decides what
        // opens.
        args.setCancel(true);
        ListView listView = (ListView) this.getView();
        if (!SalaryTaxFileRelViewHelper.hasTaxFileQueryPerm()) {
            // Errors are shown on the parent view and pushed to it with sendFormAction, since the
            // list is hosted inside that parent.
            listView.getParentView().showErrorNotification(ResManager
                    .loadKDString("您没有“人员个税档案”的“查询”权限。", "TaxFileEdit_1", "swc-hsas-formplugin", new Object[0]));
            listView.sendFormAction(listView.getParentView());
            return;
        }
        String pkId = String.valueOf(listView.getFocusRowPkId());
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        DynamicObject dynamicObject =
            dataServiceHelper.queryOne("id,taxfile,salaryfile.payrollregion", pkId);
        // A relation row that no longer exists maps to 0, as does one whose taxfile is empty.
        // Either way the "relation deleted" message is shown instead of a preview.
        long taxFileId = dynamicObject == null ? 0 : dynamicObject.getLong("taxfile");
        if (taxFileId == 0L) {
            listView.getParentView().showErrorNotification(
                ResManager.loadKDString("关联关系已被删除。", "TaxFileEdit_2", "swc-hsas-formplugin", new Object[0]));
            listView.sendFormAction(listView.getParentView());
            return;
        }
        // The payroll region of the relation's salary file is passed along with the tax file id.
        SalaryTaxFileRelViewHelper.showTaxFilePreview(taxFileId, dynamicObject.getLong("salaryfile.payrollregion.id"), 0, listView,
            false);
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every load of this list goes through DataProviderImpl, so filtering and enrichment
        // always apply.
        args.setListDataProvider(new DataProviderImpl());
    }
    
    private class DataProviderImpl extends ListDataProvider {

        @Override
        public List<ListField> getListFields() {
            List<ListField> result = super.getListFields();
            // The merge function keeps the first field when two share a key, so a duplicate key
            // cannot make toMap throw.
            Map<String, ListField> fieldMap = result.stream()
                    .collect(Collectors.toMap(ListField::getKey, e -> e, (k1, k2) -> k1));
            // getData reads taxfile from every row and uses it as the lookup key, so the field is
            // appended when the configured layout lacks it.
            if (!fieldMap.containsKey("taxfile")) {
                ListField taxFile = new ListField();
                taxFile.setKey("taxfile");
                taxFile.setListFieldKey("taxfile");
                taxFile.setFieldName("taxfile");
                DynamicProperty property = EntityMetadataCache
                        .getDataEntityType("hsas_salarytaxfilerel").getProperty("taxfile");
                taxFile.setSrcFieldProp(property);
                taxFile.setEntityName("hsas_salarytaxfilerel");
                result.add(taxFile);
            }
            return result;
        }
        
        /**
         * 加载数据
         *
         * @param start
         *            开始行号，从0开始
         * @param limit
         *            每页行数
         * @return 列表数据
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // All rows are loaded from 0 up to the max count, ignoring start and limit. Rows are
            // removed further down, so paging at query time would give short pages and a wrong
            // total.
            DynamicObjectCollection data = super.getData(0, this.getMaxCount());
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }
            // 获取自定义参数
            Long regionId = (Long) BaseDataConverter.convert(
                    SalaryTaxFileRelList.this.getView().getFormShowParameter().getCustomParam("regionId"), Long.class);
            List<Long> fileIds = data.stream().map(e -> e.getLong("taxfile")).collect(Collectors.toList());
            boolean isShowStopTax = (Boolean) SalaryTaxFileRelList.this.getView().getFormShowParameter()
                    .getCustomParam("isShowStopTax");
    
            List<ListField> listFields = getListFields();
            LOGGER.info("listFields: {}", listFields);
            // Finds which taxfiletmp fields the list shows, keeping only the first segment after
            // the prefix. For example, "taxfiletmp.person.name" becomes "person.name" after
            // substring(11), then "person". "taxfiletmp.taxstatus" stays "taxstatus".
            Set<String> props = listFields.stream()
                    .filter(e -> e.getListFieldKey().startsWith("taxfiletmp."))
                    .map(e -> e.getListFieldKey().substring(11))
                    .map(e -> {
                        int index1 = e.indexOf('.');
                        if (index1 > 0) {
                            return e.substring(0, index1);
                        }
                        return e;
                    })
                    .collect(Collectors.toSet());
    
            BasedataProp taxFileTmpProp = (BasedataProp) data.getDynamicObjectType().getProperty("taxfiletmp");
            // Without a taxfiletmp property, the rows come back as loaded, with no enrichment and
            // none of the paging below.
            if (taxFileTmpProp == null) {
                return data;
            }
            LOGGER.info("taxFileTmpProp: " + taxFileTmpProp);
            IDataEntityType type = taxFileTmpProp.getComplexType();
            DataEntityPropertyCollection properties = type.getProperties();
            Map<Long, DynamicObject> fileInfos =
                    SalaryTaxFileRelServiceHelper.findTaxFiles(regionId, fileIds, props, isShowStopTax, false);
            Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                // A relation whose tax file the helper did not return for this region is dropped
                // from the list.
                DynamicObject obj = fileInfos.get(next.getLong("taxfile"));
                if (obj == null) {
                    iterator.remove();
                    continue;
                }
                // A row whose tax file has taxstatus "0" is dropped unless isShowStopTax is true.
                if (!isShowStopTax && "0".equals(obj.getString("taxstatus"))) {
                    iterator.remove();
                    continue;
                }
                // Each row gets a fresh taxfiletmp instance filled property by property. Basedata
                // values go through copyProp, so the row shares no objects with the fetched tax
                // files.
                Object instance = type.createInstance();
                for (IDataEntityProperty property : properties) {
                    Object value = property.getValue(obj);
                    if (value instanceof DynamicObject && property instanceof BasedataProp) {
                        copyProp((BasedataProp) property, (DynamicObject) value, instance);
                        continue;
                    }
                    property.setValue(instance, value);
                }
                taxFileTmpProp.setValue(next, instance);
            }
            // 过滤后重置结果集
            this.getQueryResult().setCollection(data);
            this.getQueryResult().setDataCount(data.size());
            // 可以分页，则只保留当前分页内容
            if (start > 0 || data.size() > limit) {
                int index = 0;
                int end = start + limit;
                Iterator<DynamicObject> filterIter = data.iterator();
                while (filterIter.hasNext()) {
                    filterIter.next();
                    if (index < start || index >= end) {
                        filterIter.remove();
                    }
                    index++;
                }
            }
            return data;
        }
        
        /**
         * Copies one basedata value into a new object of the property's complex type and attaches
         * it to instance. It recurses for nested basedata values, so every level is a new object.
         */
        private void copyProp(BasedataProp property, DynamicObject value, Object instance) {
            IDataEntityType complexType = property.getComplexType();
            // 避免污染查询出来的数据对象
            Object val = complexType.createInstance();
            property.setValue(instance, val);
            DataEntityPropertyCollection properties = complexType.getProperties();
            for (IDataEntityProperty prop : properties) {
                Object tempVal = prop.getValue(value);
                if (tempVal instanceof DynamicObject && prop instanceof BasedataProp) {
                    copyProp((BasedataProp) prop, (DynamicObject) tempVal, val);
                    continue;
                }
                prop.setValue(val, tempVal);
            }
        }

    }

}
