// Stand-in for the platform's ListShowParameter: how to open a list form; it returns the rows the user selected.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
}
