// Stand-in for the platform's BillEntityType: the main type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
