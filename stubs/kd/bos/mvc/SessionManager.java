// Stand-in of the platform type: the current session's pages; a page's show parameter by page id.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** 本会话中该页面的视图；没有该页面或已关闭时为 null。 */
    public kd.bos.form.IFormView getView(String pageId) {
        FormView view = pageId == null ? null : Host.view(pageId);
        return view == null || view.isClosed() ? null : view;
    }

    /** 打开着的页面的打开参数；没有该页面时为 null。 */
    public FormShowParameter getFormShowParameter(String pageId) {
        FormView view = pageId == null ? null : Host.view(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
