package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

// configs carry their name under the same key as servers
public class ConfigAdapter extends ServerAdapter {

    public ConfigAdapter(Context context, ArrayList<JSONObject> configs) {
        super(context, configs);
    }
}
