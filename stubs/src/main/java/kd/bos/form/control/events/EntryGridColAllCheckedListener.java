// Stand-in for the platform's EntryGridColAllCheckedListener.
package kd.bos.form.control.events;

public interface EntryGridColAllCheckedListener {
}
