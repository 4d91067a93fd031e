/*
 * Shows the object-data web page for one business id in the web-view base activity. The URL is the
 * settings page plus query parameters, and the title combines the id with the object_data string.
 */
package com.zenlavan.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import com.zenlavan.gnatmobile5.R;
import com.zenlavan.web.BaseWebViewActivity;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

/**
 * Muestra la página de datos del objeto
 */

public class ObjectDataActivity extends BaseWebViewActivity {
	private AsyncTask<String, Integer, Long> download = null;
	private Bundle bundle;
	private String objectDataPage;
	private String businessId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		OsmandSettings settings = ((OsmandApplication) getApplication()).getSettings();
		
        //Se obtienen los parametros de entrada.
        bundle = getIntent().getExtras();
        businessId = bundle.getString("BUSINESS_ID");//Debe ser el BusinessId
        // Example: base page P and id 42 give "P?no_header=1&business_id=42"; a missing
        // BUSINESS_ID extra appends the text null.
        objectDataPage = settings.CENTRALITY_OBJECT_DATA_PAGE.get() + "?no_header=1&business_id=" + businessId;

        // Title is "<id> - " followed by the object_data string.
        useWebViewWithParams(objectDataPage, businessId + " - " + getString(R.string.object_data), false);

    }
}
