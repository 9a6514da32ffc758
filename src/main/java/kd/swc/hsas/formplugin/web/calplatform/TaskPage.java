/*
 * Holds a full list of ids together with paging settings, a follow status and a free-form
 * parameter, and hands out one page of ids at a time through flip. The caller has to set pageSize,
 * totalPage and data first; flip reads them and records the page it returned in currentPage.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TaskPage {
    
    private int pageSize;
    private int currentPage;
    private int totalPage;
    private String followStatus;
    private Object param;
    private List<Long> data;


    /**
     * @return  关注状态
     */
    @SdkDeprecated
    public String getFollowStatus() {
        return followStatus;
    }

    /**
     * 设置关注状态
     * @param followStatus
     */
    @SdkDeprecated
    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }

    /**
     * @return 获取每页大小
     */
    @SdkDeprecated
    public int getPageSize() {
        return pageSize;
    }

    /**
     * 设置每页大小
     * @param pageSize
     */
    @SdkDeprecated
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    /**
     * 获取当前页号
     * @return
     */
    @SdkDeprecated
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 设置当前页号
     * @param currentPage
     */
    @SdkDeprecated
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    
    /**
     * @return 总页数
     */
    @SdkDeprecated
    public int getTotalPage() {
        return totalPage;
    }

    /**
     * 设置总页数
     * @param totalPage
     */
    @SdkDeprecated
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
    
    /**
     * 分页的全部数据
     * @return
     */
    public List<Long> getData() {
        return data;
    }

    /**
     * 设置分页的全部数据
     * @param data
     */
    @SdkDeprecated
    public void setData(List<Long> data) {
        this.data = data;
    }
    
    /**
     * 参数信息
     * @return
     */
    public Object getParam() {
        return param;
    }
    
    /**
     * 参数
     * @param param
     */
    public void setParam(Object param) {
        this.param = param;
    }

    /**
     * @desc 翻页，返回指定页的ID
     * @param pageNum
     */
    @SdkDeprecated
    public List<Long> flip(int pageNum) {
        // Pages are numbered from one, and a number outside 1..totalPage leaves currentPage
        // unchanged and returns a new empty list. Example: with 25 ids, pageSize 10 and totalPage
        // 3, flip(3) gives start 20 and end min(30, 25) = 25, so five ids.
        if (pageNum > 0 && pageNum <= this.totalPage) {
            int start = (pageNum - 1) * this.pageSize;
            int end = pageNum * this.pageSize > this.data.size() ? this.data.size() : (pageNum * this.pageSize);
            this.currentPage = pageNum;
            // The returned list is a subList view over data, so changes made through it reach
            // data.
            return this.data.subList(start, end);
        }
        return new ArrayList<>(10);
    }
}
