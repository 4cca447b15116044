// Stand-in for the platform's ListShowParameter: opens a list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
}
