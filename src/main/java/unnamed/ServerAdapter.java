/*
 * Spinner adapter over JSON objects. Both the closed view and each drop-down row come from the
 * stock layouts, and their text is then replaced with the item's name field.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

// shows each entry by its name
public class ServerAdapter extends ArrayAdapter<JSONObject> {

    public ServerAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The stock layouts are single TextViews, so the cast holds; an item without the field shows
     * as empty text.
     */
    private View showName(View view, int position) {
        ((TextView) view).setText(getItem(position).optString(StringDecoder.decode(-83404626450960L)));
        return view;
    }
}
