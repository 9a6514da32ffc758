/*
 * Shares one list of status dropdown items across all threads; the volatile field makes a newly
 * set list visible to every reader, and the setter stores its own copy, so later changes to the
 * caller's list do not reach it.
 */
package kd.swc.hsas.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 核算名单计算状态下拉项的默认值：第一次取自核算名单实体的元数据，之后各页面共用。
 */
public final class CalPersonStatusDefault {

    private static volatile List<ValueMapItem> calStatusValueMapItems;

    private CalPersonStatusDefault() {
    }

    /** 默认的计算状态下拉项；尚未取过时为 null。 */
    public static List<ValueMapItem> getCalStatusValueMapItems() {
        return calStatusValueMapItems;
    }

    public static void setCalStatusValueMapItems(List<ValueMapItem> items) {
        calStatusValueMapItems = items == null ? null : new ArrayList<>(items);
    }
}
