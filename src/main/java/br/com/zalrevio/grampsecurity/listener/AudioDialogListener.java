/*
 * Callback pair through which a dialog reports a confirm or a cancel.
 */
package br.com.zalrevio.grampsecurity.listener;

public interface AudioDialogListener {

    void onConfirm();

    void onCancel();

}
