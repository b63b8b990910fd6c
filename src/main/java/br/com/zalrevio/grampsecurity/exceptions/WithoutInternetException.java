/*
 * Checked exception with no state of its own; the panic upload task treats it as being offline.
 */
package br.com.zalrevio.grampsecurity.exceptions;

public class WithoutInternetException extends Exception {

	private static final long serialVersionUID = -2578154547603174080L;
}
