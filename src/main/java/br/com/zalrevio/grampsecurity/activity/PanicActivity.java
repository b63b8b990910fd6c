/*
 * Panic screen. It dims its window, starts PanicService and listens for a local "finish_panic"
 * broadcast, whose optional message it passes to PanicView before clicks are allowed again. While
 * it is alive, ApplicationProperties.panicActivityActive is true; onDestroy sets the flag back to
 * false and unregisters the receiver registered in onCreate.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.components.PanicView;
import br.com.zalrevio.grampsecurity.service.PanicService;

public class PanicActivity extends Activity {

    private PanicView panicView;
    /**
     * <p>
     * Receiver responsável por receber as broadcasts de fim do pânico.
     * <p>
     * Recebe a mensagem do alerta e passa para o componente view, liberando o clique.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(PanicService.PANIC_MESSAGE)) {
                String message = intent.getStringExtra(PanicService.PANIC_MESSAGE);
                panicView.setMessage(message);
            }
            // Clicking is enabled even when the broadcast carries no message.
            panicView.setCanClick(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panic_activity);

        //View
        panicView = (PanicView) findViewById(R.id.panic_view);
        panicView.setActivity(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A brightness of 0 sets this window to its darkest level, overriding the system setting
        // only while this window is shown.
        lp.screenBrightness = 0;
        getWindow().setAttributes(lp);

        // The receiver is registered before the service starts, so it is in place before the
        // service runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("finish_panic"));
        startService(new Intent(this, PanicService.class));

        ApplicationProperties.panicActivityActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        ApplicationProperties.panicActivityActive = false;
    }
}
