// Stand-in for the platform's OrmException.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
}
