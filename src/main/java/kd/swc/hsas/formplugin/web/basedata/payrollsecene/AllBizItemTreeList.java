/*
 * Shows a picker for business items: a tree chooses between ordinary items, grouped by category,
 * and attendance items, split into detail and summary, and one of two bill lists shows the
 * matching items. The ids the user picks are kept in two sets in an app cache keyed by the page
 * id, one set per list, so picks survive node switches, searches and refilters. The F7 selected
 * list mirrors the union of both sets. beforeBindData seeds the sets from the caller's ids and
 * builds the tree; setFilter recomputes the shown ids and reapplies the selection; listRowClick
 * merges row picks; confirm returns the union. Page cache flags let a handler skip exactly one
 * following event.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Tree-list plugin that is also the search, tree-click and set-filter listener for its own
 * controls; the page cache holds the current node id and search text, and the app cache holds the
 * selection sets and the shown-id set.
 */
public class AllBizItemTreeList extends AbstractTreeListPlugin implements SearchEnterListener, TreeNodeClickListener, SetFilterListener {
   private static final String KEY_TREEVIEW = "treeviewap";
   private static final String CACHE_TREE = "treenode";
   private static final String KEY_SEARCH = "searchap";
   private static final String KEY_F7_SELECTED_LIST = "f7selectedlistap";
   private static final String CACHE_REBUILD_F7_SELECT_LIST = "reBuildF7SelectList";
   private static final String CACHE_REMOVE_SELECT_ROW = "removeSelectRow";
   private static final String KEY_ATTBIZITEM_BILLLIST = "attbizitembilllistap";
   private static final String KEY_BIZITEM_BILLLIST = "bizitembilllistap";
   /**
    * Fixed tree node ids; any other node id that reaches the page cache is a business item
    * category id taken from the tree.
    */
   private static final String FIELD_TREENODEID_BIZITEM = "bizItemRootNode";
   private static final String FIELD_TREENODEID_ATTBIZITEM = "attBizItemRootNode";
   private static final String FIELD_TREENODEID_ATTDETAILITEM = "attBizItemDetailNode";
   private static final String FIELD_TREENODEID_ATTSUMITEM = "attBizItemSumNode";
   private static final String CACHE_ATTBIZITEM_SELECT_ROW_IDS = "attBizItemSelectRowIds";
   private static final String CACHE_BIZITEM_SELECT_ROW_IDS = "bizItemSelectRowIds";
   private static final String KEY_BTN_CONFIRM = "btn_confirm";
   private static final String CACHE_SHOW_BIZITEM_ID_SET = "showBizItemIdSet";

   @Override
   public void initialize() {
      super.initialize();
      // Both bill lists report their filter events here, and setFilter then acts only on the list
      // that matches the current node.
      BillList attBizItemListView = (BillList)this.getView().getControl("attbizitembilllistap");
      attBizItemListView.addSetFilterListener(this);
      BillList bizItemListView = (BillList)this.getView().getControl("bizitembilllistap");
      bizItemListView.addSetFilterListener(this);
   }

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Wires the confirm button, tree clicks, row clicks on both lists, search enter, and the two
      // removal events of the F7 selected list.
      this.addClickListeners(new String[]{"btn_confirm"});
      TreeView treeView = this.getView().getControl("treeviewap");
      treeView.addTreeNodeClickListener(this);
      BillList attBizItemListView = (BillList)this.getView().getControl("attbizitembilllistap");
      attBizItemListView.addListRowClickListener(this);
      BillList bizItemListView = (BillList)this.getView().getControl("bizitembilllistap");
      bizItemListView.addListRowClickListener(this);
      Search search = (Search)this.getView().getControl("searchap");
      search.addEnterListener(this);
      F7SelectedList selectedList = this.getView().getControl("f7selectedlistap");
      // Remove-all with no parameter clears both cached selection sets and both list selections,
      // unless the reBuildF7SelectList flag is "1"; in that case the flag is consumed and nothing
      // else changes.
      selectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
         if (f7SelectedListRemoveEvent.getParam() == null) {
            if ("1".equals(this.getPageCache().get("reBuildF7SelectList"))) {
               this.getPageCache().remove("reBuildF7SelectList");
            } else {
               ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
               appCache.remove("attBizItemSelectRowIds");
               appCache.remove("bizItemSelectRowIds");
               attBizItemListView.clearSelection();
               bizItemListView.clearSelection();
            }
         }
      });
      // A null parameter is handled like remove-all; otherwise the parameter is the removed item's
      // value, which is the item id as a string.
      selectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
         if (f7SelectedListRemoveEvent.getParam() == null) {
            if ("1".equals(this.getPageCache().get("reBuildF7SelectList"))) {
               this.getPageCache().remove("reBuildF7SelectList");
            } else {
               ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
               appCache.remove("attBizItemSelectRowIds");
               appCache.remove("bizItemSelectRowIds");
               attBizItemListView.clearSelection();
               bizItemListView.clearSelection();
            }
         } else {
            // Long.valueOf throws NumberFormatException if the value is not numeric; the values
            // added by beforeBindData and setF7SelectListFromCache are always ids.
            Long removeSelectedRowId = Long.valueOf((String)f7SelectedListRemoveEvent.getParam());
            ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
            Set<Long> attBizItemSelectRowIds = appCache.get("attBizItemSelectRowIds", Set.class);
            Set<Long> bizItemSelectRowIds = appCache.get("bizItemSelectRowIds", Set.class);
            // The id is dropped from whichever set holds it, and restoreSelection is called only
            // on the list that owns that set; a set missing from the cache is skipped.
            if (attBizItemSelectRowIds != null && attBizItemSelectRowIds.remove(removeSelectedRowId)) {
               attBizItemListView.restoreSelection(f7SelectedListRemoveEvent.getParam().toString());
            }

            if (bizItemSelectRowIds != null && bizItemSelectRowIds.remove(removeSelectedRowId)) {
               bizItemListView.restoreSelection(f7SelectedListRemoveEvent.getParam().toString());
            }

            // Both sets are put back under the same keys so the removal is seen by later reads; a
            // set that was missing is put back as null.
            appCache.put("attBizItemSelectRowIds", attBizItemSelectRowIds);
            appCache.put("bizItemSelectRowIds", bizItemSelectRowIds);
            // the following row click comes from restoring the selection and is skipped
            this.getPageCache().put("removeSelectRow", "1");
         }
      });
   }

   @Override
   public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      // The caller passes the preselected ids as a JSON array string, for example "[101,102]".
      String selectedBizItemIdsStr = (String)this.getView().getFormShowParameter().getCustomParam("selectedBizItemIds");

      Set selectedBizItemIds;
      try {
         // A parse failure leaves the set null, so the dialog opens with nothing preselected.
         selectedBizItemIds = JSONUtils.cast(selectedBizItemIdsStr, Set.class);
      } catch (IOException ioException) {
         ioException.printStackTrace();
         selectedBizItemIds = null;
      }

      List<ValueTextItem> valueTextItems = new ArrayList(10);
      // Each preselected item is sorted by classification: "1" goes to the attendance set and any
      // other value to the ordinary set, and each item becomes an F7 entry with its id as value
      // and its name as text. For example, 101 with "1" and 102 with "0" give the attendance set
      // {101}, the ordinary set {102}, and two F7 entries.
      if (CollectionUtils.isNotEmpty(selectedBizItemIds)) {
         SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
         QFilter filter = new QFilter("id", "in", selectedBizItemIds);
         DynamicObjectCollection bizItems = helper.queryOriginalCollection("id,name,classification", new QFilter[]{filter});
         Set<Long> attBizItemSelectRowIds = new HashSet(16);
         Set<Long> bizItemSelectRowIds = new HashSet(16);
         Iterator bizItemIterator = bizItems.iterator();

         while(bizItemIterator.hasNext()) {
            DynamicObject bizItem = (DynamicObject)bizItemIterator.next();
            if ("1".equals(bizItem.getString("classification"))) {
               attBizItemSelectRowIds.add(bizItem.getLong("id"));
            } else {
               bizItemSelectRowIds.add(bizItem.getLong("id"));
            }

            ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(bizItem.getLong("id")), bizItem.getString("name"));
            valueTextItems.add(valueTextItem);
         }

         ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
         appCache.put("attBizItemSelectRowIds", attBizItemSelectRowIds);
         appCache.put("bizItemSelectRowIds", bizItemSelectRowIds);
         this.getView().getFormShowParameter().setCustomParam("selectedBizItems", null);
         if (CollectionUtils.isNotEmpty(valueTextItems)) {
            F7SelectedList selectedList = this.getView().getControl("f7selectedlistap");
            selectedList.addItems(valueTextItems);
         }
      }

      // The ids visible under the starting node are cached before the tree is built and the
      // visible list is refreshed, so listRowClick has a shown-id set to work with.
      List<QFilter> filterList = new ArrayList(1);
      filterList.add(this.getBizItemFilter());
      this.getAndCacheShowBizItemIdSet(filterList);
      this.initTree();
      this.reloadItemGrid();
   }

   /**
    * Skips the one click that follows a removal; otherwise it updates the set that belongs to the
    * clicked list, and any list other than the ordinary one uses the attendance set.
    */
   public void listRowClick(ListRowClickEvent evt) {
      if ("1".equals(this.getPageCache().get("removeSelectRow"))) {
         this.getPageCache().remove("removeSelectRow");
      } else {
         ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
         BillList billList = (BillList)evt.getSource();
         String itemSelectRowIdsKey;
         if ("bizitembilllistap".equals(billList.getKey())) {
            itemSelectRowIdsKey = "bizItemSelectRowIds";
         } else {
            itemSelectRowIdsKey = "attBizItemSelectRowIds";
         }

         Set<Long> bizItemSelectRowIds = appCache.get(itemSelectRowIdsKey, Set.class);
         if (bizItemSelectRowIds == null) {
            bizItemSelectRowIds = new HashSet(16);
         }

         // A missing shown-id set is treated as empty, so no cached id counts as shown and none is
         // dropped.
         Set<Long> showBizItemIds = appCache.get("showBizItemIdSet", Set.class);
         if (showBizItemIds == null) {
            showBizItemIds = new HashSet(0);
         }

         // drop shown rows that are no longer selected, keep selections hidden by the current filter
         Iterator<Long> iterator = ((Set)bizItemSelectRowIds).iterator();
         Object[] currentSelectPks = evt.getListSelectedRowCollection().getPrimaryKeyValues();
         // Primary keys are cast to Long; a list with keys of another type would throw
         // ClassCastException here.
         Set<Long> currentSelectRowIds = (Set)Arrays.stream(currentSelectPks).map(currentSelectPk -> (Long)currentSelectPk).collect(Collectors.toSet());

         while(iterator.hasNext()) {
            Long bizItemSelectRowId = iterator.next();
            if (showBizItemIds.contains(bizItemSelectRowId) && !currentSelectRowIds.contains(bizItemSelectRowId)) {
               iterator.remove();
            }
         }

         // For example, a cached set {1,2,9}, shown ids {1,2,3} and current rows {2,3}: 1 is
         // dropped because it is shown and not selected, 9 stays because it is hidden, and 3 is
         // added, giving {2,3,9}.
         for (Object pk : evt.getListSelectedRowCollection().getPrimaryKeyValues()) {
            bizItemSelectRowIds.add((Long) pk);
         }

         appCache.put(itemSelectRowIdsKey, bizItemSelectRowIds);
         // Rebuilds the F7 list from both sets so it matches the new selection.
         this.setF7SelectListFromCache();
      }
   }

   @Override
   public void treeNodeClick(TreeNodeEvent event) {
      // The node id stored here drives which list reloadItemGrid shows and which filter
      // getBizItemFilter and setFilter build.
      String nodeId = (String)event.getNodeId();
      this.getPageCache().put("nodeId", nodeId);
      this.reloadItemGrid();
   }

   public void search(SearchEnterEvent evt) {
      // The text is kept in the page cache and applied by getBizItemFilter on each later refresh,
      // whichever list is visible.
      this.getPageCache().put("searchText", evt.getText());
      this.reloadItemGrid();
   }

   /**
    * Both lists raise this event, but only the list that matches the current node gets the filter:
    * attendance nodes map to the attendance list and every other node to the ordinary list. The
    * hidden list's filters stay untouched.
    */
   public void setFilter(SetFilterEvent e) {
      BillList billList = (BillList)e.getSource();
      String nodeId = this.getPageCache().get("nodeId");
      String billListKey;
      if (!"attBizItemRootNode".equals(nodeId) && !"attBizItemDetailNode".equals(nodeId) && !"attBizItemSumNode".equals(nodeId)) {
         billListKey = "bizitembilllistap";
      } else {
         billListKey = "attbizitembilllistap";
      }

      if (billListKey.equals(billList.getKey())) {
         QFilter filter = this.getBizItemFilter();
         // The item filter is added to the event's own filters, and the whole set is copied so the
         // shown ids are queried with the same filters the list will use.
         e.getQFilters().add(filter);
         List<QFilter> filterList = new ArrayList(e.getQFilters().size());
         filterList.addAll(e.getQFilters());
         Set<Long> showItemRowIds = this.getAndCacheShowBizItemIdSet(filterList);
         // The selection is reapplied for the rows now visible, then the F7 list is refreshed from
         // the cache.
         this.setBillListFromCache(billList, billList.getKey(), showItemRowIds);
         this.setF7SelectListFromCache();
      }

   }

   @Override
   public void click(EventObject evt) {
      super.click(evt);
      Control control = (Control)evt.getSource();
      String clkKey = control.getKey();
      if ("btn_confirm".equals(clkKey)) {
         // Returns the union of both sets as an array of Long ids, which is empty when nothing is
         // picked, and closes the view; beforeClosed forwards the data.
         Set<Long> selectItemIdSet = new HashSet(16);
         ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
         Set<Long> attBizItemSelectRowIds = appCache.get("attBizItemSelectRowIds", Set.class);
         Set<Long> bizItemSelectRowIds = appCache.get("bizItemSelectRowIds", Set.class);
         if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
            selectItemIdSet.addAll(attBizItemSelectRowIds);
         }

         if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
            selectItemIdSet.addAll(bizItemSelectRowIds);
         }

         this.getView().setReturnData(selectItemIdSet.toArray());
         this.getView().close();
      }

   }

   @Override
   public void beforeClosed(BeforeClosedEvent event) {
      // Return data is only set by confirm, so closing any other way sends nothing to the parent.
      Object returnData = this.getView().getReturnData();
      if (returnData != null) {
         this.getView().returnDataToParent(returnData);
      }

   }

   @Override
   public void pageRelease(EventObject e) {
      // Removes the three entries this page stored in the app cache under its page id.
      ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
      appCache.remove("attBizItemSelectRowIds");
      appCache.remove("bizItemSelectRowIds");
      appCache.remove("showBizItemIdSet");
   }

   private void reloadItemGrid() {
      // With no node clicked yet, the ordinary root is assumed. The attendance root, detail and
      // summary nodes show the attendance list; the ordinary root and every category node show the
      // ordinary list.
      String nodeId = this.getPageCache().get("nodeId");
      if (SWCStringUtils.isEmpty(nodeId)) {
         nodeId = "bizItemRootNode";
      }

      String visbleBillListKey;
      String invisbleBillListKey;
      if ("bizItemRootNode".equals(nodeId)) {
         visbleBillListKey = "bizitembilllistap";
         invisbleBillListKey = "attbizitembilllistap";
      } else if ("attBizItemRootNode".equals(nodeId)) {
         visbleBillListKey = "attbizitembilllistap";
         invisbleBillListKey = "bizitembilllistap";
      } else if ("attBizItemDetailNode".equals(nodeId)) {
         visbleBillListKey = "attbizitembilllistap";
         invisbleBillListKey = "bizitembilllistap";
      } else if ("attBizItemSumNode".equals(nodeId)) {
         visbleBillListKey = "attbizitembilllistap";
         invisbleBillListKey = "bizitembilllistap";
      } else {
         visbleBillListKey = "bizitembilllistap";
         invisbleBillListKey = "attbizitembilllistap";
      }

      this.getView().setVisible(Boolean.TRUE, new String[]{visbleBillListKey});
      this.getView().setVisible(Boolean.FALSE, new String[]{invisbleBillListKey});
      // Only the visible list is refreshed; setFilter then applies the current node and search
      // filter to it.
      BillList billList = this.getView().getControl(visbleBillListKey);
      billList.refresh();
   }

   private void initTree() {
      TreeView treeView = this.getView().getControl("treeviewap");
      TreeNode bizItemNode = this.initBizItemTreeNode();
      treeView.addNode(bizItemNode);
      // Boolean.valueOf turns a missing or non-"true" parameter into false, so the attendance
      // branch is added only when the caller passes "true".
      Boolean enableWtcInte = Boolean.valueOf((String)this.getView().getFormShowParameter().getCustomParam("isEnableAtt"));
      if (enableWtcInte) {
         TreeNode attBizItemNode = this.initAttBizItemTreeNode();
         treeView.addNode(attBizItemNode);
      }

   }

   /**
    * Builds the ordinary root with one child per category that passes the category filter; each
    * child id is the category id as a string, which getBizItemFilter later parses back into a
    * Long.
    */
   private TreeNode initBizItemTreeNode() {
      QFilter filter = this.getBizItemCategoryFilter();
      SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemcategory");
      DynamicObjectCollection bizItemCategorys = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
      TreeNode root = new TreeNode();
      root.setId("bizItemRootNode");
      root.setText(ResManager.loadKDString("业务项目", "AllBizItemTreeList_0", "swc-hsas-formplugin", new Object[0]));
      root.setData("");
      root.setParentid("");
      root.setIsOpened(false);
      // With no categories, the root keeps no child list and shows only itself.
      if (CollectionUtils.isNotEmpty(bizItemCategorys)) {
         List<TreeNode> childNodeList = new ArrayList(bizItemCategorys.size());
         root.setChildren(childNodeList);
         Iterator categoryIterator = bizItemCategorys.iterator();

         while(categoryIterator.hasNext()) {
            DynamicObject bizItemCategory = (DynamicObject)categoryIterator.next();
            TreeNode treeNode = new TreeNode();
            treeNode.setId(String.valueOf(bizItemCategory.getLong("id")));
            treeNode.setText(bizItemCategory.getString("name"));
            treeNode.setParentid("bizItemRootNode");
            childNodeList.add(treeNode);
         }
      }

      return root;
   }

   /**
    * Builds the fixed attendance branch; getBizItemFilter maps the detail node to attitemtype 0,
    * the summary node to 1, and the root to no type restriction.
    */
   private TreeNode initAttBizItemTreeNode() {
      TreeNode root = new TreeNode();
      root.setId("attBizItemRootNode");
      root.setText(ResManager.loadKDString("考勤业务项目", "AllBizItemTreeList_1", "swc-hsas-formplugin", new Object[0]));
      root.setData("");
      root.setParentid("");
      root.setIsOpened(false);
      TreeNode detailNode = new TreeNode("attBizItemRootNode", "attBizItemDetailNode", ResManager.loadKDString("明细项目", "AllBizItemTreeList_2", "swc-hsas-formplugin", new Object[0]));
      TreeNode sumNode = new TreeNode("attBizItemRootNode", "attBizItemSumNode", ResManager.loadKDString("汇总项目", "AllBizItemTreeList_3", "swc-hsas-formplugin", new Object[0]));
      List<TreeNode> childNodeList = new ArrayList(2);
      childNodeList.add(detailNode);
      childNodeList.add(sumNode);
      root.setChildren(childNodeList);
      return root;
   }

   /**
    * Keeps only enabled categories with status C. Unless the user has permission on all orgs, it
    * adds the base-data filter for the permitted orgs; a null org filter leaves the org
    * unrestricted.
    */
   private QFilter getBizItemCategoryFilter() {
      String entityName = this.getView().getEntityId();
      QFilter filter = new QFilter("enable", "=", "1");
      filter.and(new QFilter("status", "=", "C"));
      HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", entityName, "47150e89000000ac");
      if (hasPermOrgResult.hasAllOrgPerm()) {
         return filter;
      } else {
         List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
         QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemcategory", allOrgList, true);
         if (orgFilter != null) {
            filter.and(orgFilter);
         }

         return filter;
      }
   }

   /**
    * Queries names for the union of both sets; if no rows come back, which includes both sets
    * being empty, the F7 list is emptied.
    */
   private void setF7SelectListFromCache() {
      ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
      Set<Long> attBizItemSelectRowIds = appCache.get("attBizItemSelectRowIds", Set.class);
      Set<Long> bizItemSelectRowIds = appCache.get("bizItemSelectRowIds", Set.class);
      SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
      Set<Long> itemIds = new HashSet(16);
      if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
         itemIds.addAll(attBizItemSelectRowIds);
      }

      if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
         itemIds.addAll(bizItemSelectRowIds);
      }

      F7SelectedList selectedList = this.getView().getControl("f7selectedlistap");
      DynamicObjectCollection items = helper.queryOriginalCollection("id,name", new QFilter[]{new QFilter("id", "in", itemIds)});
      if (CollectionUtils.isEmpty(items)) {
         selectedList.removeAllItems();
      } else {
         List<ValueTextItem> valueTextItems = new ArrayList(10);
         // Maps each returned id to its name; an id missing from the result gets a null text in
         // its entry.
         Map<Long, String> itemMap = (Map)items.stream().collect(Collectors.toMap((item) -> {
            return item.getLong("id");
         }, (item) -> {
            return item.getString("name");
         }));
         Iterator selectRowIdIterator;
         Long selectRowId;
         ValueTextItem valueTextItem;
         // Entries are listed with attendance ids first, then ordinary ids, in each set's
         // iteration order.
         if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
            selectRowIdIterator = attBizItemSelectRowIds.iterator();

            while(selectRowIdIterator.hasNext()) {
               selectRowId = (Long)selectRowIdIterator.next();
               valueTextItem = new ValueTextItem(String.valueOf(selectRowId), itemMap.get(selectRowId));
               valueTextItems.add(valueTextItem);
            }
         }

         if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
            selectRowIdIterator = bizItemSelectRowIds.iterator();

            while(selectRowIdIterator.hasNext()) {
               selectRowId = (Long)selectRowIdIterator.next();
               valueTextItem = new ValueTextItem(String.valueOf(selectRowId), itemMap.get(selectRowId));
               valueTextItems.add(valueTextItem);
            }
         }

         selectedList.removeAllItems();
         selectedList.addItems(valueTextItems);
      }
   }

   /**
    * Selects in the list only the cached ids that are in showItemRowIds; the cached set itself is
    * not changed. For example, cached {5,7} and shown {7,8} select row 7, while 5 stays in the
    * cache and in the F7 list.
    */
   private void setBillListFromCache(BillList itemListView, String visbleBillListKey, Set<Long> showItemRowIds) {
      ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
      String cacheKey;
      if ("attbizitembilllistap".equals(visbleBillListKey)) {
         cacheKey = "attBizItemSelectRowIds";
      } else {
         cacheKey = "bizItemSelectRowIds";
      }

      Set<Long> itemSelectRowIds = appCache.get(cacheKey, Set.class);
      if (CollectionUtils.isEmpty(itemSelectRowIds)) {
         itemListView.clearSelection();
      } else {
         Set<Long> newItemSelectRowIds = new HashSet(itemSelectRowIds.size());
         Iterator rowIdIterator = itemSelectRowIds.iterator();

         while(rowIdIterator.hasNext()) {
            Long itemSelectRowId = (Long)rowIdIterator.next();
            if (showItemRowIds.contains(itemSelectRowId)) {
               newItemSelectRowIds.add(itemSelectRowId);
            }
         }

         itemSelectRowIds = newItemSelectRowIds;
         if (CollectionUtils.isEmpty(newItemSelectRowIds)) {
            itemListView.clearSelection();
         } else {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            if (CollectionUtils.isNotEmpty(itemSelectRowIds)) {
               rowIdIterator = itemSelectRowIds.iterator();

               while(rowIdIterator.hasNext()) {
                  Long id = (Long)rowIdIterator.next();
                  ListSelectedRow listSelectedRow = new ListSelectedRow(id);
                  listSelectedRows.add(listSelectedRow);
               }
            }

            // The old selection is cleared before the kept rows are put back, so rows that are no
            // longer cached do not stay selected.
            itemListView.clearSelection();
            itemListView.putSelectedRows(listSelectedRows);
         }
      }
   }

   /**
    * Queries hsbs_bizitem ids with the given filters and replaces the cached shown-id set, which
    * listRowClick uses to tell visible ids from hidden ones.
    */
   private Set<Long> getAndCacheShowBizItemIdSet(List<QFilter> filterList) {
      ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
      SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
      DynamicObjectCollection datas = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[0]));
      Set<Long> showItemRowIds = (Set)datas.stream().map((data) -> {
         return data.getLong("id");
      }).collect(Collectors.toSet());
      appCache.put("showBizItemIdSet", showItemRowIds);
      return showItemRowIds;
   }

   /**
    * Builds the filter for the current node and search text. For example, category node "123456"
    * with search "tax" gives islistgenerate=1, enable=1, status=C, classification=0, cycle=0,
    * bizitemcategory=123456, and (number like %tax% or name like %tax%).
    */
   private QFilter getBizItemFilter() {
      String nodeId = this.getPageCache().get("nodeId");
      if (SWCStringUtils.isEmpty(nodeId)) {
         nodeId = "bizItemRootNode";
      }

      String billListKey;
      if (!"attBizItemRootNode".equals(nodeId) && !"attBizItemDetailNode".equals(nodeId) && !"attBizItemSumNode".equals(nodeId)) {
         billListKey = "bizitembilllistap";
      } else {
         billListKey = "attbizitembilllistap";
      }

      QFilter filter = new QFilter("islistgenerate", "=", "1");
      filter.and(new QFilter("enable", "=", "1"));
      filter.and("status", "=", "C");
      // Long.parseLong throws if the country id parameter is not numeric; a missing parameter adds
      // no country filter.
      String countryIdStr = (String)this.getView().getFormShowParameter().getCustomParam("country.id");
      if (SWCStringUtils.isNotEmpty(countryIdStr)) {
         filter.and(AreaHelper.addCountryFilter(Long.parseLong(countryIdStr)));
      }

      String orgIdStr = (String)this.getView().getFormShowParameter().getCustomParam("org.id");
      // Attendance items have classification 1 and take their org filter from hsbs_attbizitem;
      // ordinary items have classification 0, cycle 0, and take their org filter from
      // hsbs_bizitem.
      if ("attbizitembilllistap".equals(billListKey)) {
         filter.and(new QFilter("classification", "=", "1"));
         if ("attBizItemDetailNode".equals(nodeId)) {
            filter.and(new QFilter("attitemtype", "=", "0"));
         } else if ("attBizItemSumNode".equals(nodeId)) {
            filter.and(new QFilter("attitemtype", "=", "1"));
         }

         if (SWCStringUtils.isNotEmpty(orgIdStr)) {
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", Long.valueOf(orgIdStr)));
         }
      } else {
         filter.and(new QFilter("classification", "=", "0"));
         filter.and("cycle", "=", "0");
         // any other node id is a business item category id
         if (!"bizItemRootNode".equals(nodeId) && !"attBizItemRootNode".equals(nodeId) && !"attBizItemDetailNode".equals(nodeId) && !"attBizItemSumNode".equals(nodeId)) {
            // A category id here always comes from a tree node built from a category row, so
            // parsing it as a Long succeeds.
            filter.and("bizitemcategory", "=", Long.valueOf(nodeId));
         }

         if (SWCStringUtils.isNotEmpty(orgIdStr)) {
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", Long.valueOf(orgIdStr)));
         }
      }

      filter.and("islistgenerate", "=", "1");
      String searchText = this.getPageCache().get("searchText");
      if (SWCStringUtils.isNotEmpty(searchText)) {
         // The text is wrapped in % on both sides, so it matches anywhere in the number or the
         // name.
         QFilter searchFilter = new QFilter("number", "like", '%' + searchText + '%');
         searchFilter.or(new QFilter("name", "like", '%' + searchText + '%'));
         filter.and(searchFilter);
      }

      return filter;
   }
}
