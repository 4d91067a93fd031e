/*
 * Shows HTML in a full-screen WebView with JavaScript enabled, choosing the content from the
 * launching intent's extras. A "by_url" request loads its URL directly and may set the title from
 * a string resource. A "task" or "object" request looks the item up by its ID and renders its HTML
 * string in place.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlavan.CentralityObject;
import com.zenlavan.TaskPoint;

import net.norlalix.plus.OsmandApplication;

import java.text.ParseException;

/**
 * Shows HTML information: that of a task ("task", by its ID), of a map object ("object", by its
 * business id), or a page ("by_url", with its title).
 */
public class ShowHtmlInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		OsmandApplication app = (OsmandApplication) getApplication();
		Bundle extras = getIntent().getExtras();
		// Missing extras give an empty type, which matches no branch and leaves the page blank.
		String type = extras == null ? "" : extras.getString("TYPE", "");
		String html = null;
		if (type.equals("by_url")) {
			if (extras.containsKey("title_id"))
				setTitle(extras.getInt("title_id"));
			webView.loadUrl(extras.getString("url"));
		} else if (type.equals("task")) {
			try {
				TaskPoint task = app.getTaskManager().getTaskById(extras.getLong("ID"));
				if (task != null)
					html = task.getHtmlInfo();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (type.equals("object")) {
			CentralityObject object = app.getCentralityObjectOnMapManager().getObject(extras.getString("ID"));
			if (object != null)
				html = object.getHtmlInfo();
		}
		// Only the task and object branches set html; a lookup that finds nothing or throws leaves
		// it null and the view empty.
		if (html != null)
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
