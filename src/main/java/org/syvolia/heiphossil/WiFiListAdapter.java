package org.syvolia.heiphossil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WiFiListAdapter extends ArrayAdapter<WiFiListItem> {

    public Context context; 
    public int layoutResourceId;       
    
    public WiFiListAdapter(Context context, int layoutResourceId, ArrayList<WiFiListItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }
    
    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        
        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }
        
        // get the TextView
        TextView wifi_name_tv = (TextView)convertView.findViewById(R.id.wifi_SSID_tv);
              
        // get the WiFiListItem object
        WiFiListItem wifiItem = getItem(position);
        
        // set the text for the ListItem
        wifi_name_tv.setText(wifiItem.SSID);
                
                
        return convertView;
    
    }       

}
