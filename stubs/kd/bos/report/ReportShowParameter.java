// Stand-in of the platform type: what a report form is opened with.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
