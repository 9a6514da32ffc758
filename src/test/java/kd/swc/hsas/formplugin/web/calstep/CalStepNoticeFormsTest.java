/*
 * Opens three step-related forms through a Runner built from an empty JSON store and checks what
 * each one shows. The no-permission notice copies its text and image from the open parameters,
 * while the tab page and the pay confirmation form only need to open.
 */
package kd.swc.hsas.formplugin.web.calstep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/**
 * 无权限提示页，以及没有自身行为的区域页和发薪确认页。
 */
class CalStepNoticeFormsTest {

    @Test
    void noPermissionNoticeTakesTextAndImageFromParameters() {
        Runner runner = new Runner("{}");
        // Parameters follow the form id as key=value pairs: showtips fills the showtips label and
        // imageUrl fills the imageap image.
        runner.exec("open hsas_calstepwithoutperm showtips=没有权限 imageUrl=/images/noperm.png");
        assertEquals("没有权限", runner.current().getState("showtips", "text"));
        assertEquals("/images/noperm.png", runner.current().getState("imageap", "url"));
        // Reopening the notice without parameters must leave its label empty, so no text carries
        // over from the previous open.
        runner.exec("open hsas_calstepwithoutperm");
        assertNull(runner.current().getState("showtips", "text"));
    }

    @Test
    void formsWithoutBehaviourOpen() {
        Runner runner = new Runner("{}");
        // The exec output begins with a "== <form id> ..." header, so splitting on "== " and then
        // on a space yields the form id.
        assertEquals("hsas_calsteptab", runner.exec("open hsas_calsteptab").split("== ")[1].split(" ")[0]);
        runner.exec("open hsas_payschtplconfirm");
        assertEquals("hsas_payschtplconfirm", runner.current().getMeta().id);
        // The confirm form must carry exactly one plugin.
        assertEquals(1, runner.current().getPlugins().size());
    }
}
