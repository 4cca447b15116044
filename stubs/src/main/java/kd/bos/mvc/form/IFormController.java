// Stand-in for the platform's IFormController.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
