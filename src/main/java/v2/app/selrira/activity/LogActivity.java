/*
 * Lists the lines of the app's private "lognik" file, last line first. onCreate binds an adapter
 * to an empty list and starts a background task that reads the file line by line. Each line is
 * published to the UI thread and added to the adapter, and when reading ends the list is reversed
 * and refreshed. Tapping a row shows its text in a dialog, and the activity registers itself with
 * AppCore as current while resumed.
 */
package v2.app.selrira.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import v2.app.selrira.AppCore;
import v2.app.selrira.R;

public class LogActivity extends ListActivity {

    private LogAdapter adapter = null;
    private ArrayList<String> lines = null;
    private LogReaderTask readerTask = null;

    private class LogAdapter extends ArrayAdapter<String> {

        private List<String> items = null;

        private int colorForLevel(String level) {
            int color = getResources().getColor(R.color.black_bg);

            if (level.equals("D")) {
                color = getResources().getColor(R.color.log_debug);
            } else if (level.equals("W")) {
                color = getResources().getColor(R.color.log_warning);
            } else if (level.equals("E")) {
                color = getResources().getColor(R.color.log_error);
            } else if (level.equals("I")) {
                color = getResources().getColor(R.color.log_information);
            }

            return color;
        }

        public LogAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public int getCount() {
            // A null list is reported as empty rather than failing.
            return (items != null) ? items.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView; a new item_log view is inflated only when
            // none is passed in.
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = vi.inflate(R.layout.item_log, null);
            }

            String item = items.get(position);

            if (item != null) {
                TextView text = view.findViewById(R.id.item_text);

                String level = "";
                text.setText(item);
                text.setTextColor(colorForLevel(level));
            }

            return view;
        }
    }

    private class LogReaderTask extends AsyncTask<Void, String, Void> {

        /**
         * running lets the task end early. It is cleared when the file cannot be opened, when
         * reading reaches the end, or by stopReading.
         */
        private boolean running;
        private BufferedReader reader;

        private LogReaderTask() {
            this.running = true;
            this.reader = null;
        }

        @Override
        protected Void doInBackground(Void... none) {
            try {
                // openFileInput reads from the app's private files directory. If opening fails,
                // running is cleared, so the read loop is skipped and reader stays null.
                reader = new BufferedReader(new InputStreamReader(openFileInput("lognik")));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                running = false;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
            }


            try {
                while (running) {
                    String line;

                    // Each line goes to onProgressUpdate on the UI thread, so the adapter changes
                    // only there.
                    while ((line = reader.readLine()) != null) {
                        publishProgress(line);
                    }
                    running = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                running = false;
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public void stopReading() {
            this.running = false;
        }



        @Override
        protected void onPostExecute(Void result) {
            // Reversing the backing list in place puts the file's last line at the top: lines a,
            // b, c show as c, b, a. notifyDataSetChanged is needed because the list changed
            // directly, not through the adapter.
            Collections.reverse(lines);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // adapter.add appends to the same lines list the adapter was built with, one line per
            // update.
            adapter.add(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);

        lines = new ArrayList<String>();
        // The adapter and readerTask share the lines list: progress updates append to it, and
        // onPostExecute reverses it.
        adapter = new LogAdapter(this, R.id.item_text, lines);

        setListAdapter(adapter);

        readerTask = new LogReaderTask();
        readerTask.execute(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        // Clears running so the task can wind down after the activity is gone.
        readerTask.stopReading();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The row view itself is cast to TextView, so item_log's root view must be a TextView.
        dialogBuilder.setMessage(((TextView) v).getText());
        dialogBuilder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppCore.getInstance().setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppCore.getInstance().setCurrentActivity(this);
    }
}
