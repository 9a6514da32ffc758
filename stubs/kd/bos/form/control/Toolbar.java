// Stand-in of the platform type: a toolbar whose items raise item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends kd.bos.form.container.Container {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /**
     * 用户用工具栏的上传按钮选了文件：先 beforeUpload（可取消），文件到了服务器（临时地址 tempfile/文件名）后
     * upload、afterUpload。
     */
    public void upload(List<String> fileNames) {
        List<java.util.Map<String, Object>> infos = new ArrayList<>();
        Object[] urls = new Object[fileNames.size()];
        for (int i = 0; i < fileNames.size(); i++) {
            urls[i] = "tempfile/" + fileNames.get(i);
            java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
            info.put("name", fileNames.get(i));
            info.put("url", urls[i]);
            infos.add(info);
        }
        kd.bos.form.control.events.BeforeUploadEvent before = new kd.bos.form.control.events.BeforeUploadEvent(this, infos);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(before);
        }
        if (before.isCancel()) {
            return;
        }
        kd.bos.form.control.events.UploadEvent done = new kd.bos.form.control.events.UploadEvent(this, urls, key);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(done);
        }
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(done);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** 用户点击工具栏按钮：先 beforeItemClick（可取消），再 itemClick；返回是否点下。 */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }

    /** 运行时去掉的按钮与插入的按钮（按位置）。 */
    private final List<String> runtimeItems = new ArrayList<>();

    public void deleteControls(String[] itemKeys) {
        for (String itemKey : itemKeys) {
            runtimeItems.remove(itemKey);
        }
        state("items", new ArrayList<>(runtimeItems));
    }

    /** 在 index 处插入按钮（其界面元数据含 key）。 */
    public void insertControls(int index, List<java.util.Map<String, Object>> items) {
        int at = Math.min(Math.max(index - 1, 0), runtimeItems.size());
        for (java.util.Map<String, Object> item : items) {
            runtimeItems.add(at++, String.valueOf(item.get("key")));
        }
        state("items", new ArrayList<>(runtimeItems));
    }
}
