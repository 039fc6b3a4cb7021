/*
 * Shows a grid of places read from a database cursor and orders a car for the tapped place. A tap
 * is ignored while the progress bar is visible; otherwise it starts a 15-second progress countdown
 * and a background thread that sends a CallJob message after 5 seconds. If a result broadcast
 * arrives, the screen dials the returned number, shows the car details and closes. If the
 * countdown ends first, the progress is hidden and an info dialog is shown. The chosen place id is
 * the only state handed from the UI thread to the sending thread.
 */
package sk.quadevia.taxiapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.widgets.ITimeoutListener;
import sk.quadevia.taxiapp.widgets.TextProgressBar;

/**
 * Vyber miesta (POI) a objednanie vozidla
 */
public class LocationActivity extends BindServiceActivity {

    private GridView grid;
    private TextProgressBar progress;
    private SimpleCursorAdapter adapter;
    /**
     * Written on the UI thread when a cell is tapped and read later by DelayThread; taps are
     * blocked while the progress is shown, so it does not change before the message is sent.
     */
    private long idPOI;

    /**
     * Ziskaj vysledok z volania CallJob
     */
    private BroadcastReceiver receiverCallJobResult = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Vytaca
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Dials with ACTION_CALL, which starts the call directly instead of opening the dialer
            // and needs the CALL_PHONE permission.
            String number = intent.getExtras().getString("phone");
            callIntent.setData(Uri.parse("tel:"+number));
            startActivity(callIntent);

            // For example, car "12", place "Main" and timing "5" give the toast "12, Main, 5".
            String msg = intent.getExtras().getString("car")
                    + ", " + intent.getExtras().getString("carPlace")
                    + ", " + intent.getExtras().getString("carTiming");
            MyToast.makeText(MyApp.mContext, msg).show();

            // Closing here runs onDestroy, which hides the progress and unregisters this receiver.
            finish();
        }
    };


    /**
     * @see BindServiceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.location_grid);

        // Adapter na grid
        adapter = new SimpleCursorAdapter(
                this,
                android.R.layout.simple_list_item_1,
                MyApp.mDbHelper.getCursorPOI(),
                new String[] {"name"},
                new int[] {android.R.id.text1}
                );

        progress = (TextProgressBar) findViewById(R.id.progressBar);
        progress.setTextColor(Color.WHITE);
        progress.setTextSize(50f);
        // Starts hidden; its visibility is what gates taps on the grid.
        progress.hide();
        progress.setTimeoutListener(new ITimeoutListener() {

            @Override
            public void timeout() {
                // Reached only when the countdown ends with no result broadcast.
                progress.hide();
                new MyDialog(LocationActivity.this, "Nem\u00c3\u00a1me vo\u00c4\u00ben\u00c3\u00a9 vozidlo", MyDialog.TYPE_INFO).show();
            }
        });

        // Grid
        grid = (GridView) findViewById(R.id.gridView);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Pokial nie je zobrazeny progress
                if (progress.isShown() == false) {
                    // Cislo
                    String number = getIntent().getStringExtra("number");

                    // Posun kurzor na vybranu poziciu
                    adapter.getCursor().moveToPosition(position);
                    // The cursor is moved first so that the name column is read from the tapped
                    // row.
                    Toast.makeText(LocationActivity.this,  adapter.getCursor().getString(adapter.getCursor().getColumnIndex("name")), Toast.LENGTH_LONG).show();

                    // With a cursor adapter this id is the row's _id value, which is what the
                    // CallJob message carries.
                    idPOI = id;

                    // Budeme cakat X sekund
                    new DelayThread().start();

                    // Spusti progress
                    progress.start(15);

                }

            }
        });

        // Pocuvaj na lokalny broadcast intent s vysledkom spravy CallJob
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCallJobResult, new IntentFilter("sk.quadevia.taxiapp.CALL_JOB_RESULT"));
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        super.onDestroy();

        // Vypni progress
        progress.hide();
        // The adapter was given the cursor directly, so it has to be closed here.
        adapter.getCursor().close();

        // Odhlas lokalny broadcast intent s vysledkom spravy CallJob
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCallJobResult);
    }

    /**
     * Po oneskoreni posle spravu CallJob pre vybrane miesto
     */
    private class DelayThread extends Thread {

        /**
         * Thread run
         */
        public void run() {
            super.run();

            try {
                // The 5-second wait falls inside the 15-second progress window; an interrupt skips
                // sending.
                Thread.sleep(5000);

                // Posli spravu CallJob
                String idJob = String.valueOf(MyAppUtils.getLoggedInCar()) + MyAppUtils.now();
                // The job id joins the logged-in car and the current time as strings.
                String message = OutgoingMessageUtils.getMessageCallJob(idPOI, 0L, idJob);
                mBoundService.sendMessage(message, true);

            } catch (InterruptedException e) { e.printStackTrace(); }
        }
    }
}
