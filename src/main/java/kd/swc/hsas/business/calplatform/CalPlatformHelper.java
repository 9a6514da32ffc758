/*
 * Builds the open parameter for an empty-state page that sits inside a container of the calling
 * form and shows the given tip beside a fixed image; only the form id and the image path are
 * constant.
 */
package kd.swc.hsas.business.calplatform;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 算薪平台的公共处理。
 */
public final class CalPlatformHelper {
    /** 空状态页：提示文字加“暂无数据”的图。 */
    private static final String FORM_EMPTYPAGE = "hsas_calstepwithoutperm";
    /**
     * Passed to the page as the imageUrl parameter.
     */
    private static final String EMPTY_IMAGE = "/images/pc/emotion/pt_wsj_168_96.png";

    private CalPlatformHelper() {
    }

    /**
     * 嵌在容器 targetKey 里的空状态页，显示 tips。
     *
     * @param tips 提示
     * @param targetKey 容器标识
     * @return 打开参数
     */
    public static FormShowParameter getEmptyPage(String tips, String targetKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_EMPTYPAGE);
        // InContainer with a target key embeds the page in that control rather than opening a tab
        // or dialog, so targetKey must name a container on the parent form.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam("showtips", tips);
        parameter.setCustomParam("imageUrl", EMPTY_IMAGE);
        return parameter;
    }
}
