// Stand-in for the platform's FormAp: the root of a form's layout.
package kd.bos.metadata.form;

public class FormAp {
}
