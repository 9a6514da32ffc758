/*
 * Customizes export of the migration template list. The export query is widened so that each entry
 * also carries its item id. After the query, every entry row gets an item number and an item name
 * filled in. The names come from one extra query over all exported template ids, keyed by entry
 * id, and which item supplies them depends on the entry's item type.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 迁移模板列表
 */
public class MigrationTemplateList extends AbstractListPlugin {

	/**
	 * Appending itemid puts the entry's item id into the exported rows. The preset-item branch of
	 * afterQueryOfExport reads that id, and without it that lookup has nothing to resolve.
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		// 导出时额外查询项目id字段
		e.setSelectFields(e.getSelectFields() + ",itemid");
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// 补充分录的项目编码和项目名称
		DynamicObject[] queryValues = e.getQueryValues();
		// Nothing was exported, so the extra lookup query is skipped.
		if (queryValues == null || queryValues.length == 0) {
			return;
		}
		List<Long> ids = Arrays.stream(queryValues).map(item -> item.getLong("id")).collect(Collectors.toList());

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");

		// Each path reaches one entry field through the template, so the result holds one
		// flattened row per entry. Each row carries the number and name of all four item kinds.
		String selectProperties = "id,hsas_migrationtplent.id,hsas_migrationtplent.salaryitem.number,"
				+ "hsas_migrationtplent.salaryitem.name,hsas_migrationtplent.supportitem.number,"
				+ "hsas_migrationtplent.supportitem.name,hsas_migrationtplent.bizitem.number,"
				+ "hsas_migrationtplent.bizitem.name,hsas_migrationtplent.fetchitem.number,"
				+ "hsas_migrationtplent.fetchitem.name";
		DynamicObjectCollection entrys = helper.queryOriginalCollection(selectProperties,
				new QFilter[] {new QFilter("id", "in", ids)});
		// Keying by entry id lets the loop below match each exported entry to its looked-up row
		// with a single map lookup.
		Map<Long, DynamicObject> entryMap = entrys.stream()
				.collect(Collectors.toMap(entry -> entry.getLong("hsas_migrationtplent.id"), entry -> entry,
						(first, second) -> first));

		for (DynamicObject queryValue : queryValues) {
			DynamicObjectCollection entryDatas = queryValue.getDynamicObjectCollection("hsas_migrationtplent");
			if (CollectionUtils.isEmpty(entryDatas)) {
				continue;
			}
			for (DynamicObject entry : entryDatas) {
				String itemNumber;
				String itemName;
				String itemType = entry.getString("itemtype");
				// The item type picks which of the four referenced items supplies the values: 1
				// salary, 2 support, 3 business, 4 fetch. For example, type "3" takes
				// bizitem.number and bizitem.name.
				DynamicObject data = entryMap.get(entry.getLong("id"));
				// 按项目类型取对应项目的编码、名称
				if (SWCStringUtils.equals("1", itemType)) {
					itemNumber = data.getString("hsas_migrationtplent.salaryitem.number");
					itemName = data.getString("hsas_migrationtplent.salaryitem.name");
				} else if (SWCStringUtils.equals("2", itemType)) {
					itemNumber = data.getString("hsas_migrationtplent.supportitem.number");
					itemName = data.getString("hsas_migrationtplent.supportitem.name");
				} else if (SWCStringUtils.equals("3", itemType)) {
					itemNumber = data.getString("hsas_migrationtplent.bizitem.number");
					itemName = data.getString("hsas_migrationtplent.bizitem.name");
				} else if (SWCStringUtils.equals("4", itemType)) {
					itemNumber = data.getString("hsas_migrationtplent.fetchitem.number");
					itemName = data.getString("hsas_migrationtplent.fetchitem.name");
				} else {
					// 预置项目：编码固定为“-”，名称取预置项目枚举
					itemNumber = "-";
					// Any other type, including an empty or null one, is treated as a preset item
					// and resolved from the entry's itemid.
					itemName = MigrationTemplateHelper.getPresetItemEnum(entry.getLong("itemid")).getItemName();
				}
				// 将取出的项目信息放进原始动态对象中
				entry.set("itemnumber", itemNumber);
				entry.set("itemname", itemName);
			}
		}
	}

}
