/*
 * Declares four kinds of toast: info, tutorial, debug and error.
 */
package sk.elradex.nawi.trial.data;

public enum ToastTypeEnum {
	INFO, TUTORIAL, DEBUG, ERROR
}
