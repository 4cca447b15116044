// Stand-in for the platform's PreOpenFormEventArgs.
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
